package com.galreza.cv.sdk.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.galreza.cv.ICvInitListener;
import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.entity.ModelType;

/**
 * 清晰度检测: classifies the region of a detected card or document as clear or blurred. Shared by the
 * ID, license and document helpers, which read and reset its state.
 */
public class MnnClearlyHelper extends BaseMnnHelper {
    private static final int INPUT_SIZE = 224;
    /**
     * Probability of the class "clear" (index 1 of the output) above which a region counts as clear.
     */
    private static final float THRESHOLD = 0.5f;

    private volatile boolean clearly = false;

    private MnnClearlyHelper(Context context, ICvInitListener initListener) {
        super(context, ModelType.MODEL_CLEARLY, "1.0.0", initListener);
        scoreOutputName = "prob";
    }

    public static MnnClearlyHelper init(Context context, ICvInitListener initListener) {
        return new MnnClearlyHelper(context, initListener);
    }

    /**
     * Classifies the box region of the bitmap, widened by marginX pixels left and right and
     * marginY pixels above and below (clipped to the bitmap). Without a loaded model the region
     * does not count as clear.
     */
    public void classifyBitmap(Bitmap bitmap, ClassifierBox box, int marginX, int marginY) {
        clearly = false;
        if (!identify(bitmap) || box == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = Math.max((int) (box.getLeftX() * width) - marginX, 0);
        int top = Math.max((int) (box.getLeftY() * height) - marginY, 0);
        int right = Math.min((int) ((box.getLeftX() + box.getWidth()) * width) + marginX, width);
        int bottom = Math.min((int) ((box.getLeftY() + box.getHeight()) * height) + marginY, height);
        if (right <= left || bottom <= top) {
            return;
        }
        runSession(Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top), INPUT_SIZE);
        float[] prob = session.getOutput(scoreOutputName).getFloatData();
        clearly = prob.length > 1 && prob[1] > THRESHOLD;
    }

    public boolean isClearly() {
        return clearly;
    }

    public void setClearly(boolean clearly) {
        this.clearly = clearly;
    }
}
