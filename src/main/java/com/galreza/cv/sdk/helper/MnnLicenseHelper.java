/*
 * Runs a two-class detector (label 0 front, label 1 back) on one bitmap, records the side in
 * licenseResult and keeps the matching box in a single-entry map. identify follows the same scale,
 * normalise, run and read-outputs path as the other helpers, then parseClassifierResult checks
 * each score against its label's threshold and passes every qualifying region to the optional
 * MnnClearlyHelper. isLicenseClearly pulls the clarity flag from that helper when one was
 * supplied, and the cached field otherwise.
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

public class MnnLicenseHelper extends BaseMnnHelper {

    /**
     * Static, so a change affects every instance; a score must be strictly greater than the
     * threshold for its label.
     */
    public static float THRESHOLD_Front = 0.9f, THRESHOLD_Back = 0.9f;

    private float[] outputScores;

    private MnnClearlyHelper mnnClearlyHelper;

    /**
     * Starts at -1, which neither isLicenseFront nor isLicenseBack accepts.
     */
    private int licenseResult = -1;//0表示正;1表示反

    private boolean licenseClearly = false;//是否清晰


    /**
     * The key is always 1, so this map holds at most one box, the last qualifying one of the
     * latest frame.
     */
    private final HashMap<Integer, ClassifierBox> classifierBoxHashMap = new HashMap();
    private final ClassifierBox[] classifierBoxes = new ClassifierBox[10];

    private MnnLicenseHelper(Context context, MnnClearlyHelper mnnClearlyHelper,
                             ICvInitListener initListener) {
        super(context, ModelType.MODEL_LICENSE, "1.0.0", initListener);
        this.mnnClearlyHelper = mnnClearlyHelper;

    }

    public static MnnLicenseHelper init(Context context, MnnClearlyHelper mnnClearlyHelper,
                                        ICvInitListener initListener) {
        return new MnnLicenseHelper(context, mnnClearlyHelper, initListener);
    }

    private void parseClassifierResult(Bitmap bitmap, float[] box, float[] labels, float[] scores) {
        // Only the map is cleared; licenseResult is not reset here, so a frame with no qualifying
        // detection keeps the side from the previous call.
        classifierBoxHashMap.clear();


        for (int i = 0; i < classifierBoxes.length; i++) {
            classifierBoxes[i] = new ClassifierBox(box[4 * i + 1], box[4 * i + 0],
                    box[4 * i + 3], box[4 * i + 2]);
        }
        // Does not stop at the first match: each qualifying box overwrites key 1 and
        // licenseResult, so the last one in index order wins, and the clearly helper runs once per
        // qualifying box.
        for (int i = 0; i < scores.length; i++) {

            if ((((int) labels[i] == 0) && (scores[i] > THRESHOLD_Front))
                    || (((int) labels[i] == 1) && (scores[i] > THRESHOLD_Back))) {
                classifierBoxHashMap.put(1, classifierBoxes[i]);
                // The cast truncates the float label, so 1.0f becomes 1 and matches isLicenseBack.
                licenseResult = (int) labels[i];

                if (mnnClearlyHelper != null) {
                    mnnClearlyHelper.classifyBitmap(bitmap, classifierBoxes[i], 20, 6);
                }

            }

        }
    }

    @Override
    public void close() {
        super.close();
    }


    public HashMap<Integer, ClassifierBox> getClassifierBoxHashMap() {
        return classifierBoxHashMap;
    }

    public float[] getOutputScores() {
        return outputScores;
    }

    @Override
    protected void reshapeInput() {
        super.reshapeInput();
        int[] dimInput = inputTensor.getDimensions();
        // Batch size is pinned to 1, and the session is reshaped after the tensor so its buffers
        // match the new shape before afterReshape runs.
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
        config.mean = new float[]{127.5f, 127.5f, 127.5f};
        config.normal = new float[]{0.007843138f, 0.007843138f, 0.007843138f};
        config.source = MNNImageProcess.Format.RGBA;
        config.dest = MNNImageProcess.Format.RGB;
        Matrix matrix = new Matrix();
        // After inversion this maps the 300×300 grid back onto the bitmap; a 600×300 bitmap scales
        // by 0.5 and 1, inverted to 2 and 1.
        matrix.postScale(1.0f * 300 / bitmap.getWidth(),
                1.0f * 300 / bitmap.getHeight());
        matrix.invert(matrix);


        MNNImageProcess.convertBitmap(bitmap, inputTensor, config, matrix);

        session.run();
        CLog.e("执业证模型耗时为" + (System.currentTimeMillis() - startTime) + "ms");
        MNNNetInstance.Session.Tensor boxTensor = session.getOutput(boxOutputName);
        MNNNetInstance.Session.Tensor labelTensor = session.getOutput(labelOutputName);
        MNNNetInstance.Session.Tensor scoreTensor = session.getOutput(scoreOutputName);

        float[] boxData = boxTensor.getFloatData();
        float[] labelData = labelTensor.getFloatData();
        float[] scoreData = scoreTensor.getFloatData();
        // Kept unfiltered for getOutputScores, so it still holds scores below both thresholds.
        outputScores = scoreData;
        parseClassifierResult(bitmap, boxData, labelData, scoreData);

        return true;
    }


    public boolean isLicenseBack() {
        if (licenseResult == 1) {
            return true;
        }
        return false;
    }


    public boolean isLicenseClearly() {
        // A supplied clearly helper overrides the cached flag on each call; without one, the value
        // from setLicenseClearly is returned.
        if (mnnClearlyHelper != null) {
            licenseClearly = mnnClearlyHelper.isClearly();
        }

        return licenseClearly;
    }

    public boolean isLicenseFront() {
        if (licenseResult == 0) {
            return true;
        }
        return false;
    }

    public void setLicenseClearly(boolean licenseClearly) {
        this.licenseClearly = licenseClearly;
        if (mnnClearlyHelper != null) {
            mnnClearlyHelper.setClearly(false);
        }
    }

    /**
     * Any value other than 0 or 1 makes both side getters return false.
     */
    public void setLicenseResult(int licenseResult) {
        this.licenseResult = licenseResult;
    }
}
