/*
 * Supplies the image dimensions and creates a BitmapRegionDecoder on demand; creation may throw
 * IOException.
 */
package com.galravo.app.largeImageView;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;

public interface BitmapDecoderFactory {
    int[] getImageInfo();
    BitmapRegionDecoder made() throws IOException;
}
