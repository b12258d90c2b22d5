/*
 * Records an order session by capturing the whole screen while the user reads a required PDF
 * document. Starting a recording first asks the system for screen-capture consent. The granted
 * result code and intent are stored and handed to ScreenRecordService, which is bound here; its
 * binder is later used to take screenshots. While the PDF reader is open, the camera preview
 * shrinks to a small tile. The reader's close button appears only after the user has scrolled to
 * the end and a five-unit timer has completed. Pausing the screen outside the consent flow stops
 * recording and finishes the activity.
 */
package com.galravo.app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.galravo.base.business.helper.StTimerHelper;
import com.galravo.base.business.listener.IStTimerListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StDateUtil;
import com.galravo.base.util.StScreenUtil;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.screen.service.ScreenRecordService;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;

import java.io.File;

public class AiOrderRecordScreenActivity extends BaseAiOrderRecordActivity {

    /**
     * Request code shared by askScreenRecordPermission and onActivityResult to recognise the
     * consent result.
     */
    private static final int REQUEST_CODE_RECORD = 1;
    private ScreenRecordService.IService mIService;
    private boolean mIsServiceBinded;
    private MyServiceConnection myServiceConnection;
    /**
     * The consent screen pauses this activity, and while this flag is true onPause skips stopping
     * and finishing; it is cleared only when consent is granted.
     */
    private boolean isAskingScreenRecordPermission;
    /**
     * Consent result kept for startRecordScreen; a null data intent makes startRecordScreen refuse
     * to bind the service.
     */
    private int resultCode;
    private Intent data;

    private boolean isVideoRecording;
    private ImageView ivShowPdfFile;
    private boolean isPdfShowing;
    private ConstraintLayout clPdfReader;
    private PDFView pdfReader;
    /**
     * Together with is5sTimeout this gates the close button; both are reset only when the reader
     * is opened automatically (setFileShowPassedStatus(true)).
     */
    private boolean isScrollToBottom = false;
    private boolean is5sTimeout = false;
    private StTimerHelper mDelayTimerHelper;
    private ImageView ivClosePdfViewPager;
    private ConstraintLayout clViewGroup;
    /**
     * Zero-length array used purely as a monitor so the check-then-add in onSignImageReady cannot
     * run twice concurrently for one phase.
     */
    private final byte[] lock = new byte[0];
    private File pdfFile;
    private TextView tvAddressAndTime;

    /**
     * The flag is set right after launching the system consent screen, before this activity's
     * onPause can see it cleared.
     */
    private void askScreenRecordPermission() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = manager.createScreenCaptureIntent();
        startActivityForResult(intent, REQUEST_CODE_RECORD);
        isAskingScreenRecordPermission = true;
    }

    @Override
    protected void updateStepProgress() {
        ivShowPdfFile.setVisibility(View.GONE);
    }

    @Override
    protected void updateStepStatusView() {
        hidePdfReader();
    }

    @Override
    protected boolean isRecording() {
        return isVideoRecording;
    }

    /**
     * Returns early once finishing, so repeated calls open the finish screen at most once.
     */
    @Override
    protected void releaseRecordingResources() {
        if (isFinishing()) {
            return;
        }
        audioPlayer.stop();
        closeLoadingDialog();
        AiOrderFinishActivity.startActivity(this, video, false);
        finish();
    }

    /**
     * With pinToBottom true the preview is forced to the bottom edge. With false it toggles:
     * bottom-anchored becomes top-anchored and vice versa, and any other anchor combination is
     * left unchanged.
     */
    private void changeSmallScreenPosition(boolean pinToBottom) {
        ConstraintLayout.LayoutParams pip_params = (ConstraintLayout.LayoutParams) cameraView.getLayoutParams();
        if (pinToBottom) {
            pip_params.bottomToBottom = ConstraintSet.PARENT_ID;
            pip_params.topToTop = ConstraintSet.UNSET;
        } else {
            if (pip_params.bottomToBottom == ConstraintSet.PARENT_ID && pip_params.topToTop == ConstraintSet.UNSET) {
                pip_params.topToTop = ConstraintSet.PARENT_ID;
                pip_params.bottomToBottom = ConstraintSet.UNSET;
            } else if (pip_params.topToTop == ConstraintSet.PARENT_ID && pip_params.bottomToBottom == ConstraintSet.UNSET) {
                pip_params.bottomToBottom = ConstraintSet.PARENT_ID;
                pip_params.topToTop = ConstraintSet.UNSET;
            }
        }
        cameraView.setLayoutParams(pip_params);
    }

    /**
     * Each finger release on the preview swaps it between top and bottom, but only while the PDF
     * is shown. Returning true consumes every touch event.
     */
    private boolean onCameraViewTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            if (isPdfShowing) {
                changeSmallScreenPosition(false);
            }
        }
        return true;
    }

    private void onPdfPageScroll(int page, float positionOffset) {
        CLog.e("page = " + page + ",positionOffset = " + positionOffset);
        //判断是否拉到最底部
        if (positionOffset == 1.0f && !isScrollToBottom) {
            isScrollToBottom = true;
        }

        //是否拉动了5s  并且   已经拉到最底部
        if (is5sTimeout && isScrollToBottom) {
            ivClosePdfViewPager.setVisibility(View.VISIBLE);
        }

        //判断是否滑过了第一页
        if (page == 0 && positionOffset > 0) {
            onSignImageReady();
        }
    }

    /**
     * Takes at most one screen screenshot per little phase, keyed by the "fileShowScreenShotPhoto"
     * entry in the phase's image name array. The name is added only after a file was created, so a
     * failed file creation lets a later scroll try again.
     */
    @Override
    protected void onSignImageReady() {
        synchronized (lock) {
            if (!currentLittlePhase.getLittlePhaseImageNameArray().contains("fileShowScreenShotPhoto")) {
                final String photoName = fileNameCache.putFileShowScreenShotPhotoNameInList(stepIndex);
                File file = AiOrderFileManager.getInstance().addPicFileInAiPicDir(mContext, String.valueOf(orderRecordId), videoIndex, photoName);
                String filePath = (file != null) ? file.getAbsolutePath() : null;
                if (file != null) {
                    screenShot(filePath);
                    //组织关键数据更新
                    setAiOrFaceDistinguishPassed();
                    //组织小阶段图片字段
                    currentLittlePhase.addLittlePhaseImageNameToArray(photoName);
                }
            }
        }
    }

    /**
     * The show-PDF button appears only when the cached PDF list holds the current phase's file.
     */
    @Override
    protected void onFileShowReady() {
        if (containsFileNamed(currentLittlePhase.getPdfFileName())) {
            ivShowPdfFile.setVisibility(View.VISIBLE);
        }
    }

    private void hidePdfReader() {
        isPdfShowing = false;
        clPdfReader.setVisibility(View.GONE);
        setCameraViewFullScreen(true);
        clViewGroup.setVisibility(View.VISIBLE);
    }

    /**
     * isShow true is the automatic first display: it resets both close-button gates, restarts the
     * timer and hides the close button. isShow false is a manual reopen from the button, which
     * shows the close button at once. If no cached file matches the phase's name, nothing is
     * displayed.
     */
    @Override
    protected void setFileShowPassedStatus(boolean isShow) {
        //重置信息
        if (isShow) {
            isScrollToBottom = false;
            is5sTimeout = false;
            stop5sDelayTimer();
        }
        //循环拿取pdf文件
        pdfFile = null;
        for (File f : cachedFiles) {
            if (f.getName().equals(currentLittlePhase.getPdfFileName())) {
                pdfFile = f;
                break;
            }
        }
        //显示pdf阅读器
        if (pdfFile != null) {
            ivClosePdfViewPager.setVisibility(isShow ? View.GONE : View.VISIBLE);
            if (isShow) {
                start5sDelayTimer();
            }
            showPdfReader();
        }
    }

    /**
     * Refreshes the overlay with the current time, prefixed by the cached address when the order
     * needs location. A missing address yields an empty string and a leading space.
     */
    @Override
    protected void onRecordTimeUpdated() {
        tvAddressAndTime.setVisibility(View.VISIBLE);
        String address = "";
        if (order.isNeed2Locate()) {
            address = StSharedPreferenceUtil.getInstance(this).getString("address", "");
            tvAddressAndTime.setText(String.format("%s %s", address, StDateUtil.getCurrentTime()));
        } else {
            tvAddressAndTime.setText(StDateUtil.getCurrentTime());
        }
    }

    /**
     * Shrunk size is a third of the screen height at 16:9, in integer maths; for example, height
     * 1920 gives 640 high and (640*16)/9 = 1137 wide.
     */
    private void setCameraViewFullScreen(boolean isFullScreen) {
        ViewGroup.LayoutParams params = cameraView.getLayoutParams();
        int screenHeight = StScreenUtil.getScreenHeight(this);
        params.height = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : screenHeight / 3;
        params.width = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ((screenHeight / 3) * 16) / 9;
        cameraView.setLayoutParams(params);
    }

    /**
     * Skipped silently until the service connection has delivered its binder.
     */
    private void screenShot(String filePath) {
        if (mIService != null) {
            mIService.doScreenshot(filePath);
        }
    }

    private void initPdfFileList() {
        cachedFiles = AiOrderFileManager.getInstance().queryFileListInPdfOrderDir(mContext, String.valueOf(orderRecordId));
    }

    /**
     * The main view group is made invisible rather than gone, and the preview is shrunk and pinned
     * to the bottom before the document loads. Double-tap zoom is off and pages fit the view
     * width.
     */
    private void showPdfReader() {
        isPdfShowing = true;
        clPdfReader.setVisibility(View.VISIBLE);
        clViewGroup.setVisibility(View.INVISIBLE);
        setCameraViewFullScreen(false);
        changeSmallScreenPosition(true);
        pdfReader.fromFile(pdfFile)
                .enableDoubletap(false)
                .onPageChange((page, pageCount) -> CLog.e("page = " + page + ",pageCount = " + pageCount))
                .onPageScroll((page, positionOffset) -> onPdfPageScroll(page, positionOffset))
                .onDraw((canvas, pageWidth, pageHeight, displayedPage) -> {

                })
                .onLoad(nbPages -> {

                })
                .onDrawAll((canvas, pageWidth, pageHeight, displayedPage) -> {

                })
                .onError(t -> onPdfLoadError(t))
                .pageFitPolicy(FitPolicy.WIDTH)
                .load();
    }

    /**
     * Showing the close button on a load error keeps the user from being stuck behind a reader
     * that cannot be dismissed.
     */
    private void onPdfLoadError(Throwable t) {
        ivClosePdfViewPager.setVisibility(View.VISIBLE);
        StToastUtil.showShort(this, "pdf文件加载出错了");
        CLog.e("pdf文件加载出错了");
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-activity context. The TTS speed travels
     * under the key "rate".
     */
    public static void startActivity(Context context, Order order, int ttsSpeed) {
        context.startActivity(new Intent(context, AiOrderRecordScreenActivity.class)
                .putExtra("order", order)
                .putExtra("rate", ttsSpeed)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        ivShowPdfFile.setOnClickListener(mOnNonDoubleClickListener);
        ivClosePdfViewPager.setOnClickListener(mOnNonDoubleClickListener);
        cameraView.setOnTouchListener((v, event) -> onCameraViewTouch(v, event));
    }

    @Override
    protected void initViews() {
        super.initViews();
        ivShowPdfFile = findViewById(R.id.iv_showPdfFile);
        clPdfReader = findViewById(R.id.cl_pdfReader);
        pdfReader = findViewById(R.id.pdfReader);
        ivClosePdfViewPager = findViewById(R.id.iv_closePdfViewPager);
        clViewGroup = findViewById(R.id.cl_view_group);
        tvAddressAndTime = findViewById(R.id.tv_addressAndTime);
    }

    /**
     * A denial re-launches the consent screen straight away, so the flag stays true and onPause
     * keeps ignoring the dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_RECORD:
                //录屏
                if (resultCode == RESULT_OK) {
                    isAskingScreenRecordPermission = false;
                    this.resultCode = resultCode;
                    this.data = data;
                    startRecordScreen();
                } else {
                    StToastUtil.showShort(this, "录屏权限未打开");
                    // The user canceled the screen capture and chose
                    // not to grant permission to capture the screen.
                    // 用户拒绝录屏
                    askScreenRecordPermission();
                }
                break;
            default:
                break;
        }
    }

    /**
     * videoIndex, a millisecond timestamp, names this recording's video file and the screenshots
     * taken during it. If the file cannot be created, the user is sent back to the consent screen.
     * On success the service is bound, the file name cache is cleared, and the timer and the first
     * step start, in that order.
     */
    private void startRecordScreen() {
        videoIndex = System.currentTimeMillis();
        File file = AiOrderFileManager.getInstance().addFileInAiVideoDir(mContext, String.valueOf(orderRecordId), videoIndex, "video.mp4");
        if (file == null) {
            showConfirmDialog("录屏相关文件创建失败", new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    askScreenRecordPermission();
                }
            });
            return;
        }
        String filePath = file.getAbsolutePath();
        if (data != null) {
            Intent intent = ScreenRecordService.newScreenRecordService(this, resultCode, data, filePath, false);
            // The connection is kept so stopRecordScreen can unbind the same instance;
            // mIsServiceBinded records whether binding succeeded.
            mIsServiceBinded = bindService(intent, myServiceConnection = new MyServiceConnection(), Context.BIND_AUTO_CREATE);
            fileNameCache.reset();
            startTimer();
            simulateClickButtonOfNextStep(stepIndex);
            isVideoRecording = true;
            videoBeginTime = System.currentTimeMillis();
        } else {
            showConfirmDialog("录屏启动失败,请重试", new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    askScreenRecordPermission();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPdfFileList();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_order_record_screen;
    }

    /**
     * Unbinds only if bindService reported success, so calling this twice or before recording does
     * not unbind an unregistered connection.
     */
    private void stopRecordScreen() {
        if (mIsServiceBinded) {
            unbindService(myServiceConnection);
            mIsServiceBinded = false;
        }
        isVideoRecording = false;
    }

    /**
     * Leaving the screen mid-session ends it outright, except while the system consent screen is
     * in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isAskingScreenRecordPermission) {
            stopRecordScreen();
            audioPlayer.pause();
            finish();
        }
    }

    @Override
    protected void startRecordVideo() {
        askScreenRecordPermission();
    }

    @Override
    protected void stopRecordVideo() {
        stopRecordScreen();
    }

    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            switch (v.getId()) {
                // Manual reopen path: the close button is shown immediately because isShow is
                // false.
                case R.id.iv_showPdfFile: {
                    setFileShowPassedStatus(false);
                }
                break;
                case R.id.iv_closePdfViewPager: {
                    updateStepStatusView();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * On completion it marks the timeout and shows the close button if the user has already
     * reached the bottom. The helper is kept so stop5sDelayTimer can cancel it.
     */
    private void start5sDelayTimer() {
        mDelayTimerHelper = StTimerHelper.config(this)
                .setMaxTime(5)
                .addListener(new IStTimerListener() {
                    @Override
                    public void onCompletion() {
                        is5sTimeout = true;
                        if(is5sTimeout && isScrollToBottom){
                            ivClosePdfViewPager.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onProgress(int secs) {

                    }

                    @Override
                    public void onStart() {

                    }
                });
        mDelayTimerHelper.start();
    }

    /**
     * The helper is nulled after cancelling, so repeated calls and calls before any start are
     * harmless.
     */
    private void stop5sDelayTimer() {
        if (mDelayTimerHelper != null) {
            mDelayTimerHelper.cancel();
            mDelayTimerHelper = null;
        }
    }

    /**
     * Holds the service binder in mIService for screenshots and clears it when the service
     * disconnects.
     */
    public class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIService = (ScreenRecordService.IService) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIService = null;
        }
    }
}
