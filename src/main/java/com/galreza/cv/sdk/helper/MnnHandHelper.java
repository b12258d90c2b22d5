package com.galreza.cv.sdk.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.galreza.cv.ICvInitListener;
import com.galreza.cv.classifier.ClassifierProb;
import com.galreza.cv.entity.ModelType;

/**
 * 手势识别: classifies one frame as no gesture (0), thumb up (1) or thumb down (2).
 */
public class MnnHandHelper extends BaseMnnHelper {
    private static final int GESTURE_GOOD = 1;
    private static final int GESTURE_BAD = 2;
    /**
     * The best class counts only when its probability is strictly greater than this.
     */
    private static final float THRESHOLD = 0.9f;

    private ClassifierProb gesture;

    private MnnHandHelper(Context context, ICvInitListener initListener) {
        super(context, ModelType.MODEL_HAND, "1.0.0", initListener);
        scoreOutputName = "prob";
    }

    /**
     * @param initListener may be null
     */
    public static MnnHandHelper init(Context context, ICvInitListener initListener) {
        return new MnnHandHelper(context, initListener);
    }

    @Override
    public boolean identify(Bitmap bitmap) {
        if (!super.identify(bitmap)) {
            return false;
        }
        runSession(bitmap, 224);
        float[] prob = session.getOutput(scoreOutputName).getFloatData();
        int best = 0;
        for (int i = 1; i < prob.length; i++) {
            if (prob[i] > prob[best]) {
                best = i;
            }
        }
        gesture = prob.length == 0 ? null : new ClassifierProb(best, prob[best]);
        return true;
    }

    public boolean isGestureGood() {
        return gesture != null && gesture.getLabel() == GESTURE_GOOD && gesture.getProb() > THRESHOLD;
    }

    public boolean isGestureBad() {
        return gesture != null && gesture.getLabel() == GESTURE_BAD && gesture.getProb() > THRESHOLD;
    }

    /**
     * @return the best class of the last frame, null before any
     */
    public ClassifierProb getGesture() {
        return gesture;
    }
}
