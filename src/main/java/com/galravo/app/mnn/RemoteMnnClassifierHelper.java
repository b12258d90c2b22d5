package com.galravo.app.mnn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.sdk.helper.MnnFaceDetHelper;
import com.galreza.imagedetection.ClarityDetectionUtil;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.rtc2.NV21ToBitmap;
import com.galravo.rtc2.SurfaceViewData;
import com.galravo.rtc2.entity.RoleInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts heads in each role's video frame and reports true only if every role shows the head count
 * its role info requires.
 */
public class RemoteMnnClassifierHelper {

    private MnnFaceDetHelper mnnFaceDetHelper;

    private IRemoteClassifierListener mClassifierListener;

    private final BaseHandler mHandler;

    private static final int COMPLETION = 1;
    private static final int ERROR = 2;

    private Map<Integer, ClassifierBox> faceClassifierBoxMap = null;

    /**
     * Zero-length array used only as a monitor; it keeps close from releasing the face helper
     * and classifyBitmap from starting a new round while detectRoleFaces is using them.
     */
    private final byte[] lock = new byte[0];

    private Activity mContext;

    /**
     * Written on the caller thread in classifyBitmap and read on the pool thread.
     */
    private Map<String, Bitmap> roleBitmapMap = new ConcurrentHashMap<>();
    private Map<String, Integer> roleFaceMap  = new HashMap<>();
    private Map<String, RoleInfo>             roleMap;

    /**
     * Reset per call; becomes false at the first role whose head count differs.
     */
    private boolean isInSameBox = true;

    private int situation;

    private NV21ToBitmap nv21ToBitmap;

    /**
     * Integer averages, e.g. 250 ms over 3 runs gives 83.
     */
    private int totalRecognizeTime; //Recognition total time (ms)
    private int recognizeCount;     //Recognition total times
    private int averageRecognizeTime; //Recognition average time (ms)


    private static final class BaseHandler extends Handler {

        private final WeakReference<Context> reference;
        private final RemoteMnnClassifierHelper mClassifierHelper;

        private BaseHandler(Context context, RemoteMnnClassifierHelper mClassifierHelper) {
            reference = new WeakReference<>(context);
            this.mClassifierHelper = mClassifierHelper;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = reference.get();
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case COMPLETION:
                    mClassifierHelper.onCompletion(msg.arg1);
                    break;
                case ERROR:
                    mClassifierHelper.onError();
                    break;
            }
        }
    }

    /**
     * The handler binds to the constructing thread's looper, so results are delivered there.
     */
    public RemoteMnnClassifierHelper(Activity activity) {
        mContext = activity;
        mHandler = new BaseHandler(activity, this);
        nv21ToBitmap = new NV21ToBitmap(activity);
        init();
    }

    /**
     * init
     */
    private void init() {
        mnnFaceDetHelper = MnnFaceDetHelper.init(mContext, () -> CLog.d("RemoteMnnClassifierHelper init success"));
    }

    /**
     * Recognition completion
     */
    private void onCompletion(int code) {
        if (mClassifierListener != null) {
            // arg1 is 1 when every role matched and 2 otherwise.
            mClassifierListener.onResult(code == 1);
        }
    }

    /**
     * Records the head count of one role and reports once every role has been recognized
     */
    private void onRoleCompletion(String userId, int headNum) {
        CLog.e("userId:" + userId + "  人头数：" + headNum);
        roleFaceMap.put(userId, headNum);

        // Reports only once every stored bitmap has a count; if detectRoleFaces stops early, no
        // result is posted from here.
        if (roleFaceMap.size() == roleBitmapMap.size()) {
            for (String id : roleFaceMap.keySet()) {
                int faceNum = getFaceNum(id);
                int number  = roleFaceMap.get(id);
                CLog.e("userId:" + id + "要求人头数：" + faceNum + " 实际人头数：" + number);
                if (faceNum != number) {
                    isInSameBox = false;
                    break;
                }
            }
            // 1 means all roles matched, 2 means at least one did not.
            Message msg = mHandler.obtainMessage(COMPLETION, isInSameBox ? 1 : 2, 0);
            msg.sendToTarget();
        }
    }

    /**
     * With situation 0 the required count is the number of comma-separated entries, e.g. "a,b,c"
     * gives 3; otherwise 1; an unknown user gives 0.
     */
    private int getFaceNum(String userId) {
        if (roleMap.containsKey(userId)) {
            RoleInfo roleInfo = roleMap.get(userId);
            String[] infos    = roleInfo.getSituation().split(",");
            return situation == 0 ? infos.length : 1;
        }
        return 0;
    }

    /**
     * The identification process failed, only the process failed, the recognition result did not recognize the corresponding type
     */
    private void onError() {
        if (mClassifierListener != null) {
            mClassifierListener.onError();
        }
    }

    public void setClassifierListener(IRemoteClassifierListener classifierListener) {
        this.mClassifierListener = classifierListener;
    }

    /**
     * Recognize the head count in each role's frame
     *
     * @param situation 场景
     * @param roleMap 角色
     * @param viewDataHashMap surfaceView数据
     */
    public void classifyBitmap(int situation, Map<String, RoleInfo> roleMap, Map<String, SurfaceViewData> viewDataHashMap) {
        // Waits for a running detection pass, so a new round never changes the one being
        // counted.
        synchronized (lock) {
            // Kept for getFaceNum, which runs later on the pool thread.
            this.roleMap = roleMap;
            this.situation = situation;
            // Clears the previous round so the size comparison in onRoleCompletion only counts
            // this round's roles.
            roleFaceMap.clear();
            roleBitmapMap.clear();
            isInSameBox = true;
            for (String uid:viewDataHashMap.keySet()) {
                SurfaceViewData viewData = viewDataHashMap.get(uid);
                Bitmap bitmap = nv21ToBitmap.i420ToBitmap(viewData.getData(), viewData.getWidth(), viewData.getHeight());
                bitmap = StImageUtil.scaleBitmap(bitmap,0.5f);

                if (viewData.isLocal()) {
                    Matrix matrix =new Matrix();
                    // Scaling by -1 on both axes rotates the local frame by 180 degrees; remote frames
                    // are not rotated.
                    matrix.setScale(-1, -1);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                roleBitmapMap.put(uid,bitmap);
            }
        }
        // Detection runs asynchronously; this method returns before any result.
        classifyBitmap();

    }

    /**
     * Resource management
     */
    public void close() {
        // Waits for a running detection pass to finish before closing the face helper.
        synchronized (lock) {
            if (mnnFaceDetHelper != null) {
                mnnFaceDetHelper.close();
                mnnFaceDetHelper = null;
            }
        }
    }

    /**
     * Run the recognition of the stored role bitmaps on the thread pool
     */
    public void classifyBitmap() {
        StThreadPoolUtil.getInstance().execute(this::detectRoleFaces);
    }

    /**
     * Process picture
     * Counts the heads in each role's bitmap.
     * The recognition may cause the picture to be too large to identify, resulting in OOM
     */
    private void detectRoleFaces() {
        synchronized (lock) {
            for (String userId:roleBitmapMap.keySet()) {
                Bitmap bitmap = roleBitmapMap.get(userId);
                long time = System.currentTimeMillis();
                try {
                    bitmap = ClarityDetectionUtil.turnBitmapByHorizontalMirror(bitmap);
                    // Stops the whole pass, so no result and no error is posted.
                    if (bitmap == null) {
                        break;
                    }
                    if (mnnFaceDetHelper != null) {
                        mnnFaceDetHelper.identify(bitmap);
                        int headNum = mnnFaceDetHelper.getClassifierBoxHashMap().size();
                        // Measures mirroring and detection together for this role.
                        time = System.currentTimeMillis() - time;
                        totalRecognizeTime += time;
                        recognizeCount++;
                        averageRecognizeTime = totalRecognizeTime / recognizeCount;
                        // Called on the pool thread while holding the lock; the final result
                        // reaches the listener through mHandler.
                        onRoleCompletion(userId,headNum);
                    } else {
                        CLog.e("Interpreter已经关闭");
                        break;
                    }
                } catch (OutOfMemoryError exception) {
                    Message msg = mHandler.obtainMessage(ERROR);
                    msg.sendToTarget();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = mHandler.obtainMessage(ERROR);
                    msg.sendToTarget();
                    break;
                }
            }
        }
    }
}
