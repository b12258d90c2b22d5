package com.galravo.app.largeImageView;

/**
 * Loader of a large image shown block by block; its listener is told the image's size once known,
 * or why loading failed.
 */
public class BlockImageLoader {

    public interface OnImageLoadListener {
        void onLoadImageSize(int imageWidth, int imageHeight);

        void onLoadFail(Exception e);
    }
}
