package com.galreza.cv.sdk.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.galreza.cv.ICvInitListener;
import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.entity.ModelType;

/**
 * 合同文件展示的检测: finds a shown document in one frame and has its region checked for clarity.
 */
public class MnnDocHelper extends BaseMnnHelper {
    /**
     * Static and shared by all instances; a score must be strictly greater than it.
     */
    public static float THRESHOLD = 0.9f;

    private final MnnClearlyHelper mnnClearlyHelper;

    private boolean fileShow = false;
    private boolean fileClearly = false;
    private ClassifierBox classifierBox;

    private MnnDocHelper(Context context, MnnClearlyHelper mnnClearlyHelper, ICvInitListener initListener) {
        super(context, ModelType.MODEL_DOC, "1.0.0", initListener);
        this.mnnClearlyHelper = mnnClearlyHelper;
    }

    public static MnnDocHelper init(Context context, MnnClearlyHelper mnnClearlyHelper, ICvInitListener initListener) {
        return new MnnDocHelper(context, mnnClearlyHelper, initListener);
    }

    /**
     * The first detection of class 0 above the threshold is the document; its box is kept and
     * checked for clarity.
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
        fileShow = false;
        classifierBox = null;
        for (int i = 0; i < scores.length && 4 * i + 3 < box.length; i++) {
            if ((int) labels[i] == 0 && scores[i] > THRESHOLD) {
                fileShow = true;
                classifierBox = new ClassifierBox(box[4 * i + 1], box[4 * i], box[4 * i + 3], box[4 * i + 2]);
                if (mnnClearlyHelper != null) {
                    mnnClearlyHelper.classifyBitmap(bitmap, classifierBox, 20, 20);
                }
                break;
            }
        }
        return true;
    }

    public boolean isFileShow() {
        return fileShow;
    }

    /**
     * Reads the clarity helper's state from the last classifyBitmap or setFileClearly.
     */
    public boolean isFileClearly() {
        if (mnnClearlyHelper != null) {
            fileClearly = mnnClearlyHelper.isClearly();
        }
        return fileClearly;
    }

    public void setFileClearly(boolean fileClearly) {
        this.fileClearly = fileClearly;
        if (mnnClearlyHelper != null) {
            mnnClearlyHelper.setClearly(fileClearly);
        }
    }

    public ClassifierBox getClassifierBox() {
        return classifierBox;
    }
}
