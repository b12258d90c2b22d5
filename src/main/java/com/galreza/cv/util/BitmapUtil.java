package com.galreza.cv.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.galravo.base.database.StStorageDir;
import com.galravo.base.util.StFileUtil;

import java.io.File;

/**
 * Bitmap helpers of the detectors.
 */
public final class BitmapUtil {
    private static final String DEBUG_DIR = "debug";

    private BitmapUtil() {
    }

    /**
     * @return a new bitmap mirrored left to right, null for a null bitmap
     */
    public static Bitmap turnBitmapByHorizontalMirror(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Saves a frame for inspection as fileName in the "debug" folder of the app's files folder.
     */
    public static void saveBitmap(Bitmap bitmap, String fileName) {
        File dir = StStorageDir.getDir(DEBUG_DIR);
        if (dir != null) {
            StFileUtil.getInstance().saveBitmap2File(bitmap, new File(dir, fileName).getAbsolutePath());
        }
    }
}
