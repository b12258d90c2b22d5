package com.galravo.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers.
 */
public final class StImageUtil {
    /**
     * Upper bound of the JPEG bytes sent to the server.
     */
    private static final int MAX_COMPRESSED_SIZE = 200 * 1024;
    /**
     * A pixel whose red, green and blue are all at or below this counts as black.
     */
    private static final int BLACK_THRESHOLD = 16;
    /**
     * Pixels sampled per row and per column by isBlackBitmap.
     */
    private static final int BLACK_SAMPLES = 20;

    private StImageUtil() {
    }

    /**
     * @return the decoded image, null if the file cannot be decoded
     */
    public static Bitmap imagePath2Bitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Encodes the bitmap as JPEG, lowering the quality until it fits MAX_COMPRESSED_SIZE, and
     * returns the bytes as Base64 without line breaks.
     *
     * @param recycle whether to recycle the bitmap afterwards
     * @return the Base64 text, "" for a null bitmap
     */
    public static String compressImage2Base64(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > MAX_COMPRESSED_SIZE && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (recycle) {
            bitmap.recycle();
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes an ID card photo, turns a portrait shot into landscape and encodes it like
     * compressImage2Base64.
     *
     * @return the Base64 text, "" if the file cannot be decoded
     */
    public static String rotateIdCard2Base64(String path) {
        Bitmap bitmap = imagePath2Bitmap(path);
        if (bitmap == null) {
            return "";
        }
        if (bitmap.getHeight() > bitmap.getWidth()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return compressImage2Base64(bitmap, true);
    }

    /**
     * Samples a grid of pixels.
     *
     * @return true if every sampled pixel is black, false for a null bitmap
     */
    public static boolean isBlackBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int stepX = Math.max(1, width / BLACK_SAMPLES);
        int stepY = Math.max(1, height / BLACK_SAMPLES);
        for (int y = stepY / 2; y < height; y += stepY) {
            for (int x = stepX / 2; x < width; x += stepX) {
                int color = bitmap.getPixel(x, y);
                if (Color.red(color) > BLACK_THRESHOLD || Color.green(color) > BLACK_THRESHOLD
                        || Color.blue(color) > BLACK_THRESHOLD) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return a new bitmap scaled by scale in both directions
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
