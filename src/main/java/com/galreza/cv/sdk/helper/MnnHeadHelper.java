/*
 * Runs a head-detection model on one bitmap and keeps the head boxes found in that frame. identify
 * scales the bitmap into the input tensor, runs the session, reads the box, label and score
 * outputs by name and hands them to parseClassifierResult, which rebuilds the ten cached boxes and
 * fills a map of the heads that pass THRESHOLD. The map and the raw scores live in fields that the
 * next identify call replaces, so callers read them through the getters between calls.
 */
package com.galreza.cv.sdk.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.galreza.cv.ICvInitListener;
import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.entity.MNNForwardType;
import com.galreza.cv.entity.ModelType;
import com.galreza.cv.sdk.MNNImageProcess;
import com.galreza.cv.sdk.MNNNetInstance;
import com.galravo.base.log.CLog;

import java.util.HashMap;

/**
 * 人头某一帧的所有人头框
 */
public class MnnHeadHelper extends BaseMnnHelper {
    /**
     * Keys run 1, 2, 3 in detection order; the map is cleared at the start of every parse, so it
     * only describes the latest frame.
     */
    private HashMap<Integer, ClassifierBox> classifierBoxHashMap = new HashMap<>();

    /**
     * Static and mutable, so a change affects every instance; a score must be strictly greater
     * than this to count.
     */
    public static float THRESHOLD = 0.6f;

    private final ClassifierBox[] classifierBoxes;

    private float[] outputScores;

    private MnnHeadHelper(Context context, ICvInitListener initListener) {
        super(context, ModelType.MODEL_HEAD, "1.0.0", initListener);
        // Head inference is forced onto the CPU backend whatever the base default is.
        netConfig.forwardType = MNNForwardType.FORWARD_CPU.getType();
        classifierBoxes = new ClassifierBox[10];
    }

    public static MnnHeadHelper init(Context context, ICvInitListener initListener) {
        return new MnnHeadHelper(context, initListener);
    }

    private void parseClassifierResult(float[] box, float[] labels, float[] scores) {
        classifierBoxHashMap.clear();
        int headCount = 0;
        for (int i = 0; i < classifierBoxes.length; i++) {
            // Each group of four box values is passed in the order 1, 0, 3, 2, so box[4] to box[7]
            // build box 1; box must hold at least 40 floats or this loop throws.
            classifierBoxes[i] = new ClassifierBox(box[4 * i + 1], box[4 * i + 0], box[4 * i + 3], box[4 * i + 2]);
        }
        for (int i = 0; i < scores.length; i++) {
            // Only label 0 counts as a head, and the float label is truncated by the cast; scores
            // and labels share their index with the ten cached boxes.
            if (scores[i] > THRESHOLD && (int) labels[i] == 0) {

                headCount++;
                ClassifierBox classifierBox = classifierBoxes[i];
                // headCount is bumped before put, so keys start at 1: scores {0.9, 0.3, 0.7} with
                // all labels 0 give 1 to box 0 and 2 to box 2.
                classifierBoxHashMap.put(headCount, classifierBox);
            }

        }
        CLog.e("头部检测" + classifierBoxHashMap.size() + "个");

    }


    @Override
    public void close() {
        super.close();

    }

    /**
     * Returns the live field, whose contents are cleared and refilled by the next identify call.
     */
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
        // The batch dimension is fixed to 1; the tensor is reshaped before the session so the
        // session re-allocates for the new input shape.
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
        MNNImageProcess.Config config = new MNNImageProcess.Config();
        config.mean = new float[]{127.5f, 127.5f, 127.5f};
        config.normal = new float[]{0.007843138f, 0.007843138f, 0.007843138f};
        config.source = MNNImageProcess.Format.RGBA;
        config.dest = MNNImageProcess.Format.RGB;
        Matrix matrix = new Matrix();
        // The scale maps the bitmap onto a 300×300 grid and inverting it gives the grid-to-bitmap
        // mapping handed to convertBitmap; a 600-pixel-wide bitmap scales by 0.5, inverted to 2.
        matrix.postScale(1.0f * 300 / bitmap.getWidth(), 1.0f * 300 / bitmap.getHeight());
        matrix.invert(matrix);
        long startTime = System.currentTimeMillis();

        MNNImageProcess.convertBitmap(bitmap, inputTensor, config, matrix);

        session.run();

        CLog.e("头部检测推理时间= " + (System.currentTimeMillis() - startTime) + "ms");

        MNNNetInstance.Session.Tensor boxTensor = session.getOutput(boxOutputName);
        MNNNetInstance.Session.Tensor labelTensor = session.getOutput(labelOutputName);
        MNNNetInstance.Session.Tensor scoreTensor = session.getOutput(scoreOutputName);

        float[] boxData = boxTensor.getFloatData();
        float[] labelData = labelTensor.getFloatData();
        float[] scoreData = scoreTensor.getFloatData();
        outputScores = scoreData;
        parseClassifierResult(boxData, labelData, scoreData);
        return true;
    }


    public void setClassifierBoxHashMap(HashMap<Integer, ClassifierBox> classifierBoxHashMap) {
        this.classifierBoxHashMap = classifierBoxHashMap;
    }
}
