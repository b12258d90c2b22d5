/*
 * Drives screen recording through a MediaEncoderEngine and relays its progress to a single
 * IRemoteScreenRecordListener. Encoder callbacks and local failures become handler messages 1 to
 * 4, so listener methods run on the handler's thread rather than the encoder's. The engine is
 * created only by setMediaProjection, which hands it the shared MediaEncoderInfo that
 * setVideoParams fills; screenShot, and the start and stop paths that reach the engine,
 * dereference it. The isRecording flag is set and cleared only inside the encoder callbacks.
 */
package com.galravo.sdk.business.screen;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;

import com.galravo.sdk.business.listener.IRemoteScreenRecordListener;
import com.galravo.sdk.business.screen.codec.IEncoderListener;
import com.galravo.sdk.business.screen.codec.MediaEncoderEngine;
import com.galravo.sdk.business.screen.codec.MediaEncoderInfo;

import java.io.File;
import java.lang.ref.WeakReference;

public class ScreenRecord2Helper {

    private MediaEncoderEngine mediaEncoderEngine;
    private MediaEncoderInfo mMediaEncoderInfo;
    private RecordScreenHandler recordScreenHandler;
    private boolean isRecording = false;
    private IRemoteScreenRecordListener mRemoteScreenRecordListener;

    /**
     * The handler binds to the looper of the thread that calls config, so listener callbacks
     * arrive on that thread, and a thread without a looper makes the Handler constructor throw.
     */
    private ScreenRecord2Helper(Context context) {
        recordScreenHandler = new RecordScreenHandler(context, this);
        mMediaEncoderInfo = new MediaEncoderInfo();
    }

    public static ScreenRecord2Helper config(Context context) {
        return new ScreenRecord2Helper(context);
    }

    /**
     * Each call replaces the engine field with a fresh engine tied to the same MediaEncoderInfo.
     */
    private void initMediaEncoderEngine() {
        mediaEncoderEngine = new MediaEncoderEngine(new IEncoderListener() {
            @Override
            public void onEncoderEnd(int code, String msg) {
                // The flag is cleared before the message is posted, so when the listener reacts to
                // success or failure the helper already reports that it is idle. A failure carries
                // the engine's text as the message object.
                isRecording = false;
                if (code == 0) {
                    recordScreenHandler.sendEmptyMessage(3);
                } else {
                    recordScreenHandler
                            .obtainMessage(4, msg)
                            .sendToTarget();
                }
            }

            @Override
            public void onEncoderReady() {
                recordScreenHandler.sendEmptyMessage(1);
            }

            @Override
            public void onEncoderStart() {
                isRecording = true;
                recordScreenHandler.sendEmptyMessage(2);
            }
        });
        mediaEncoderEngine.setMediaEncoder(mMediaEncoderInfo);
    }

    private void recordFail(String msg) {
        if (mRemoteScreenRecordListener != null) {
            mRemoteScreenRecordListener.onRecordScreenFail(msg);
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
            // The file is built from the path held in MediaEncoderInfo when the success message is
            // handled, which is the path given to setVideoParams.
            mRemoteScreenRecordListener.onRecordScreenSuccess(new File(mMediaEncoderInfo.getVideoPath()));
        }
    }

    /**
     * Only one listener is held: a second call replaces the first, and passing null silences every
     * callback.
     */
    public ScreenRecord2Helper addListener(IRemoteScreenRecordListener l) {
        this.mRemoteScreenRecordListener = l;
        return this;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void screenShot(String outPath) {
        mediaEncoderEngine.screenShot(outPath);
    }

    /**
     * The projection is stored in the shared info object before the engine is built from it.
     */
    public void setMediaProjection(MediaProjection mediaProjection) {
        mMediaEncoderInfo.setMediaProjection(mediaProjection);
        initMediaEncoderEngine();
    }

    public ScreenRecord2Helper setVideoParams(String videoPath, int width, int height,
            int dpi,
            boolean recordAudio) {
        mMediaEncoderInfo
                .setWidth(width)
                .setHeight(height)
                .setDpi(dpi)
                .setVideoPath(videoPath)
                .setRecordAudio(recordAudio);
        return this;
    }

    public void startRecord() {
        // Without a projection, or while a recording is running, a failure with an empty message
        // is posted instead. Otherwise the ready and start notifications come later from the
        // encoder callbacks.
        if (mMediaEncoderInfo.getMediaProjection() == null || isRecording) {
            recordScreenHandler.obtainMessage(4, "")
                    .sendToTarget();
            return;
        }
        mediaEncoderEngine.start();
    }

    public void stopRecord() {
        // Stopping while idle posts a failure with an empty message; otherwise success or failure
        // arrives through onEncoderEnd.
        if (!isRecording) {
            recordScreenHandler.obtainMessage(4, "")
                    .sendToTarget();
            return;
        }
        mediaEncoderEngine.stop();
    }

    /**
     * Static, so the handler holds no implicit outer reference. It keeps the helper strongly and
     * the context only weakly.
     */
    protected static class RecordScreenHandler extends Handler {

        private WeakReference<Context> reference;
        private ScreenRecord2Helper mScreenRecord2Helper;

        RecordScreenHandler(Context context, ScreenRecord2Helper helper) {
            this.reference = new WeakReference<>(context);
            this.mScreenRecord2Helper = helper;
        }

        // 1: ready, 2: start, 3: success, 4: fail
        @Override
        public void handleMessage(Message msg) {
            // Once the weakly held context is cleared, queued messages are dropped and no listener
            // callback runs.
            Context context = reference.get();
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    mScreenRecord2Helper.recordReady();
                    break;
                }
                case 2: {
                    mScreenRecord2Helper.recordStart();
                    break;
                }
                case 3: {
                    mScreenRecord2Helper.recordSuccess();
                    break;
                }
                case 4: {
                    // Failures posted by startRecord and stopRecord carry an empty string; encoder
                    // failures carry the engine's message.
                    mScreenRecord2Helper.recordFail((String) msg.obj);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
