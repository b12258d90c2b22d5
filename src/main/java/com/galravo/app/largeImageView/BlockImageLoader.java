package com.galravo.app.largeImageView;

/**
 * Loader of a large image shown block by block; the large image view holds its listener.
 */
public class BlockImageLoader {

    public interface OnImageLoadListener {
    }
}
