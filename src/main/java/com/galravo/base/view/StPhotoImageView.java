package com.galravo.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for a photo slot: a taken photo fills the view, a placeholder is shown whole.
 */
public class StPhotoImageView extends ImageView {
    public StPhotoImageView(Context context) {
        super(context);
    }

    public StPhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param hasPhoto true for a taken photo, false for a placeholder
     */
    public void setImageBitmap(Bitmap bitmap, boolean hasPhoto) {
        setScaleType(hasPhoto ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        setImageBitmap(bitmap);
    }
}
