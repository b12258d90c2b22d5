/*
 * Shoots the emblem side of an ID card with the back camera only, with the gallery and
 * camera-switch buttons hidden and the tip rotated 90 degrees. Each shot is cropped to a centred
 * card-shaped box before saving.
 */
package com.galravo.common.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.otaliastudios.cameraview.controls.Facing;

/**
 * <pre>
 *     desc   : 拍摄身份证国徽面
 * </pre>
 */
public class StCameraIdCardBackActivity extends StCameraActivity {

    /**
     * Left empty because the gallery button is hidden.
     */
    @Override
    protected void startPhotoClip(String path, String photoPath, int requestCode) {
    }

    @Override
    protected Bitmap cropBitmap(Bitmap bitmap) {
        try {
            float height;
            float width;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if (bitmap.getWidth() > bitmap.getHeight()) {
                height = (float) (bitmapHeight * 0.6);
                width = (float) (height * 1.6);
            } else {
                width = (float) (bitmapWidth * 0.6);
                height = 1.6f * width;
            }
            // For a 1920x1080 picture, height is 648 and width 1036.8. That gives x = 441 − 15 =
            // 426, y = 216 − 15 = 201, w = 1066 and h = 678, the box plus a 15 px margin on each
            // side.
            int x = (int) ((bitmapWidth - width) / 2) - 15;
            int y = (int) ((bitmapHeight - height) / 2) - 15;
            int w = (int) width + 30;
            int h = (int) height + 30;
            return Bitmap.createBitmap(bitmap, x, y, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when createBitmap throws, for example when the margined box does not fit inside
        // the bitmap.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 只用到了后置摄像头
        cameraView.setFacing(Facing.BACK);
        // 隐藏相册按钮
        photoButton.setVisibility(View.GONE);
    }

    @Override
    public void switch2PhotoPrepareState() {
        super.switch2PhotoPrepareState();
        tipText.setRotation(90f);
        tipText.setText("请将身份证件国徽面置于框内");
        // 禁用前置摄像头
        switchCameraButton.setVisibility(View.GONE);
    }
}
