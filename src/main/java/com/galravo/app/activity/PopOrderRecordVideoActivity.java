/*
 * Records one video for the PopOrder passed in the intent, full screen, through a CameraView
 * wrapped by StCameraViewManager. A record press checks that the stored orientation is 0 and then
 * runs a 3-second countdown. It then creates video.mp4 in the order's directory, starts recording
 * and runs a timer capped at MAX_RECORD_TIME. Stopping, by button or when the cap is reached,
 * writes the order's text file with the duration and marked completed. The onVideoTaken callback
 * then opens PopOrderFinishActivity and closes this screen.
 */
package com.galravo.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.galravo.base.activity.StBaseActivity;
import com.galravo.base.business.helper.StCountdownHelper;
import com.galravo.base.business.helper.StTimerHelper;
import com.galravo.base.business.listener.IStCountdownListener;
import com.galravo.base.business.listener.IStTimerListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StToastUtil;
import com.galravo.common.util.StCameraViewManager;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.sdk.util.PopOrderFileManager;
import com.galravo.zxbc.R;

import java.io.File;
import java.util.Locale;

public class PopOrderRecordVideoActivity extends BaseActivity {

    /**
     * Seconds. The timer display does not roll minutes into hours: 7200 / 60 = 120 and 7200 % 60 =
     * 0, which shows as "120:00".
     */
    private static final int MAX_RECORD_TIME = 7200; // 7200s = 2h
    /**
     * Bound to mCameraView in initCameraViewManager. Its onResume, onPause and onDestroy follow
     * the activity lifecycle.
     */
    private final StCameraViewManager mCameraViewManager = new StCameraViewManager();
    private CameraView mCameraView;
    private StTimerHelper mTimerHelper;
    private StCountdownHelper mCountdownHelper;
    /**
     * Seconds recorded so far, set by the timer callbacks. stopRecordVideo saves it as the order's
     * duration, and recordCompletion formats it for the finish screen.
     */
    private int curVideoRecordingTime;
    private ImageView ivTitleLeft;
    private PopOrder popOrder;
    private TextView tvTimer;
    private TextView tvRecord;
    private TextView tvCountdown;
    private TextView tvWarnInfo;
    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        private void readyToRecordVideo() {
            // The orientation comes from onOrientationChanged. Only 0 allows a start; any other
            // value just shows a toast.
            if (mCameraViewManager.getCameraOrientation() != 0) {
                StToastUtil.showShort(PopOrderRecordVideoActivity.this, "请保持屏幕水平方向来录制视频");
            } else {
                // Resets the controls to their ready state, hides the warning, then starts the
                // countdown that ends in recording.
                reset2PrepareState();
                tvWarnInfo.setVisibility(View.GONE);
                start3sCountdown();
            }
        }

        @Override
        public void onNonDoubleClick(View v) {

            // One listener serves three views, dispatched by view id. The title-bar id comes from
            // a different R class than the other two.
            switch (v.getId()) {
                case com.galreza.cv.R.id.iv_title_left:

                    // Leaving during recording asks for confirmation first. Otherwise the screen
                    // just closes.
                    if (mCameraView.isTakingVideo()) {
                        showDialogWhenGestureDownOrExit();
                    } else {
                        finish();
                    }

                    break;

                case R.id.tv_record:

                    // Toggles on the camera's own recording state. During the countdown the button
                    // is hidden, so recording cannot be started twice from it.
                    if (mCameraView.isTakingVideo()) {
                        // 停止录制视频
                        stopRecordVideo();
                    } else {
                        // 开始录制视频前的准备
                        readyToRecordVideo();
                    }

                    break;

                case R.id.iv_switchCamera:
                    mCameraView.toggleFacing();
                    break;
            }
        }
    };

    private void checkEffectivePermission() {

        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
        };

        // Denial closes the screen. Granting resumes the camera, so the preview starts only after
        // both permissions are held, checked again on each resume.
        checkPermissions(permissions, new StBaseActivity.IPermissionRequestListener() {
            @Override
            public void onPermissionsDenied(String[] permissions) {
                StToastUtil.showShort(PopOrderRecordVideoActivity.this, "请前往打开相机和麦克风权限");
                finish();
            }

            @Override
            public void onPermissionsGranted() {
                mCameraViewManager.onResume();
            }
        });
    }

    private void initData() {
        // Reads the order stored by startActivity under the same key. Later code calls getRecordId
        // on it without a null check.
        popOrder = (PopOrder) getIntent().getSerializableExtra("popOrder");
    }

    /**
     * 初始化相机视图管理器
     */
    private void initCameraViewManager() {
        mCameraViewManager.initVideoMode(mCameraView, new CameraListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);
                // Stored so readyToRecordVideo can refuse to start unless this value is 0.
                mCameraViewManager.setCameraOrientation(orientation);
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                // Called when a picture is taken.
            }

            @Override
            public void onVideoTaken(@NonNull VideoResult result) {
                // Fires after stopRecording and leads to the finish screen.
                recordCompletion();
            }
        });
    }

    /**
     * 录制完成
     */
    private void recordCompletion() {
        // Skips navigation if the activity is already finishing, for example after the exit
        // confirmation.
        if (!isFinishing()) {
            mCameraView.setVisibility(View.GONE);
            tvRecord.setVisibility(View.GONE);
            tvRecord.setText("开始录制");
            closeLoadingDialog();
            // Example: 125 seconds gives 125 / 60 = 2 and 125 % 60 = 5, shown as "02:05".
            PopOrderFinishActivity.startActivity(this,
                    String.format(Locale.getDefault(), "%02d:%02d", curVideoRecordingTime / 60, curVideoRecordingTime % 60));
            finish();
        }
    }

    /**
     * 重置为准备录制状态
     */
    private void reset2PrepareState() {
        tvTimer.setVisibility(View.GONE);
        mCameraView.setVisibility(View.VISIBLE);
        tvRecord.setVisibility(View.VISIBLE);
        tvRecord.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                getDrawable(R.drawable.ic_record_video_start),
                null,
                null
        );
        tvRecord.setText("开始录制");
        tvWarnInfo.setVisibility(View.VISIBLE);
        tvCountdown.setVisibility(View.GONE);
    }

    private void showDialogWhenGestureDownOrExit() {
        String title = getString(com.galreza.cv.R.string.tip);
        String content = "您确定要终止视频录制吗？";
        String leftBtn = getString(com.galreza.cv.R.string.cancel);
        String rightBtn = getString(com.galreza.cv.R.string.confirm);

        showConfirmDialog(title, content, leftBtn, rightBtn, null, new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                // finish() does not return early, so the deletion still runs and discards the
                // partial recording for this recordId.
                finish();

                // 直接删除整个 PopOrder 视频文件目录
                PopOrderFileManager.getInstance()
                        .deletePopOrderDir(mContext, String.valueOf(popOrder.getRecordId()));
            }
        });
    }

    /**
     * 3s倒计时
     */
    private void start3sCountdown() {
        // Countdown from 3. onStart hides the record button, onProgress shows the seconds left,
        // and onCompletion shows an empty timer and starts recording. Each callback checks
        // isFinishing, so nothing updates once the screen is closing.
        mCountdownHelper = StCountdownHelper.config(this)
                .setMaxTime(3)
                .addListener(new IStCountdownListener() {
                    @Override
                    public void onCompletion() {
                        if (!isFinishing()) {
                            tvCountdown.setVisibility(View.GONE);
                            tvTimer.setText("");
                            tvTimer.setVisibility(View.VISIBLE);
                            startRecordVideo(); // 开始录制视频
                        }
                    }

                    @Override
                    public void onProgress(long remainingTime) {
                        if (!isFinishing()) {
                            tvCountdown.setText(String.format(Locale.getDefault(), "%s", remainingTime));
                        }
                    }

                    @Override
                    public void onStart() {
                        if (!isFinishing()) {
                            tvRecord.setVisibility(View.GONE);
                            tvCountdown.setVisibility(View.VISIBLE);
                        }
                    }
                });

        mCountdownHelper.start();
    }

    public static void startActivity(Context context, PopOrder popOrder) {
        context.startActivity(new Intent(context, PopOrderRecordVideoActivity.class)
                .putExtra("popOrder", popOrder)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );
    }

    private void startRecordVideo() {
        // Ignored while already recording. If the file cannot be created, a retry dialog calls
        // this method again.
        if (!mCameraView.isTakingVideo()) {
            File videoFile = PopOrderFileManager.getInstance()
                    .addFileInPopOrderDir(mContext, String.valueOf(popOrder.getRecordId()), "video.mp4");
            if (videoFile != null) {
                mCameraViewManager.startRecording(videoFile);
                // 开始计时
                startTimer();
                tvRecord.setVisibility(View.VISIBLE);
                tvRecord.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        getDrawable(R.drawable.ic_record_video_stop),
                        null,
                        null
                );
                tvRecord.setText("结束录制");
            } else {
                showRetryDialog("视频文件创建失败", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        startRecordVideo();
                    }
                });
            }
        }
    }

    private void startTimer() {
        // Cancels any running timer first so only one timer updates the duration.
        stopTimer();
        mTimerHelper = StTimerHelper.config(this)
                .setMaxTime(MAX_RECORD_TIME)
                .addListener(new IStTimerListener() {
                    private void updateDuration(int duration) {
                        curVideoRecordingTime = duration;
                        tvTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", duration / 60, duration % 60));
                    }

                    @Override
                    public void onCompletion() {
                        // When the cap is reached, the duration is pinned to exactly
                        // MAX_RECORD_TIME before stopping.
                        updateDuration(MAX_RECORD_TIME);
                        // 停止录制视频
                        stopRecordVideo();
                    }

                    @Override
                    public void onProgress(int duration) {
                        updateDuration(duration);
                    }

                    @Override
                    public void onStart() {
                    }
                });
        mTimerHelper.start();
    }

    private void stopCountdown() {
        if (mCountdownHelper != null) {
            mCountdownHelper.cancel();
        }
    }

    private void stopRecordVideo() {
        // Shown before stopping. When recording was active it stays up until recordCompletion
        // closes it after onVideoTaken; otherwise it closes at once.
        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
        // 停止录制
        if (mCameraView.isTakingVideo()) {
            mCameraViewManager.stopRecording();
            // 更新视频文件及目录状态
            PopOrderFileManager.getInstance()
                    .write2PopVideoTxtFile(mContext,
                            String.valueOf(popOrder.getRecordId()),
                            popOrder.setDuration(curVideoRecordingTime).setVideoCompleted(true));
        } else {
            closeLoadingDialog();
        }

        // 停止计时
        stopTimer();
        // 停止倒计时
        stopCountdown();
    }

    private void stopTimer() {
        // Cancels only a running timer, then drops the reference so the next startTimer builds a
        // new one.
        if (mTimerHelper != null && mTimerHelper.isRunning()) {
            mTimerHelper.cancel();
            mTimerHelper = null;
        }
    }

    @Override
    protected void bindListeners() {
        ivTitleLeft.setOnClickListener(mOnNonDoubleClickListener);
        tvRecord.setOnClickListener(mOnNonDoubleClickListener);
        findViewById(R.id.iv_switchCamera).setOnClickListener(mOnNonDoubleClickListener);
    }

    @Override
    protected void initViews() {
        ivTitleLeft = findViewById(com.galreza.cv.R.id.iv_title_left);
        tvTimer = findViewById(R.id.tv_timer);
        tvRecord = findViewById(R.id.tv_record);
        mCameraView = findViewById(R.id.cameraView);
        tvCountdown = findViewById(R.id.tv_countdown);
        tvWarnInfo = findViewById(R.id.tv_warnInfo);
    }

    /**
     * 设置全屏显示
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content view is set, so the window flags
        // are applied ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        initData();
        // reset2PrepareState uses the view fields, so it runs after super.onCreate. initData runs
        // first so popOrder is set before any recording can start.
        reset2PrepareState();
        initCameraViewManager();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pop_order_record_video;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraViewManager.onDestroy();
        stopTimer();
        stopCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so permissions revoked while away are caught on return.
        checkEffectivePermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing the camera and cancelling the timer and countdown stops their callbacks from
        // updating the screen while it is hidden.
        mCameraViewManager.onPause();
        stopTimer();
        stopCountdown();
    }
}
