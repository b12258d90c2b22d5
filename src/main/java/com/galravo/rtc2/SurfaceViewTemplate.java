/*
 * Draws video frames on a SurfaceView. addData keeps at most one pending frame, dropping frames
 * that arrive while one waits and clearing the queue when the user id changes. A DrawThread,
 * started when the surface is created, takes frames and converts them with NV21ToBitmap. It then
 * turns local frames over, halves each frame, crops it to the surface's aspect ratio and draws it,
 * and at most once per FRAME_CALLBACK_INTERVAL hands the listener the unscaled bitmap. When the
 * surface goes away the thread stops and an unstarted one waits for the next surface.
 */
package com.galravo.rtc2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galravo.base.log.CLog;

import java.util.concurrent.LinkedBlockingQueue;

public class SurfaceViewTemplate extends SurfaceView {
    private SurfaceHolder mSurfaceHolder;
    private DrawThread mThread = null;
    private NV21ToBitmap mNV21ToBitmap;
    private Context mContext;
    private IFrameBitmapListener mFrameBitmapListener;
    private long lastFrameCallbackTimestamp = 0L;
    /**
     * Milliseconds between listener callbacks; static, so one value serves every instance.
     */
    private static long FRAME_CALLBACK_INTERVAL = 1000L;
    /**
     * Written by the addData caller and read by the draw thread; it holds at most one frame.
     */
    private LinkedBlockingQueue<SurfaceViewData> linkedBlockingQueue;
    /**
     * Starts empty, so the first frame from any non-empty user id is flagged as a first frame.
     */
    private String mCurrentUserId = "";

    public SurfaceViewTemplate(Context context, AttributeSet attrs) {
        super(context, attrs);
        linkedBlockingQueue = new LinkedBlockingQueue<>();
        this.mContext = context;
        mNV21ToBitmap = new NV21ToBitmap(context);
        initView();
    }

    //I420转换为NV21
    private byte[] I420ToNV21(byte[] i420src, int width, int height) {
        byte[] nv21 = new byte[i420src.length];
        int wh = width * height;
        int q = wh / 4;
        int offset2 = wh * 5 / 4;
        System.arraycopy(i420src, 0, nv21, 0, wh);
        for (int i = 0; i < q; i++) {
            nv21[wh + i * 2] = i420src[offset2 + i];            // Cr (V)
            nv21[wh + i * 2 + 1] = i420src[wh + i];             // Cb (U)
        }
        return nv21;
    }

    private void initView() {
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(callback);
        // The thread is started on surfaceCreated and ends with its surface. A Thread cannot be
        // started twice, hence the isRunning check there and a new thread for the next surface.
        mThread = new DrawThread(mSurfaceHolder);
    }

    /**
     * 缩放Bitmap
     */
    private Bitmap scaleBitmap(Bitmap origin, float ratio) {
        // Null input gives null, and a ratio of 1 or more returns the same bitmap rather than a
        // copy.
        if (origin == null) {
            return null;
        }
        if (ratio >= 1) {
            return origin;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.preScale(ratio, ratio);
            // Scales without filtering, e.g. 0.5 turns 1280x720 into 640x360; any failure is
            // logged and yields null.
            return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Set before start so that run sees true and enters its loop.
            mThread.setDrawingStatus(true);
            if (!mThread.isRunning()) {
                mThread.start();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Drawing stops and the thread ends, also when it waits for a frame; a pending frame
            // stays queued for the next surface's thread.
            mThread.setDrawingStatus(false);
            mThread.interrupt();
            mThread = new DrawThread(mSurfaceHolder);
        }
    };

    /**
     * Example: with A's frame pending, a frame from B clears the queue without being queued, and
     * the current id stays A. B's next frame finds the queue empty, so it is flagged first, queued
     * and makes B current. The draw thread skips that frame and draws B's following one.
     */
    public void addData(String userId, SurfaceViewData data) {
        if (!userId.equals(mCurrentUserId)) {
            CLog.e("视频首帧");
            data.setFirstFrame(true);
        }
        if (linkedBlockingQueue.isEmpty()) {
            mCurrentUserId = userId;
            linkedBlockingQueue.add(data);
        } else if (!userId.equals(mCurrentUserId)) {
            linkedBlockingQueue.clear();
        }
    }

    public void setListener(IFrameBitmapListener listener) {
        this.mFrameBitmapListener = listener;
    }

    public interface IFrameBitmapListener {
        void onBitmapCallback(Bitmap bitmap);
    }

    public class DrawThread extends Thread {

        /**
         * Set once run begins and never cleared, so a thread that has run reports itself as
         * running.
         */
        private boolean isRunning = false;
        private SurfaceHolder mHolder;
        private Paint mPaint;
        /**
         * Volatile because the surface callbacks write it from a different thread than the loop
         * that reads it.
         */
        private volatile boolean isDrawing = false;

        public DrawThread(SurfaceHolder holder) {
            this.mHolder = holder;
            mPaint = new Paint();
        }

        public boolean isRunning() {
            return isRunning;
        }

        @Override
        public void run() {
            isRunning = true;
            // The loop ends when drawing is turned off. Frames are taken only while the queue is
            // non-empty.
            while (isDrawing) {
                if (!linkedBlockingQueue.isEmpty()) {
                    try {
                        // An interrupt while blocked here lands in the catch below, after which
                        // the loop checks isDrawing again.
                        SurfaceViewData data = linkedBlockingQueue.take();
                        if (data.getData() == null) {
                            continue;
                        }
                        // First frames after a user change are taken off the queue but not drawn.
                        if (data.isFirstFrame()) {
                            continue;
                        }
                        byte[] nv21 = data.getData();

                        Bitmap bitmap = mNV21ToBitmap.nv21ToBitmap(nv21, data.getWidth(), data.getHeight());

                        // Flipping vertically and then horizontally amounts to a 180-degree
                        // rotation.
                        if (data.isLocal()) {
                            Matrix m = new Matrix();
                            m.setScale(1, -1);   //镜像按x轴翻转180
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                            m.setScale(-1, 1);  //水平翻转
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                        }

                        if (bitmap == null) {
                            continue;
                        }
                        // Drawing uses the half-size copy, e.g. 1280x720 becomes 640x360; the
                        // listener still gets the full-size bitmap.
                        Bitmap b = scaleBitmap(bitmap, 0.5f);
                        if (b == null) {
                            continue;
                        }

                        // Read on this thread for every frame, so a change in view size takes
                        // effect on the next frame.
                        int surfaceWidth = SurfaceViewTemplate.this.getWidth();
                        int surfaceHeight = SurfaceViewTemplate.this.getHeight();
                        int w = b.getWidth();
                        int h = b.getHeight();

                        int rotation = data.getRotation();

                        Canvas canvas = null;

                        // Locking, drawing and posting all happen under the holder's monitor.
                        synchronized (mHolder) {
                            try {
                                canvas = mHolder.lockCanvas();
                                Rect dst = new Rect(0, 0, surfaceWidth, surfaceHeight);
                                Rect target = null;
                                // crop the frame centrally so it fills the surface with its aspect ratio
                                if (w * surfaceHeight / h > surfaceWidth) {
                                    // Example: a 640x360 frame on a 1080x1920 surface gives
                                    // 640*1920/360 = 3413 > 1080, so padding = (640 - 202) / 2 =
                                    // 219, and columns 219 to 421 are drawn at full height.
                                    int padding = (w - surfaceWidth * h / surfaceHeight) / 2;
                                    target = new Rect(padding, 0, w - padding, h);
                                } else if (h * surfaceWidth / w > surfaceHeight) {
                                    // The frame is too tall for the surface's ratio, so the same
                                    // number of rows is cut from top and bottom, using integer
                                    // division.
                                    int padding = (h - w * surfaceHeight / surfaceWidth) / 2;
                                    target = new Rect(0, padding, w, h - padding);
                                } else {
                                    // The aspect ratios match within integer rounding, so the
                                    // whole frame is used.
                                    target = new Rect(0, 0, w, h);
                                }
                                // The chosen source rectangle is stretched over the whole surface.
                                canvas.drawBitmap(b, target, dst, mPaint);

                                if (mFrameBitmapListener != null) {
                                    // Throttles the callback, which runs on this thread while the
                                    // canvas is locked; the bitmap passed is the full-size one
                                    // after any flip.
                                    if (System.currentTimeMillis() - lastFrameCallbackTimestamp >= FRAME_CALLBACK_INTERVAL) {
                                        lastFrameCallbackTimestamp = System.currentTimeMillis();
                                        mFrameBitmapListener.onBitmapCallback(bitmap);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Posting only follows a successful lock. lockCanvas yields null
                                // when no surface is available, and the exception that drawing
                                // then raises is caught above.
                                if (canvas != null) {
                                    mHolder.unlockCanvasAndPost(canvas);
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Setting false ends the loop at its next check; setting true only has an effect before
         * the thread starts or while it runs.
         */
        public void setDrawingStatus(boolean drawingStatus) {
            this.isDrawing = drawingStatus;
        }
    }
}
