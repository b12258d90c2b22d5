/*
 * MnnHelperManager runs a set of on-device image classifiers on a camera frame off the main thread
 * and hands back one combined ClassifierResult through a Handler. The constructor creates only the
 * clarity helper; when it reports ready, init creates the other helpers and, for local use, sets
 * their static thresholds. identify submits processBitmap to a thread pool. There the frame is
 * mirrored and each helper whose ClassifierType was passed to setClassifierType is run.
 * parseClassifierResult then folds the helpers' state into a result and clears per-frame flags,
 * and BaseHandler passes the result to the listener.
 */
package com.galravo.app.mnn;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.classifier.ClassifierProb;
import com.galreza.cv.sdk.helper.MnnClearlyHelper;
import com.galreza.cv.sdk.helper.MnnDocHelper;
import com.galreza.cv.sdk.helper.MnnFaceDetHelper;
import com.galreza.cv.sdk.helper.MnnHandHelper;
import com.galreza.cv.sdk.helper.MnnHeadHelper;
import com.galreza.cv.sdk.helper.MnnIdHelper;
import com.galreza.cv.sdk.helper.MnnLicenseHelper;
import com.galreza.cv.util.BitmapUtil;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StThreadPoolUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * MNN image detection manager
 */
public class MnnHelperManager {

    /**
     * Set by setClassifierType and read by both processBitmap and getResultCode; order in the
     * array does not matter, since getResultCode checks types in a fixed priority.
     */
    private ClassifierType[] classifierTypes;     //Recognize type

    private Context mContext;

    /**
     * Helpers stay null until the clarity helper's ready callback runs init, so frames identified
     * earlier skip every helper and get result code -1.
     */
    public MnnLicenseHelper mLicenseHelper;
    public MnnIdHelper mIdHelper;
    public MnnDocHelper mDocHelper;
    public MnnHandHelper mHandHelper;
    public MnnHeadHelper mHeadHelper;
    public MnnFaceDetHelper mnnFaceDetHelper;
    public MnnClearlyHelper mnnClearlyHelper;

    private IClassifierListener mClassifierListener;

    /**
     * When true, init overwrites static thresholds on the helper classes, which affects every user
     * of those classes in the process.
     */
    private boolean isLocal; //Is local

    /**
     * Counts consecutive frames with the gesture; parseClassifierResult resets each to 0 on a
     * frame without it and after it reaches 2.
     */
    private int gestureUpTimes;   //手势向上总次数
    private int gestureDownTimes;  //手势向下总次数

    private final BaseHandler mHandler;

    /**
     * Values of Message.what, dispatched by BaseHandler to onCompletion or onError.
     */
    private static final int COMPLETION = 2;
    private static final int ERROR = 3;

    /**
     * Copied from the processBitmap arguments just before parseClassifierResult, which reads
     * uniqueIdentifier and startTime from these fields to tag the result.
     */
    private int startTime;
    private int uniqueIdentifier; //Unique identifier of the frame
    private Bitmap bitmap;


    /**
     * Created without a Looper argument, so messages are handled on the thread that built the
     * manager. If the weakly held context has been collected, messages are dropped and the
     * listener is not called.
     */
    private static final class BaseHandler extends Handler {

        private final WeakReference<Context> reference;
        private final MnnHelperManager mnnHelperManager;

        private BaseHandler(Context context, MnnHelperManager mnnHelperManager) {
            reference = new WeakReference<>(context);
            this.mnnHelperManager = mnnHelperManager;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = reference.get();
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case COMPLETION:
                    mnnHelperManager.onCompletion((ClassifierResult) msg.obj);
                    break;
                case ERROR:
                    mnnHelperManager.onError();
                    break;
            }
        }
    }

    public MnnHelperManager(Context context, boolean isLocal) {
        this.isLocal = isLocal;
        mContext = context;
        mHandler = new BaseHandler(mContext, this);
        // onClearlyReady calls init, which passes mnnClearlyHelper to the ID, document and license
        // helpers, so those are built only after this helper exists.
        mnnClearlyHelper = MnnClearlyHelper.init(mContext, this::onClearlyReady);
    }


    private void onClearlyReady() {
        init();
    }

    /**
     * Recognition completion
     *
     * @param classifierResult 识别结果
     */
    private void onCompletion(ClassifierResult classifierResult) {
        if (mClassifierListener != null) {
            mClassifierListener.onResult(classifierResult);
        }
    }

    /**
     * The identification process failed, only the process failed, the recognition result did not recognize the corresponding type
     */
    private void onError() {
        if (mClassifierListener != null) {
            mClassifierListener.onError();
        }
    }

    public ClassifierType[] getClassifierTypes() {
        return classifierTypes;
    }

    public void setClassifierType(ClassifierType... classifierType) {
        this.classifierTypes = classifierType;
    }

    /**
     * init
     */
    private void init() {
        // The load callbacks are empty, so nothing waits for these helpers to be ready; the hand
        // helper gets no callback at all.
        mHeadHelper = MnnHeadHelper.init(mContext, () -> {
        });
        mIdHelper = MnnIdHelper.init(mContext, mnnClearlyHelper, () -> {
        });
        mDocHelper = MnnDocHelper.init(mContext, mnnClearlyHelper, () -> {
        });
        mLicenseHelper = MnnLicenseHelper.init(mContext, mnnClearlyHelper, () -> {
        });
        mHandHelper = MnnHandHelper.init(mContext, null);
        mnnFaceDetHelper = MnnFaceDetHelper.init(mContext, () -> {

        });
        // Runs after the helpers are created and only when isLocal is set; otherwise the helpers
        // keep whatever thresholds their classes already hold.
        if (isLocal) {
            MnnDocHelper.THRESHOLD = 0.93f;
            MnnIdHelper.THRESHOLD_Front = 0.89f;
            MnnIdHelper.THRESHOLD_Back = 0.94f;
            MnnLicenseHelper.THRESHOLD_Front = 0.98f;
            MnnLicenseHelper.THRESHOLD_Back = 0.97f;

            MnnHeadHelper.THRESHOLD = 0.6f;
            MnnFaceDetHelper.THRESHOLD = 0.85f;
        }
    }

    public void setClassifierListener(IClassifierListener classifierListener) {
        this.mClassifierListener = classifierListener;
    }


    /**
     * Recognize,Use unique id for distinguishing
     *
     * @param bitmap 图片
     */
    public void identify(int uniqueIdentifier, Bitmap bitmap, int startTime) {
        // Thread pool processing image recognition
        StThreadPoolUtil.getInstance().execute(() -> processBitmap(bitmap, uniqueIdentifier, startTime));
    }


    /**
     * Process picture
     * The recognition of each type will be carried out according to the incoming type.
     * The recognition of each type may cause the picture to be too large to identify, resulting in OOM
     *
     * @param bitmap Bitmap
     */

    private void processBitmap(Bitmap bitmap, int uniqueIdentifier, int startTime) {
        // Out-of-memory and any other exception both post ERROR, so the listener gets onError
        // instead of onResult for that frame.
        try {
            // Turn bitmap by horizontal mirror
            bitmap = BitmapUtil.turnBitmapByHorizontalMirror(bitmap);
            // On a null mirrored bitmap no message is posted, so the listener hears nothing about
            // this frame.
            if (bitmap == null) {
                return;
            }
            // A null classifierTypes makes Arrays.asList throw, which is caught below and reported
            // as ERROR.
            List<ClassifierType> types = new ArrayList<>(Arrays.asList(classifierTypes));
            // Front and back use the same helper, so requesting both types runs the license helper
            // twice on the same bitmap; the ID card checks below behave the same.
            if (types.contains(ClassifierType.LICENSE_FRONT)) {
                if (mLicenseHelper != null) {
                    mLicenseHelper.identify(bitmap);
                }
            }
            if (types.contains(ClassifierType.LICENSE_BACK)) {
                if (mLicenseHelper != null) {
                    mLicenseHelper.identify(bitmap);
                }
            }
            if (types.contains(ClassifierType.ID_CARD_FRONT)) {
                if (mIdHelper != null) {
                    mIdHelper.identify(bitmap);
                }
            }
            if (types.contains(ClassifierType.ID_CARD_BACK)) {
                if (mIdHelper != null) {
                    mIdHelper.identify(bitmap);
                }
            }
            if (types.contains(ClassifierType.FILE_SHOW)) {
                if (mDocHelper != null) {
                    mDocHelper.identify(bitmap);
                }
            }
            if (types.contains(ClassifierType.GESTURE)) {
                if (mHandHelper != null) {
                    mHandHelper.identify(bitmap);
                }
            }
            if (types.contains(ClassifierType.DOUBLE_FACE_DETECTION)) {
                if (mHeadHelper != null) {
                    mHeadHelper.identify(bitmap);
                }
            }
            if (types.contains(ClassifierType.FACE_RECOGNIZE)) {
                if (mnnFaceDetHelper != null) {
                    mnnFaceDetHelper.identify(bitmap);
                }
            }
            this.uniqueIdentifier = uniqueIdentifier;
            this.bitmap = bitmap;
            this.startTime = startTime;
            // The result is built here on the pool thread; only its delivery to the listener
            // happens on the handler's thread.
            Message msg = mHandler.obtainMessage(COMPLETION, parseClassifierResult(bitmap));
            msg.sendToTarget();
        } catch (OutOfMemoryError exception) {
            Message msg = mHandler.obtainMessage(ERROR);
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = mHandler.obtainMessage(ERROR);
            msg.sendToTarget();
        }
    }

    /**
     * Reads the latest state of every non-null helper, whether or not its type was requested this
     * frame; filtering by type happens only in getResultCode.
     */
    private ClassifierResult parseClassifierResult(Bitmap bitmap) {
        //Head count
        int headNum = 0;
        if (mHeadHelper != null) {
            // Head count is the number of boxes the head helper holds, so the double-face flag
            // below is true from 2 heads.
            headNum = mHeadHelper.getClassifierBoxHashMap().size();
        }
        //The face boxes
        HashMap<Integer, ClassifierBox> faceClassifierBoxMap = null;
        if (mnnFaceDetHelper != null) {
            faceClassifierBoxMap = mnnFaceDetHelper.getClassifierBoxHashMap();
        }
        //ID card front / back
        boolean idFront = false;
        boolean idBack = false;
        // Needs the card to be clear; front wins if the helper reports both.
        if ((mIdHelper != null) && mIdHelper.isIdClearly()) {
            if (mIdHelper.isIdFront()) {
                idFront = true;
            } else if (mIdHelper.isIdBack()) {
                idBack = true;
            }
        }
        //Contract display and frame
        boolean fileShow = false;
        ClassifierBox classifierBox = null;
        if ((mDocHelper != null)) {
            // The document box is used only when the document is both shown and clear; the license
            // block below may replace it.
            if (mDocHelper.isFileShow() && mDocHelper.isFileClearly()) {
                fileShow = true;
                classifierBox = mDocHelper.getClassifierBox();
            }
        }
        //License front / back
        boolean licenseFront = false;
        boolean licenseBack = false;
        if (mLicenseHelper != null) {
            // Only a license found in this frame replaces the document box with its box (key 1).
            if (mLicenseHelper.isLicenseFront() || mLicenseHelper.isLicenseBack()) {
                classifierBox = mLicenseHelper.getClassifierBoxHashMap().get(1);
            }
            // Front requires clarity, while back is accepted without it.
            if (mLicenseHelper.isLicenseFront() && mLicenseHelper.isLicenseClearly()) {
                licenseFront = true;
            } else if (mLicenseHelper.isLicenseBack()) {
                licenseBack = true;
            }
        }
        //Gesture and probability
        boolean gestureUp = false;
        boolean gestureDown = false;
        ClassifierProb classifierProb = null;
        if (mHandHelper != null) {
            // A good gesture wins over a bad one; the probability is taken even when neither is
            // reported.
            if (mHandHelper.isGestureGood()) {
                gestureUp = true;
            } else if (mHandHelper.isGestureBad()) {
                gestureDown = true;
            }
            classifierProb = mHandHelper.getGesture();
        }
        // Debounce: up, up gives counts 1 then 2, so the second frame fires and the count resets
        // to 0; up, none, up gives 1, 0, 1 and never fires. A continuous run fires on every second
        // frame.
        if (gestureUp) {
            ++gestureUpTimes;
            CLog.e("手势向上总数" + gestureUpTimes);
        } else {
            gestureUpTimes = 0;
        }
        gestureUp = gestureUpTimes >= 2;
        if (gestureUp) {
            gestureUpTimes = 0;
        }
        // Same two-frame debounce as the upward gesture.
        if (gestureDown) {
            ++gestureDownTimes;
            CLog.e("手势向下总数" + gestureDownTimes);
        } else {
            gestureDownTimes = 0;
        }
        gestureDown = gestureDownTimes >= 2;
        if (gestureDown) {
            gestureDownTimes = 0;
        }

        showLog(headNum, idFront, idBack, licenseFront, licenseBack, fileShow, false, gestureUp, gestureDown);

        // The contract flag is passed as false, and getResultCode does not read it.
        int resultCode = getResultCode(classifierTypes, idFront, idBack, licenseFront, licenseBack, fileShow, false, gestureUp, gestureDown); //返回code码
        //The returned object attribute
        ClassifierResult classifierResult = new ClassifierResult()
                .setUniqueIdentifier(uniqueIdentifier)
                .setStartTime(startTime)
                .setDoubleFaceInScreen(headNum >= 2)
                .setHeadNumInScreen(headNum)
                .setResultCode(resultCode)
                .setClassifierProb(classifierProb)
                .setBitmap(bitmap)
                .setClassifierBox(classifierBox)
                .setClassifierBoxHashMap(faceClassifierBoxMap);
        // Runs after the result is built, so the next frame starts with cleared ID, license and
        // document clarity flags; head, face and hand state is not reset here.
        resetClassifierHelper();
        return classifierResult;
    }

    /**
     * Returns the code of the first requested type that matched, in the order ID front, ID back,
     * license front, license back, document, gesture up, gesture down, else -1. For example, with
     * ID_CARD_FRONT and GESTURE requested and both detected, the ID code wins and that frame's
     * gesture is not reported.
     */
    private int getResultCode(ClassifierType[] classifierTypes, boolean idFront, boolean idBack, boolean licenseFront, boolean licenseBack, boolean fileShow, boolean contractShow, boolean gestureUp, boolean gestureDown) {
        List<ClassifierType> types = new ArrayList<>(Arrays.asList(classifierTypes));
        if (types.contains(ClassifierType.ID_CARD_FRONT) && idFront) {
            return ClassifierCode.ID_CARD_FRONT.getValue();
        }
        if (types.contains(ClassifierType.ID_CARD_BACK) && idBack) {
            return ClassifierCode.ID_CARD_BACK.getValue();
        }
        if (types.contains(ClassifierType.LICENSE_FRONT) && licenseFront) {
            return ClassifierCode.LICENSE_FRONT.getValue();
        }
        if (types.contains(ClassifierType.LICENSE_BACK) && licenseBack) {
            return ClassifierCode.LICENSE_BACK.getValue();
        }
        if (types.contains(ClassifierType.FILE_SHOW) && fileShow) {
            return ClassifierCode.FILE_SHOW.getValue();
        }
        if (types.contains(ClassifierType.GESTURE) && gestureUp) {
            return ClassifierCode.GESTURE_UP.getValue();
        }
        if (types.contains(ClassifierType.GESTURE) && gestureDown) {
            return ClassifierCode.GESTURE_DOWN.getValue();
        }
        return -1;
    }

    /**
     * Close all mnn helpers
     */
    public void close() {
        // Releases each helper that init created; before init has run all are null and nothing is
        // closed.
        if (mLicenseHelper != null) {
            mLicenseHelper.close();
        }
        if (mIdHelper != null) {
            mIdHelper.close();
        }
        if (mHeadHelper != null) {
            mHeadHelper.close();
        }
        if (mDocHelper != null) {
            mDocHelper.close();
        }
        if (mHandHelper != null) {
            mHandHelper.close();
        }
        if (mnnFaceDetHelper != null) {
            mnnFaceDetHelper.close();
        }
    }

    /**
     * Only writes log lines; headNum 2 or more, 1 and 0 each produce their own message.
     */
    private void showLog(int headNum, boolean idFront, boolean idBack, boolean licenseFront, boolean licenseBack, boolean fileShow, boolean contractShow, boolean gestureUp, boolean gestureDown) {
        if (headNum >= 2) {
            CLog.e("存在大于两个人脸");
        } else if (headNum == 1) {
            CLog.e("只有一个人脸");
        } else {
            CLog.e("无人脸");
        }
        if (gestureUp) {
            CLog.e("手势朝上");
        }
        if (gestureDown) {
            CLog.e("手势朝下");
        }
        if (idFront) {
            CLog.e("身份证正面");
        }
        if (idBack) {
            CLog.e("身份证反面");
        }
        if (licenseFront) {
            CLog.e("执业证正面");
        }
        if (licenseBack) {
            CLog.e("执业证反面");
        }

        if (fileShow) {
            CLog.e("合同展示");
        }
        if (contractShow) {
            CLog.e("签署行为");
        }
    }

    /**
     * Reset classifier
     */
    private void resetClassifierHelper() {

        // Clears the license result and clarity, the document clarity, and the ID card result and
        // clarity to their unset values.
        if (mLicenseHelper != null) {
            mLicenseHelper.setLicenseClearly(false);
            mLicenseHelper.setLicenseResult(-1);
        }
        if (mDocHelper != null) {
            mDocHelper.setFileClearly(false);
        }
        if (mIdHelper != null) {
            mIdHelper.setIdCardResult(-1);
            mIdHelper.setIdClearly(false);
        }
    }
}
