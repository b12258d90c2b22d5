/*
 * Shoots the photo side of an ID card without the shutter. A frame processor on the back camera
 * takes at most one preview frame per second, converts it to JPEG and then to a bitmap, and crops
 * it to the centred card box. It saves the crop when IdCardRecognize accepts it, which then leads
 * to the base class review layout. The gallery and camera-switch buttons are hidden and the tip is
 * rotated 90 degrees.
 */
package com.galravo.common.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;
import com.galravo.sdk.idcard.IdCardRecognize;

import java.io.ByteArrayOutputStream;

/**
 * <pre>
 *     desc   : 拍摄身份证照片面（自动拍照）
 * </pre>
 */
public class StCameraIdCardFrontActivity extends StCameraActivity {

    /**
     * 上一次识别的时间点，1秒识别一次
     */
    private long lastAutoCaptureTime = 0;

    @Override
    protected void startPhotoClip(String path, String photoPath, int requestCode) {
    }

    /**
     * 实时采集图片并进行识别
     */
    private FrameProcessor mFrameProcessor = new FrameProcessor() {

        // Treats the frame bytes as NV21 and compresses them to JPEG at quality 80 through
        // YuvImage, giving data that BitmapFactory can decode.
        private byte[] yuvData2BitmapData(Frame frame) {
            byte[] bytes = frame.getData();
            Size size = frame.getSize();
            YuvImage im = new YuvImage(bytes, ImageFormat.NV21, size.getWidth(), size.getHeight(), null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            im.compressToJpeg(new Rect(0, 0, im.getWidth(), im.getHeight()), 80, baos);
            return baos.toByteArray();
        }

        @Override
        public void process(@NonNull Frame frame) {
            long nowTime = System.currentTimeMillis();
            // 两次识别时间间隔大于 1 秒
            if (nowTime - lastAutoCaptureTime > 1000) {
                // The time is stamped before the slow work, so frames arriving within 1000 ms of a
                // started attempt are skipped even while it is still running.
                lastAutoCaptureTime = nowTime;
                byte[] bytes = yuvData2BitmapData(frame);
                if (bytes != null) {
                    Bitmap frameBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // Uses the same crop box as a shutter photo, so an automatic save looks the
                    // same as a manual one.
                    frameBitmap = cropBitmap(frameBitmap);
                    if (frameBitmap != null && IdCardRecognize.recognize(StCameraIdCardFrontActivity.this, frameBitmap)) {
                        // A recognised crop goes through the same async save as a shutter photo.
                        saveBitmapAsync(frameBitmap);
                    }
                }
            }
        }
    };

    @Override
    protected Bitmap cropBitmap(Bitmap bitmap) {
        try {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float height;
            float width;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                height = (float) (bitmapHeight * 0.6);
                width = (float) (height * 1.6);
            } else {
                width = (float) (bitmapWidth * 0.6);
                height = 1.6f * width;
            }
            // For a 1080x1920 portrait frame, width is 648 and height 1036.8. That gives x = 216 −
            // 15 = 201, y = 441 − 15 = 426, w = 678 and h = 1066.
            int x = (int) ((bitmapWidth - width) / 2) - 15;
            int y = (int) ((bitmapHeight - height) / 2) - 15;
            int w = (int) width + 30;
            int h = (int) height + 30;
            bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 只用到了后置摄像头
        cameraView.setFacing(Facing.BACK);
        // 开启实时采集每帧图片，注意性能
        cameraView.addFrameProcessor(mFrameProcessor);
        // 隐藏相册按钮
        photoButton.setVisibility(View.GONE);
    }

    @Override
    public void switch2PhotoPrepareState() {
        super.switch2PhotoPrepareState();
        tipText.setRotation(90f);
        tipText.setText("请将身份证件照片面置于框内");
        // 禁用前置摄像头
        switchCameraButton.setVisibility(View.GONE);
    }
}
