/*
 * Records the screen to an MP4 file with MediaRecorder while mirroring the same projection into an
 * ImageReader, so single frames can be grabbed as bitmaps during recording. startRecord sets up
 * the recorder and both virtual displays on a pool thread, and stopRecord stops and releases them.
 * Every outcome is posted to a handler as message 1 to 4 before it reaches the listener. The
 * recorder, the displays and the image reader are sized from the fields that setVideoParams sets,
 * and they use the projection given to setMediaProjection. The image reader is created once and
 * reused, while the projection is stopped at the end of each recording.
 */
package com.galravo.sdk.business.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.listener.IRemoteScreenRecordListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class ScreenRecordHelper {

    /**
     * Retry counter for getBitmap; it keeps growing across calls until resetBitmapCount sets it
     * back to 0.
     */
    private int bitmapCount = 0;
    private Context mContext;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private VirtualDisplay imageVirtualDisplay;
    private ImageReader mImageReader;
    private RecordScreenHandler recordScreenHandler;
    private boolean isRecording;
    private String mVideoPath;
    private int mWidth;
    private int mHeight;
    private int mDpi;
    private IRemoteScreenRecordListener mRemoteScreenRecordListener;
    private boolean recordAudio;

    /**
     * The handler binds to the calling thread's looper, so config needs a thread that has one, and
     * listener callbacks come back on that thread.
     */
    private ScreenRecordHelper(Context context) {
        this.mContext = context;
        this.isRecording = false;
        // One MediaRecorder instance serves every recording; stopRecord resets it so it can be
        // configured again.
        mediaRecorder = new MediaRecorder();
        recordScreenHandler = new RecordScreenHandler(context, this);
    }

    public static ScreenRecordHelper config(Context context) {
        return new ScreenRecordHelper(context);
    }

    /**
     * A second mirror of the projection, rendered into the image reader's surface, so frames can
     * be read while the recorder keeps its own surface.
     */
    private void initImageVirtualDisplay() {
        imageVirtualDisplay =
                mediaProjection.createVirtualDisplay(
                        "MainScreen",
                        mWidth,
                        mHeight,
                        mDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mImageReader.getSurface(),
                        null,
                        null);
    }

    /**
     * Setters run in the order MediaRecorder requires: sources, then output format, then file,
     * size and encoders, then prepare. Video is H.264 at 1024 * 1024 bits per second and 24 frames
     * per second; with audio enabled, it adds mono AAC at 16 kHz and 64000 bits per second. A
     * failed prepare posts message 4 and returns false; a successful one posts message 1.
     */
    private boolean initRecorder() {
        if (recordAudio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        // The SURFACE source makes the recorder provide an input surface after prepare, and
        // initVirtualDisplay draws the screen into that surface.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(mVideoPath);
        mediaRecorder.setVideoSize(mWidth, mHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
        mediaRecorder.setVideoFrameRate(24);
        if (recordAudio) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setAudioSamplingRate(16000);
            mediaRecorder.setAudioEncodingBitRate(64000);
        }
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            recordScreenHandler.sendEmptyMessage(4);
            return false;
        }
        recordScreenHandler.sendEmptyMessage(1);
        return true;
    }

    /**
     * Must run after a successful prepare, because the recorder's getSurface is valid only from
     * then on.
     */
    private void initVirtualDisplay() {
        virtualDisplay =
                mediaProjection.createVirtualDisplay(
                        "MainScreen",
                        mWidth,
                        mHeight,
                        mDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mediaRecorder.getSurface(),
                        null,
                        null);
    }

    private void recordFail() {
        if (mRemoteScreenRecordListener != null) {
            mRemoteScreenRecordListener.onRecordScreenFail("");
        }
    }

    private void recordReady() {
        if (mRemoteScreenRecordListener != null) {
            mRemoteScreenRecordListener.onRecordScreenReady();
        }
    }

    private void recordStart() {
        if (mRemoteScreenRecordListener != null) {
            mRemoteScreenRecordListener.onRecordScreenStart();
        }
    }

    private void recordSuccess() {
        if (mRemoteScreenRecordListener != null) {
            mRemoteScreenRecordListener.onRecordScreenSuccess(new File(mVideoPath));
        }
    }

    public ScreenRecordHelper addListener(IRemoteScreenRecordListener l) {
        this.mRemoteScreenRecordListener = l;
        return this;
    }

    /**
     * Reads the newest frame from the reader and returns null if no frame is ready. Rows can be
     * padded past the visible width, so the raw buffer is copied into a wider bitmap and then
     * cropped. For example, width 1080 with pixel stride 4 and row stride 4352 gives 32 bytes of
     * padding, a source bitmap 1088 pixels wide and a crop 1080 pixels wide.
     */
    public Bitmap cutoutFrame() {
        Image image = mImageReader.acquireLatestImage();
        if (image != null) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            final int pixelStride = planes[0].getPixelStride();
            final int rowStride = planes[0].getRowStride();
            final int rowPadding = rowStride - pixelStride * imageWidth;

            Bitmap sourceBitmap =
                    Bitmap.createBitmap(
                            imageWidth + rowPadding / pixelStride,
                            imageHeight,
                            Bitmap.Config.ARGB_8888);
            sourceBitmap.copyPixelsFromBuffer(buffer);
            // Closing the image returns it to the reader, which holds at most two; once both are
            // held without being closed, later acquires fail.
            image.close();

            return Bitmap.createBitmap(sourceBitmap, 0, 0, imageWidth, imageHeight);
        }
        return null;
    }

    /**
     * Retries cutoutFrame at once through recursion, with at most 10 retries in total across calls
     * until resetBitmapCount runs. With the counter already at 10, a missing frame returns null
     * immediately.
     */
    public Bitmap getBitmap() {
        Bitmap bmp = cutoutFrame();
        if (bmp == null && bitmapCount < 10) {
            bitmapCount++;
            bmp = getBitmap();
        }
        return bmp;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Sizes the reader from the current width and height. Because it is created only once, sizes
     * passed to later setVideoParams calls do not reach it.
     */
    @SuppressLint("WrongConstant")
    public void initImageReader() {
        if (mImageReader == null) {
            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void resetBitmapCount() {
        bitmapCount = 0;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public ScreenRecordHelper setVideoParams(String videoPath, int width, int height, int dpi,
            boolean recordAudio) {
        this.mVideoPath = videoPath;
        this.mWidth = width;
        this.mHeight = height;
        this.mDpi = dpi;
        this.recordAudio = recordAudio;
        return this;
    }

    /**
     * Setup runs on a pool thread, so this method returns before recording begins; the listener
     * learns the outcome through message 1 then 2, or through 4.
     */
    public void startRecord() {

        StThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Without a projection, or while a recording is running, message 4 is posted and
                // nothing is set up.
                if (mediaProjection == null || isRecording) {
                    recordScreenHandler.sendEmptyMessage(4);
                    return;
                }
                // The reader must exist before its display is created, and the recorder must be
                // prepared before its surface feeds a display. The flag is set only after start
                // has returned.
                initImageReader();
                if (!initRecorder()) {
                    return;
                }
                initVirtualDisplay();
                initImageVirtualDisplay();
                mediaRecorder.start();
                isRecording = true;
                recordScreenHandler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * Clearing the flag first makes a second call post a failure instead of stopping twice.
     */
    public void stopRecord() {
        if (isRecording) {
            isRecording = false;
        } else {
            recordScreenHandler.sendEmptyMessage(4);
            return;
        }
        // stop() throws when no valid data was recorded. That posts a failure instead of success;
        // the recorder, the displays and the projection are released either way.
        int result = 3;
        try {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            mediaRecorder.stop();
        } catch (Exception e) {
            result = 4;
        }
        // reset returns the recorder to its idle state, so the next startRecord can configure it
        // again. The projection is stopped here, and the helper keeps the stopped instance until
        // setMediaProjection replaces it.
        mediaRecorder.reset();
        virtualDisplay.release();
        imageVirtualDisplay.release();
        mediaProjection.stop();
        recordScreenHandler.sendEmptyMessage(result);
    }

    /**
     * Static handler that holds the context weakly and the helper strongly, bound to the looper of
     * the thread that called config.
     */
    protected static class RecordScreenHandler extends Handler {

        private WeakReference<Context> reference;
        private ScreenRecordHelper mScreenRecordHelper;

        RecordScreenHandler(Context context, ScreenRecordHelper helper) {
            this.reference = new WeakReference<>(context);
            this.mScreenRecordHelper = helper;
        }

        // 1: ready, 2: start, 3: success, 4: fail
        @Override
        public void handleMessage(Message msg) {
            // If the context has been cleared, messages are dropped and the listener hears
            // nothing.
            Context context = reference.get();
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    mScreenRecordHelper.recordReady();
                    break;
                }
                case 2: {
                    mScreenRecordHelper.recordStart();
                    break;
                }
                case 3: {
                    mScreenRecordHelper.recordSuccess();
                    break;
                }
                case 4: {
                    // Every failure reaches the listener with an empty message, whatever its
                    // cause.
                    mScreenRecordHelper.recordFail();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
