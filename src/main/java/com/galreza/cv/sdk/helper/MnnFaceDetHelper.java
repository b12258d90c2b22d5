package com.galreza.cv.sdk.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.galreza.cv.ICvInitListener;
import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.entity.ModelType;

import java.util.HashMap;

/**
 * 人脸检测: all face boxes of one frame.
 */
public class MnnFaceDetHelper extends BaseMnnHelper {
    /**
     * Static and shared by all instances; a score must be strictly greater than it.
     */
    public static float THRESHOLD = 0.9f;

    private final HashMap<Integer, ClassifierBox> classifierBoxHashMap = new HashMap<>();

    private MnnFaceDetHelper(Context context, ICvInitListener initListener) {
        super(context, ModelType.MODEL_FACE_DET, "1.0.0", initListener);
    }

    public static MnnFaceDetHelper init(Context context, ICvInitListener initListener) {
        return new MnnFaceDetHelper(context, initListener);
    }

    /**
     * Keys start at 1 in output order for each face of class 0 above the threshold. On false the
     * boxes of the previous frame stay.
     */
    @Override
    public boolean identify(Bitmap bitmap) {
        if (!super.identify(bitmap)) {
            return false;
        }
        runSession(bitmap, 300);
        float[] box = session.getOutput(boxOutputName).getFloatData();
        float[] labels = session.getOutput(labelOutputName).getFloatData();
        float[] scores = session.getOutput(scoreOutputName).getFloatData();
        classifierBoxHashMap.clear();
        for (int i = 0; i < scores.length && 4 * i + 3 < box.length; i++) {
            if ((int) labels[i] == 0 && scores[i] > THRESHOLD) {
                classifierBoxHashMap.put(classifierBoxHashMap.size() + 1,
                        new ClassifierBox(box[4 * i + 1], box[4 * i], box[4 * i + 3], box[4 * i + 2]));
            }
        }
        return true;
    }

    /**
     * Never null; the live map, which the next identify clears and refills.
     */
    public HashMap<Integer, ClassifierBox> getClassifierBoxHashMap() {
        return classifierBoxHashMap;
    }
}
