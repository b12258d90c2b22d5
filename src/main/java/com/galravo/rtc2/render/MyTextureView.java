/*
 * Converts I420 frames to ARGB bitmaps and paints them centre-cropped on this view. render checks
 * each frame, converts it with i420ToBitmap and paints it with draw. It then reports either the
 * bitmap or an invalid frame to the listener, each report rate-limited by its own timestamp.
 * render is synchronized to guard the timestamps, and the listener is volatile so it may be set
 * from another thread.
 */
package com.galravo.rtc2.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;

import com.tencent.trtc.TRTCCloudDef;

/**
 * Draws the speaker's I420 frames, the local camera mirrored, cropped to fill the view. Frames
 * come on the video thread. About once a second the listener gets the full-size picture; a frame
 * without picture (all zero, which a failed decoder leaves and shows green) is reported instead.
 */
public class MyTextureView extends TextureView {
    private static final long FRAME_CALLBACK_INTERVAL = 1000L;
    /**
     * During a run of bad frames, the listener gets at most one onFrameInvalid every three
     * seconds.
     */
    private static final long INVALID_CALLBACK_INTERVAL = 3000L;

    public interface IFrameBitmapListener {
        /** The current picture, full size, for recognition. */
        void onBitmapCallback(Bitmap bitmap);

        /** A frame held no picture. */
        void onFrameInvalid(boolean isLocal);
    }

    private volatile IFrameBitmapListener mListener;
    /**
     * Both start at zero, so the first good frame and the first bad frame are reported at once.
     */
    private long lastFrameCallbackTime;
    private long lastInvalidCallbackTime;

    public MyTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
    }

    public void setListener(IFrameBitmapListener listener) {
        mListener = listener;
    }

    public synchronized void render(boolean isLocal, TRTCCloudDef.TRTCVideoFrame frame) {
        IFrameBitmapListener listener = mListener;
        // The length check guards the indexing in i420ToBitmap: for example, a 640x480 frame needs
        // 640*480*3/2 = 460800 bytes.
        if (frame == null || frame.data == null || frame.width <= 0 || frame.height <= 0
                || frame.data.length < frame.width * frame.height * 3 / 2 || isBlank(frame.data)) {
            long now = System.currentTimeMillis();
            if (listener != null && now - lastInvalidCallbackTime >= INVALID_CALLBACK_INTERVAL) {
                lastInvalidCallbackTime = now;
                listener.onFrameInvalid(isLocal);
            }
            return;
        }
        // The listener gets the same bitmap that is drawn, so a local picture reaches it mirrored.
        Bitmap bitmap = i420ToBitmap(frame.data, frame.width, frame.height, isLocal);
        draw(bitmap);
        long now = System.currentTimeMillis();
        if (listener != null && now - lastFrameCallbackTime >= FRAME_CALLBACK_INTERVAL) {
            lastFrameCallbackTime = now;
            listener.onBitmapCallback(bitmap);
        }
    }

    private void draw(Bitmap bitmap) {
        // lockCanvas returns null while the surface is not available, and the frame is then
        // dropped.
        Canvas canvas = lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            int w = bitmap.getWidth(), h = bitmap.getHeight(), vw = getWidth(), vh = getHeight();
            Rect src;
            // The aspect ratios are compared by cross-multiplying in long, which avoids int
            // overflow. For a 640x480 bitmap in a 300x300 view, 640*300 > 480*300, so the width is
            // cropped to 480*300/300 = 480 and src becomes (80, 0, 560, 480).
            if ((long) w * vh > (long) h * vw) {
                int cropped = h * vw / Math.max(vh, 1);
                src = new Rect((w - cropped) / 2, 0, (w + cropped) / 2, h);
            } else {
                int cropped = w * vh / Math.max(vw, 1);
                src = new Rect(0, (h - cropped) / 2, w, (h + cropped) / 2);
            }
            canvas.drawBitmap(bitmap, src, new Rect(0, 0, vw, vh), null);
        } finally {
            unlockCanvasAndPost(canvas);
        }
    }

    /** True when every sampled byte is zero. */
    private static boolean isBlank(byte[] data) {
        // Samples about 1024 bytes spread over the buffer rather than every byte; a 460800-byte
        // frame gives step 450.
        int step = Math.max(1, data.length / 1024);
        for (int i = 0; i < data.length; i += step) {
            if (data[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /** BT.601 I420 to ARGB, mirrored horizontally when asked. */
    private static Bitmap i420ToBitmap(byte[] data, int w, int h, boolean mirror) {
        int[] argb = new int[w * h];
        int ySize = w * h, quarter = ySize / 4;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // One chroma sample covers a 2x2 block of pixels. For w=4, pixel (3,1) reads c =
                // 0*2 + 1 = 1, so U comes from ySize + 1 and V from ySize + quarter + 1.
                int c = (y / 2) * (w / 2) + x / 2;
                int yy = (data[y * w + x] & 0xff) - 16;
                int u = (data[ySize + c] & 0xff) - 128;
                int v = (data[ySize + quarter + c] & 0xff) - 128;
                // Integer BT.601 with coefficients scaled by 256, plus 128 for rounding. An
                // all-zero buffer gives yy=-16 and u=v=-128, so r=0,
                // g=(-4768+12800+26624+128)>>8=135 and b=0, which is the green of an empty frame.
                int r = clamp((298 * yy + 409 * v + 128) >> 8);
                int g = clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * yy + 516 * u + 128) >> 8);
                argb[y * w + (mirror ? w - 1 - x : x)] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
