package com.galravo.sdk.screen.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.galravo.base.business.entity.STConstants;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.listener.IRemoteScreenRecordListener;
import com.galravo.sdk.business.screen.ScreenRecord2Helper;

import java.io.File;

/**
 * Records the screen with MediaCodec (ScreenRecord2Helper) from the moment it is bound with the
 * intent STIntentHelper builds. The binder is an STCodecRecordCallback: stopRecording ends the
 * recording, and "record.screen.success" is broadcast once the video file is finished; any failure
 * is broadcast as "record.screen.error" with the reason as "errorMsg". Callers pass the screen
 * video's path as the main video path too and ask for no composition, so the screen video is the
 * result.
 */
public class STCodecRecordService extends Service {
    private ScreenRecord2Helper mScreenRecord2Helper;
    private boolean mUnbound;

    public interface STCodecRecordCallback {
        void doScreenshot(String path);

        void stopRecording();
    }

    @Override
    public IBinder onBind(Intent intent) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScreenRecord2Helper = ScreenRecord2Helper.config(this)
                .setVideoParams(intent.getStringExtra("screenVideoPath"), metrics.widthPixels,
                        metrics.heightPixels, metrics.densityDpi,
                        intent.getBooleanExtra("isAudioRecord", false))
                .addListener(new IRemoteScreenRecordListener() {
                    @Override
                    public void onRecordScreenReady() {
                    }

                    @Override
                    public void onRecordScreenStart() {
                        // Unbound while the recording was still being set up.
                        if (mUnbound) {
                            mScreenRecord2Helper.stopRecord();
                        }
                    }

                    @Override
                    public void onRecordScreenSuccess(File videoFile) {
                        sendBroadcast(new Intent(STConstants.ACTION_SCREEN_SERVICE_RECORD_SUCCESS)
                                .setPackage(getPackageName()));
                    }

                    @Override
                    public void onRecordScreenFail(String msg) {
                        ScreenRecordService.broadcastError(STCodecRecordService.this, msg);
                    }
                });
        mScreenRecord2Helper.setMediaProjection(ScreenRecordService.getMediaProjection(this,
                intent.getIntExtra("code", 0), intent.getParcelableExtra("data"), () -> {
                    if (mScreenRecord2Helper.isRecording()) {
                        mScreenRecord2Helper.stopRecord();
                    }
                }));
        mScreenRecord2Helper.startRecord();
        return new CodecRecordBinder();
    }

    /**
     * A recording still running when the last client leaves is ended too.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mUnbound = true;
        if (mScreenRecord2Helper.isRecording()) {
            mScreenRecord2Helper.stopRecord();
        }
        stopForeground(true);
        return false;
    }

    private class CodecRecordBinder extends Binder implements STCodecRecordCallback {
        @Override
        public void doScreenshot(String path) {
            final ScreenRecord2Helper helper = mScreenRecord2Helper;
            StThreadPoolUtil.getInstance().execute(() -> helper.screenShot(path));
        }

        @Override
        public void stopRecording() {
            mScreenRecord2Helper.stopRecord();
        }
    }
}
