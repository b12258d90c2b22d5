/*
 * Detects the front or back of an identity card in one bitmap and, when a side is found, asks an
 * optional MnnClearlyHelper to judge that region's clarity. identify converts the bitmap into the
 * input tensor, runs the session and passes the box, label and score outputs to
 * parseClassifierResult, which sets idCardResult to -1, 0 or 1. The side getters read
 * idCardResult, while isIdClearly reads the clearly helper when one was supplied and the cached
 * idClearly field otherwise. The clearly helper is closed together with this helper.
 */
package com.galreza.cv.sdk.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.galreza.cv.ICvInitListener;
import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.entity.ModelType;
import com.galreza.cv.sdk.MNNImageProcess;
import com.galreza.cv.sdk.MNNNetInstance;
import com.galravo.base.log.CLog;

import java.util.HashMap;

/**
 * 身份证的检测
 */
public class MnnIdHelper extends BaseMnnHelper {
    /**
     * Separate thresholds for label 0 and label 1; both are static, so a change affects every
     * instance, and the comparison is strict.
     */
    public static float THRESHOLD_Front = 0.9f, THRESHOLD_Back = 0.9f;

    private MnnClearlyHelper mnnClearlyHelper;

    private float[] outputScores;


    private int idCardResult = -1;//-1没有检测到身份证，0正面，1反面

    private boolean idClearly = false;

    private HashMap<Integer, ClassifierBox> classifierBoxHashMap = new HashMap();
    private final ClassifierBox[] classifierBoxes = new ClassifierBox[10];

    private MnnIdHelper(Context context, MnnClearlyHelper mnnClearlyHelper, ICvInitListener initListener) {
        super(context, ModelType.MODEL_ID, "1.0.0", initListener);
        this.mnnClearlyHelper = mnnClearlyHelper;
    }

    public static MnnIdHelper init(Context context, MnnClearlyHelper mnnClearlyHelper, ICvInitListener initListener) {
        return new MnnIdHelper(context, mnnClearlyHelper, initListener);
    }


    private void parseClassifierResult(Bitmap bitmap, float[] box, float[] labels, float[] scores) {
        // Reset first, so a frame with no qualifying detection reports -1 rather than the previous
        // frame's side.
        idCardResult = -1;
        classifierBoxHashMap.clear();

        for (int i = 0; i < classifierBoxes.length; i++) {
            classifierBoxes[i] = new ClassifierBox(box[4 * i + 1], box[4 * i + 0], box[4 * i + 3], box[4 * i + 2]);
        }
        // Scans in index order and stops at the first box that passes its own label's threshold,
        // so at most one region per frame is sent for clarity checking; labels {1, 0} with scores
        // {0.95, 0.99} give 1, not 0.
        for (int i = 0; i < scores.length; i++) {
            //类别0（身份证正面）大于阈值则返回类别0，类别1(身份证反面)大于阈值则返回类别1

            if (((int) labels[i] == 0) && (scores[i] > THRESHOLD_Front)) {
                idCardResult = 0;

                if (mnnClearlyHelper != null) {
                    mnnClearlyHelper.classifyBitmap(bitmap, classifierBoxes[i], 20, 0);
                }
                break;
            } else if ((((int) labels[i] == 1) && (scores[i] > THRESHOLD_Back))) {
                idCardResult = 1;

                if (mnnClearlyHelper != null) {
                    mnnClearlyHelper.classifyBitmap(bitmap, classifierBoxes[i], 20, 0);
                }
                break;
            }
        }
    }

    @Override
    public void close() {
        super.close();
        // The clearly helper is closed here too, so it is unusable once this helper has been
        // closed.
        if (mnnClearlyHelper != null) {
            mnnClearlyHelper.close();
        }
    }


    public float[] getOutputScores() {
        return outputScores;
    }

    @Override
    protected void reshapeInput() {
        super.reshapeInput();
        int[] dimInput = inputTensor.getDimensions();
        dimInput[0] = 1;
        inputTensor.reshape(dimInput);
        session.reshape();
        afterReshape();
    }

    @Override
    public boolean identify(Bitmap bitmap) {
        if (!super.identify(bitmap)) {
            return false;
        }
        long startTime = System.currentTimeMillis();
        MNNImageProcess.Config config = new MNNImageProcess.Config();
        // A mean of 127.5 with a factor of 1/127.5 maps channel values 0 to 255 onto about -1 to
        // 1: (255 - 127.5) × 0.007843138 ≈ 1.0.
        config.mean = new float[]{127.5f, 127.5f, 127.5f};
        config.normal = new float[]{0.007843138f, 0.007843138f, 0.007843138f};
        config.source = MNNImageProcess.Format.RGBA;
        config.dest = MNNImageProcess.Format.RGB;
        Matrix matrix = new Matrix();
        // Maps a 300×300 grid to the bitmap once inverted; a 1200×900 bitmap scales by 0.25 and
        // 1/3, inverted to 4 and 3.
        matrix.postScale(1.0f * 300 / bitmap.getWidth(), 1.0f * 300 / bitmap.getHeight());
        matrix.invert(matrix);
        MNNImageProcess.convertBitmap(bitmap, inputTensor, config, matrix);
        session.run();
        CLog.e("身份证模型耗时为" + (System.currentTimeMillis() - startTime) + "ms");
        MNNNetInstance.Session.Tensor boxTensor = session.getOutput(boxOutputName);
        MNNNetInstance.Session.Tensor labelTensor = session.getOutput(labelOutputName);
        MNNNetInstance.Session.Tensor scoreTensor = session.getOutput(scoreOutputName);

        float[] boxData = boxTensor.getFloatData();
        float[] labelData = labelTensor.getFloatData();
        float[] scoreData = scoreTensor.getFloatData();
        // The raw score array is kept as-is for getOutputScores, including entries below either
        // threshold.
        outputScores = scoreData;
        parseClassifierResult(bitmap, boxData, labelData, scoreData);

        return true;
    }

    public void setIdCardResult(int idCardResult) {
        this.idCardResult = idCardResult;
    }

    /**
     * 是否是身份证反面
     */
    public boolean isIdBack() {
        if (idCardResult == 1) {
            return true;
        }
        return false;
    }

    /**
     * 是否身份证清晰
     */
    public boolean isIdClearly() {
        // With a clearly helper the cached flag is refreshed from it on every call; without one
        // this returns whatever setIdClearly last stored, false by default.
        if (mnnClearlyHelper != null) {
            idClearly = mnnClearlyHelper.isClearly();
        }
        return idClearly;
    }

    /**
     * 是否是身份证正面
     */
    public boolean isIdFront() {
        if (idCardResult == 0) {
            return true;
        }
        return false;
    }

    public void setIdClearly(boolean idClearly) {
        this.idClearly = idClearly;
        // Also pushes the value into the clearly helper, so the next isIdClearly call reads it
        // back instead of overwriting it.
        if (mnnClearlyHelper != null) {
            mnnClearlyHelper.setClearly(idClearly);
        }
    }
}
