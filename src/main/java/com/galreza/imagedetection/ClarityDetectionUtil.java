package com.galreza.imagedetection;

import android.graphics.Bitmap;

import com.galreza.cv.util.BitmapUtil;

/**
 * Image preparation for the remote detectors.
 */
public final class ClarityDetectionUtil {
    private ClarityDetectionUtil() {
    }

    /**
     * @return a new bitmap mirrored left to right, null for a null bitmap
     */
    public static Bitmap turnBitmapByHorizontalMirror(Bitmap bitmap) {
        return BitmapUtil.turnBitmapByHorizontalMirror(bitmap);
    }
}
