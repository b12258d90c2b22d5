package com.galravo.sdk.screen.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import com.galravo.base.business.entity.STConstants;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.listener.IRemoteScreenRecordListener;
import com.galravo.sdk.business.screen.ScreenRecordHelper;
import com.galravo.zxbc.R;

import java.io.File;

/**
 * Records the screen with MediaRecorder (ScreenRecordHelper) for as long as it is bound: binding
 * with the intent of newScreenRecordService starts the recording into the given file, unbinding
 * stops it. The binder is an IService for screenshots taken meanwhile. If the recording cannot
 * start, "record.screen.error" is broadcast with the reason as "errorMsg".
 */
public class ScreenRecordService extends Service {
    private static final String EXTRA_RESULT_CODE = "resultCode";
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_VIDEO_PATH = "videoPath";
    private static final String EXTRA_RECORD_AUDIO = "recordAudio";
    private static final String CHANNEL_ID = "screen_record";
    private static final int NOTIFICATION_ID = 1001;

    private ScreenRecordHelper mScreenRecordHelper;
    private boolean mRecordStarted;
    private boolean mUnbound;

    public interface IService {
        void doScreenshot(String path);
    }

    /**
     * @param resultCode the result of the screen capture consent
     * @param data       the data of the screen capture consent
     */
    public static Intent newScreenRecordService(Context context, int resultCode, Intent data,
            String videoPath, boolean recordAudio) {
        return new Intent(context, ScreenRecordService.class)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_VIDEO_PATH, videoPath)
                .putExtra(EXTRA_RECORD_AUDIO, recordAudio);
    }

    @Override
    public IBinder onBind(Intent intent) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScreenRecordHelper = ScreenRecordHelper.config(this)
                .setVideoParams(intent.getStringExtra(EXTRA_VIDEO_PATH), metrics.widthPixels,
                        metrics.heightPixels, metrics.densityDpi,
                        intent.getBooleanExtra(EXTRA_RECORD_AUDIO, false))
                .addListener(new IRemoteScreenRecordListener() {
                    @Override
                    public void onRecordScreenReady() {
                    }

                    @Override
                    public void onRecordScreenStart() {
                        mRecordStarted = true;
                        // Unbound while the recording was still being set up.
                        if (mUnbound) {
                            mScreenRecordHelper.stopRecord();
                        }
                    }

                    @Override
                    public void onRecordScreenSuccess(File videoFile) {
                    }

                    @Override
                    public void onRecordScreenFail(String msg) {
                        // Only a recording that never started is reported, while bound; the
                        // binder's owner ends a started one itself by unbinding.
                        if (!mRecordStarted && !mUnbound) {
                            broadcastError(ScreenRecordService.this, msg);
                        }
                    }
                });
        mScreenRecordHelper.setMediaProjection(getMediaProjection(this,
                intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra(EXTRA_DATA),
                () -> {
                    if (mScreenRecordHelper.isRecording()) {
                        mScreenRecordHelper.stopRecord();
                    }
                }));
        mScreenRecordHelper.startRecord();
        return new ScreenRecordBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mUnbound = true;
        mScreenRecordHelper.stopRecord();
        stopForeground(true);
        return false;
    }

    /**
     * The projection needs a foreground service of the media projection type from Android 10 on.
     * null when the user did not consent. onStop runs when the system ends the projection, e.g.
     * when the user stops the capture.
     */
    static MediaProjection getMediaProjection(Service service, int resultCode, Intent data,
            Runnable onStop) {
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "录屏",
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle("正在录屏");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(NOTIFICATION_ID, builder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            service.startForeground(NOTIFICATION_ID, builder.build());
        }
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) service.getSystemService(MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = data == null ? null : projectionManager.getMediaProjection(resultCode, data);
        if (projection != null) {
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    onStop.run();
                }
            }, new Handler(Looper.getMainLooper()));
        }
        return projection;
    }

    static void broadcastError(Context context, String msg) {
        context.sendBroadcast(new Intent(STConstants.ACTION_SCREEN_SERVICE_INITIALIZATION_FAILED)
                .setPackage(context.getPackageName())
                .putExtra("errorMsg", msg));
    }

    private class ScreenRecordBinder extends Binder implements IService {
        /**
         * Saves the current screen as an image file, off the calling thread. Nothing is saved
         * while the recording is not running.
         */
        @Override
        public void doScreenshot(String path) {
            final ScreenRecordHelper helper = mScreenRecordHelper;
            StThreadPoolUtil.getInstance().execute(() -> {
                if (!helper.isRecording()) {
                    return;
                }
                helper.resetBitmapCount();
                Bitmap bitmap = helper.getBitmap();
                StFileUtil.getInstance().saveBitmap2File(bitmap, path);
            });
        }
    }
}
