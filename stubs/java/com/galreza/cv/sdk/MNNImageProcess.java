// Stand-in for the MNN engine's image conversion (MNNImageProcess, native in the MNN library).
// Only the members the app calls, done in plain Java: the bitmap is sampled through the matrix
// into the tensor's NCHW float data as (value - mean) * normal per channel.
package com.galreza.cv.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

public class MNNImageProcess {

    public enum Format {
        RGBA, RGB
    }

    public static class Config {
        public float[] mean = {0f, 0f, 0f, 0f};
        public float[] normal = {1f, 1f, 1f, 1f};
        public Format source = Format.RGBA;
        public Format dest = Format.RGBA;
    }

    /**
     * Fills the tensor from the bitmap; the matrix maps tensor pixels to bitmap pixels.
     *
     * @return false when the tensor is not NCHW with 3 or 4 channels
     */
    public static boolean convertBitmap(Bitmap source, MNNNetInstance.Session.Tensor tensor, Config config,
                                        Matrix matrix) {
        int[] dims = tensor.getDimensions();
        int channels = config.dest == Format.RGB ? 3 : 4;
        if (dims.length != 4 || dims[1] != channels) {
            return false;
        }
        int height = dims[2];
        int width = dims[3];
        float[] data = tensor.getFloatData();
        float[] point = new float[2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                point[0] = x;
                point[1] = y;
                matrix.mapPoints(point);
                int sx = Math.min(Math.max((int) point[0], 0), source.getWidth() - 1);
                int sy = Math.min(Math.max((int) point[1], 0), source.getHeight() - 1);
                int color = source.getPixel(sx, sy);
                int[] values = {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
                for (int c = 0; c < channels; c++) {
                    data[(c * height + y) * width + x] = (values[c] - config.mean[c]) * config.normal[c];
                }
            }
        }
        return true;
    }
}
