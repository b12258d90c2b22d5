/*
 * Contract for a large-image view: the image can come from a bitmap, a drawable resource, a
 * drawable, or a decoder factory with an optional default drawable, and callers can query load
 * state, image size and scale, and register a load listener.
 */
package com.galravo.app.largeImageView;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;

public interface ILargeImageView {
    void setImage(Bitmap bm);

    void setImage(@DrawableRes int resId);

    void setImage(BitmapDecoderFactory bitmapDecoderFactory);

    void setImage(BitmapDecoderFactory bitmapDecoderFactory, Drawable defaultDrawable);

    void setImageDrawable(Drawable drawable);

    void setImage(Drawable drawable);

    boolean hasLoad();

    int getImageWidth();

    int getImageHeight();

    float getScale();

    // 设置当前显示的缩放级别
    void setScale(float scale);

    void setOnImageLoadListener(BlockImageLoader.OnImageLoadListener onImageLoadListener);

    BlockImageLoader.OnImageLoadListener getOnImageLoadListener();
}
