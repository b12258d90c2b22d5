/*
 * Decides whether each role's video frame shows the number of faces that role requires, using a
 * TensorFlow Lite detection model. open() memory-maps the model and builds the interpreter.
 * classifyBitmap(situation, roles, frames) turns each NV21 frame into a bitmap under the lock and
 * then queues a pass on a pool thread. That pass normalizes each bitmap into one shared float
 * buffer, runs the model, counts confident detections per role, and compares the counts with the
 * required numbers once every role has one. The result or an error is posted to a Handler, which
 * calls the listener; close() releases the interpreter under the same lock.
 */
package com.galravo.app.tensorflow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import com.galreza.imagedetection.ClarityDetectionUtil;
import com.galravo.base.database.StAiResourceFileManager;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.rtc2.NV21ToBitmap;
import com.galravo.rtc2.SurfaceViewData;
import com.galravo.rtc2.entity.RoleInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.tensorflow.lite.Interpreter;

/**
 * Counts the faces in each role's video frame and checks them against the number the role requires
 */

public class RemoteClassifierHelper {
    /**
     * Model input is 300x300 pixels with three float channels and one image per run; createBitmap
     * stretches every frame to this size.
     */
    public static final int IMG_HEIGHT = 300;
    public static final int IMG_WIDTH = 300;
    private static final int BATCH_SIZE = 1;
    private static final int NUM_CHANNEL = 3;
    /**
     * Each channel byte v is stored as (v - 128) / 128, so 0 gives -1.0 and 255 gives 0.9921875.
     */
    private static final int IMAGE_MEAN = 128;
    private static final float IMAGE_STD = 128.0f;
    /**
     * Only detections scoring strictly above this count as faces.
     */
    private static final float THRESHOLD = 0.9f;
    private final Interpreter.Options options = new Interpreter.Options();
    /**
     * Reused for every image, so only one conversion may run at a time; the lock ensures this.
     */
    private final int[] mImagePixels = new int[IMG_HEIGHT * IMG_WIDTH];
    private final ByteBuffer mImageData;
    private final ClassifierBox[] classifierBoxes;
    private final BaseHandler mHandler;
    /**
     * Rebuilt for each image by parseClassifierResult; its size is the face count, and its keys
     * run from 1.
     */
    private Map<Integer, ClassifierBox> faceClassifierBoxMap = null;
    private float[][] outputBoxes;
    private float[] outputScores;
    private float[] outputClasses;
    private Interpreter mInterpreter;
    private IRemoteClassifierListener mClassifierListener;
    private Activity mContext;
    /**
     * Guards the interpreter, the role maps and the shared input buffer across classifyBitmap, the
     * pool-thread pass and close.
     */
    private final byte[] lock = new byte[0];
    private Map<String, RoleInfo> roleMap;
    private Map<String, Bitmap> roleBitmapMap = new ConcurrentHashMap<>();//用户角色对应的位图
    private Map<String, Integer> roleFaceMap = new HashMap<>();//角色对应实际人头数
    /**
     * Set to true at the start of each round and turned false at the first role whose count
     * differs; it selects result code 1 or 2.
     */
    private boolean isInSameBox = true;
    private NV21ToBitmap nv21ToBitmap;
    /**
     * 0 means every role needs exactly one face; any other value makes getFaceNum count the role's
     * situation entries.
     */
    private int situation;
    //统计识别耗时
    private int totalRecognizeTime;
    /**
     * Integer mean in milliseconds: runs of 120 and 95 ms give a total of 215 and an average of
     * 107.
     */
    private int averageRecognizeTime;
    private int recognizeCount;

    public RemoteClassifierHelper(Activity activity) {
        mContext = activity;
        // The buffer is 4 bytes x 1 x 300 x 300 x 3 = 1,080,000 bytes, filled in native byte order
        // for the interpreter.
        mImageData = ByteBuffer.allocateDirect(4 * BATCH_SIZE * IMG_HEIGHT * IMG_WIDTH * NUM_CHANNEL);
        mImageData.order(ByteOrder.nativeOrder());
        // Ten slots match the model's ten detections per image; classifierBoxes is filled index by
        // index from outputBoxes.
        outputClasses = new float[10];
        outputScores = new float[10];
        outputBoxes = new float[10][4];
        classifierBoxes = new ClassifierBox[10];
        // The no-argument Handler binds to the looper of the thread that builds the helper, so
        // listener callbacks run on that thread.
        mHandler = new BaseHandler(activity, this);
        nv21ToBitmap = new NV21ToBitmap(mContext);
    }

    /**
     * Runs on a pool thread and holds the lock for the whole pass, so neither close() nor a new
     * round of classifyBitmap can change the interpreter or the bitmaps halfway through. Any
     * exception or OutOfMemoryError stops the loop and posts ERROR, and later roles are not
     * classified.
     */
    private void classifyRoleBitmaps() {
        synchronized (lock) {
            for (String userId : roleBitmapMap.keySet()) {
                Bitmap bitmap = roleBitmapMap.get(userId);
                long startTime = System.currentTimeMillis();
                try {
                    // Every bitmap is mirrored left to right before conversion. A null mirror ends
                    // the pass without posting any message, so the listener hears nothing for this
                    // round.
                    Bitmap mirroredBitmap = ClarityDetectionUtil.turnBitmapByHorizontalMirror(bitmap);
                    if (mirroredBitmap != null) {
                        convertBitmapToByteBuffer(mirroredBitmap);
                    } else {
                        break;
                    }
                    // Output index 0 receives boxes, 1 classes and 2 scores; the fresh arrays are
                    // swapped into the fields only after a successful run.
                    final Object[] inputArray = {mImageData};
                    float[][][] boxes = new float[1][10][4];//[x1,y1,x2,y2]
                    float[][] scores = new float[1][10];//[score]
                    float[][] classes = new float[1][10];//[class]
                    Map<Integer, Object> outputMap = new HashMap<>(3);
                    outputMap.put(0, boxes);
                    outputMap.put(1, classes);
                    outputMap.put(2, scores);
                    // A null interpreter means open() was not called, failed, or close() ran. The
                    // pass then stops and, as with a null mirror, posts no message.
                    if (mInterpreter != null) {
                        mInterpreter.runForMultipleInputsOutputs(inputArray, outputMap);
                        outputBoxes = boxes[0];//[x1,y1,x2,y2]
                        outputClasses = classes[0];
                        outputScores = scores[0];
                    } else {
                        CLog.e("Interpreter已经关闭");
                        break;
                    }
                    long elapsed = System.currentTimeMillis() - startTime;
                    recognizeCount++;
                    totalRecognizeTime += elapsed;
                    averageRecognizeTime = totalRecognizeTime / recognizeCount;
                    // onRoleCompletion posts the round's result only when this count is the last
                    // one missing.
                    int faceNum = parseClassifierResult();
                    onRoleCompletion(userId, faceNum);
                } catch (OutOfMemoryError e) {
                    mHandler.obtainMessage(BaseHandler.ERROR).sendToTarget();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.obtainMessage(BaseHandler.ERROR).sendToTarget();
                    break;
                }
            }
        }
    }

    /**
     * 将位图的像素值转换为ByteBuffer实例
     * @param bitmap input
     */
    private void convertBitmapToByteBuffer(Bitmap bitmap) {
        if (mImageData == null) {
            return;
        }

        ((Buffer) mImageData).rewind();//回到缓冲区起点，准备接收新图片
        Bitmap scaledBitmap = createBitmap(bitmap);
        // The scaled bitmap is exactly 300x300, so its pixels fill mImagePixels row by row with a
        // stride of 300.
        scaledBitmap.getPixels(mImagePixels, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());

        int pixel = 0;
        for (int i = 0; i < IMG_HEIGHT; ++i) {
            for (int j = 0; j < IMG_WIDTH; ++j) {
                final int val = mImagePixels[pixel++];
                // Writes R, G and B in that order from each ARGB pixel and drops alpha; for
                // example, 0xFF80FF00 gives 0.0, 0.9921875 and -1.0.
                mImageData.putFloat((((val >> 16) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
                mImageData.putFloat((((val >> 8) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
                mImageData.putFloat(((val & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
            }
        }
    }

    /**
     * Returns the required face count for a role: 0 if the role is missing from roleMap, 1 when
     * situation is 0, and otherwise the number of comma-separated entries in the role's situation
     * string, so "a,b,c" gives 3.
     */
    private int getFaceNum(String userId) {
        if (roleMap.containsKey(userId)) {
            String situations = roleMap.get(userId).getSituation();
            String[] situationStrs = situations.split(",");
            if (situation == 0) {
                return 1; //situation为0时只要求一个人头，不比较人头数
            } else {
                return situationStrs.length;
            }
        }
        return 0;
    }

    /**
     * Memory-map the model file found in the file directory.
     */
    private MappedByteBuffer loadModelFile() throws IOException {
        // Maps the whole file read-only from offset 0. It returns null when the resource manager
        // finds no model file, and an IOException from opening or mapping goes up to open().
        MappedByteBuffer out;
        File file = StAiResourceFileManager.getInstance().queryModelFileInFileDir();
        if (file != null) {
            // The mapping stays valid after the stream and its channel are closed.
            try (FileInputStream inputStream = new FileInputStream(file)) {
                FileChannel fileChannel = inputStream.getChannel();
                long startOffset = 0;
                long declaredLength = fileChannel.size();
                out = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            }
        } else {
            return null;
        }

        return out;
    }

    /**
     * 分类结束回调
     * @param result 1-通过；2-不通过
     */
    private void onCompletion(int result) {
        // Result code 1 becomes true, and any other code becomes false.
        if (mClassifierListener != null) {
            mClassifierListener.onResult(result == 1);
        }
    }

    /**
     * Records one role's count. Once roleFaceMap holds as many roles as roleBitmapMap, it compares
     * each role's required count with its detected count and posts COMPLETION with arg1 set to 1
     * if all match, or 2 at the first mismatch. A role counted twice overwrites its entry and does
     * not advance the size check.
     */
    private void onRoleCompletion(String userId, int face_num) {
        roleFaceMap.put(userId, face_num);
        if (roleFaceMap.size() != roleBitmapMap.size()) {
            return;
        }
        for (String id : roleFaceMap.keySet()) {
            int faceNum = getFaceNum(id);//根据角色ID和录制情景获得该角色所要求的人头数
            int realNum = roleFaceMap.get(id);
            CLog.e("userId:" + id + "要求人头数：" + faceNum + " 实际人头数：" + realNum);
            if (faceNum != realNum) {
                isInSameBox = false;
                break;
            }
        }
        mHandler.obtainMessage(BaseHandler.COMPLETION, isInSameBox ? 1 : 2, 0).sendToTarget();
    }

    /**
     * 分类出错回调
     */
    private void onError() {
        if (mClassifierListener != null) {
            mClassifierListener.onError();
        }
    }

    /**
     * 分类结果解析
     */
    private int parseClassifierResult() {
        // Each row of outputBoxes is passed to the ClassifierBox constructor in the index order 1,
        // 0, 3, 2.
        for (int i = 0; i < outputBoxes.length; i++) {
            classifierBoxes[i] = new ClassifierBox(outputBoxes[i][1], outputBoxes[i][0], outputBoxes[i][3], outputBoxes[i][2]);
        }
        if (faceClassifierBoxMap == null) {
            faceClassifierBoxMap = new HashMap<>();
        }
        faceClassifierBoxMap.clear();
        for (int j = 0, index = 0, length = outputScores.length; j < length; j++) {
            float score = outputScores[j];
            int label = (int) outputClasses[j];
            // A detection counts only if its score is above 0.9 and its class is 0; scores 0.95,
            // 0.92 and 0.4 with classes 0, 1 and 0 give one face.
            if (score > THRESHOLD && label == 0) {
                faceClassifierBoxMap.put(++index, classifierBoxes[j]);
            }
        }
        // The count is at most ten, one per output slot.
        return faceClassifierBoxMap.size();
    }

    public void classifyBitmap(int situation, Map<String, RoleInfo> roleMap, Map<String, SurfaceViewData> roleViewDataMap) {
        // Waits for a running classification pass, so a new round never changes the one being
        // counted.
        synchronized (lock) {
            this.roleMap = roleMap;
            this.situation = situation;
            roleFaceMap.clear();//清空上次识别结果
            roleBitmapMap.clear();

            isInSameBox = true;
            for (String userId : roleViewDataMap.keySet()) {
                SurfaceViewData surfaceViewData = roleViewDataMap.get(userId);
                // The NV21 frame becomes a bitmap and is halved in size before storage; the
                // 300x300 stretch happens later, in each pass.
                Bitmap bitmap = nv21ToBitmap.nv21ToBitmap(surfaceViewData.getData(), surfaceViewData.getWidth(), surfaceViewData.getHeight());
                bitmap = StImageUtil.scaleBitmap(bitmap, 0.5f);

                boolean isLocal = surfaceViewData.isLocal();
                // 取的是原始数据，是镜像的，需要翻转
                if(isLocal){
                    Matrix matrix = new Matrix();
                    // A vertical flip followed by a horizontal one turns the local frame by 180
                    // degrees; with the left-right mirror applied in each pass, a local frame ends
                    // up flipped top to bottom.
                    matrix.setScale(1, -1);
                    bitmap = Bitmap.createBitmap(bitmap,
                            0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    matrix.setScale(-1, 1);
                    bitmap = Bitmap.createBitmap(bitmap,
                            0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                roleBitmapMap.put(userId,bitmap);
            }
        }
       // The pass is queued after the lock is released and takes the lock again on the pool
       // thread, so it classifies whatever maps the latest round left behind.
       classifyBitmap();
    }

    /**
     * 关闭检测，释放解释器
     */
    public void close() {
        synchronized (lock) {
            // Taking the lock waits for a running pass to finish; any later pass then finds the
            // interpreter null and stops.
            if (mInterpreter != null) {
                mInterpreter.close();
                mInterpreter = null;
            }
        }
    }

    /**
     * 调整图片大小
     * @param scaledBitmap: input
     * @return: output
     */
    public Bitmap createBitmap(Bitmap scaledBitmap) {
        // Stretches the input to 300x300 without keeping the aspect ratio: a 640x480 input is
        // scaled by 0.46875 in x and 0.625 in y.
        int w = scaledBitmap.getWidth();
        int h = scaledBitmap.getHeight();
        //计算缩放比例
        float scaleWidth = ((float) IMG_HEIGHT) / w;
        float scaleHeight = ((float) IMG_WIDTH) / h;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        //得到新的图片
        scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, w, h, matrix, true);
        return scaledBitmap;
    }

    /**
     * 加载模型，并指定分类器参数
     * @return 打开分类器结果
     */
    public boolean open() {
        // Must succeed before any pass, or the pass stops at the null interpreter check. Returns
        // false when no model file exists or loading throws; the exception is logged, not
        // rethrown.
        boolean result = true;
        // create interpreter
        try {
            MappedByteBuffer modelFile = loadModelFile();
            if (modelFile == null) {
                return false;
            }
            mInterpreter = new Interpreter(modelFile, options);

        } catch (Exception ex) {
            result = false;
            CLog.e("load model failed" + ex);
        }
        return result;
    }

    public void setClassifierListener(IRemoteClassifierListener listener) {
        mClassifierListener = listener;
    }

    public void classifyBitmap() {
        // Runs classifyRoleBitmaps on the shared pool, using the bitmaps stored by the last
        // classifyBitmap round.
        StThreadPoolUtil.getInstance().execute(this::classifyRoleBitmaps);
    }

    /**
     * Carries results from the pool thread to the handler's looper thread. It holds the activity
     * weakly and drops messages once the activity is collected.
     */
    private static final class BaseHandler extends Handler {
        private static final int COMPLETION = 1;
        private static final int ERROR = 2;
        private final WeakReference<Context> reference;
        private final RemoteClassifierHelper mClassifierHelper;

        private BaseHandler(Context context, RemoteClassifierHelper helper) {
            reference = new WeakReference<>(context);
            mClassifierHelper = helper;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = reference.get();
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case COMPLETION:
                    // arg1 carries the code 1 or 2 set by onRoleCompletion.
                    mClassifierHelper.onCompletion(msg.arg1);
                    break;
                case ERROR:
                    mClassifierHelper.onError();
                    break;
                default:
                    break;
            }
        }
    }
}
