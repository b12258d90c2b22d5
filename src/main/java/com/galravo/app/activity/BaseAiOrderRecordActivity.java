/*
 * Runs a guided, step-by-step recording session for one order, with speech prompts, on-device
 * image checks and speech answers driving each step. On creation it checks or downloads the model
 * and speech-recognition resource package, loads the recognizer, builds the classifier, fetches
 * the recording script (big phases holding little phases) and, when text-to-speech is on,
 * downloads and unzips the spoken clips before showing the record button. Once recording runs, a
 * one-second timer updates the duration and takes a camera snapshot that feeds the classifier
 * whenever the previous frame has been handled. Every advance, whether by button, gesture,
 * document match, spoken answer or face match, goes through simulateClickButtonOfNextStep, which
 * drops stale events by comparing their step token with stepIndex, stores timings and images,
 * moves the phase cursors and dispatches the next phase by type. Subclasses do the actual
 * recording and progress display through the abstract hooks.
 */
package com.galravo.app.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.galreza.asr.AsrHelper;
import com.galreza.asr.IAsrLoadListener;
import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.util.BitmapUtil;
import com.galravo.app.mnn.ClassifierCode;
import com.galravo.app.mnn.ClassifierResult;
import com.galravo.app.mnn.ClassifierType;
import com.galravo.app.mnn.IClassifierListener;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.app.utils.RecordViewControl;
import com.galravo.base.business.helper.StCountdownHelper;
import com.galravo.base.business.helper.StTimerHelper;
import com.galravo.base.business.listener.IStCountdownListener;
import com.galravo.base.business.listener.IStTimerListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.database.StAiResourceFileManager;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StAudioPlayer;
import com.galravo.base.util.StDeviceInfoUtil;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StMd5Util;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.common.util.StCameraViewManager;
import com.galravo.sdk.business.entity.BigPhase;
import com.galravo.sdk.business.entity.DoubleFaceDetectionResult;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.AiOrderRecordDetailQueryHelper;
import com.galravo.sdk.business.helper.EnvironmentHelper;
import com.galravo.sdk.business.helper.FacePairHelper;
import com.galravo.sdk.business.helper.RemoteGetSignHelper;
import com.galravo.sdk.business.helper.ResourceZipFileDownloadHelper;
import com.galravo.sdk.business.helper.TextToSpeechHelper;
import com.galravo.sdk.business.helper.UnZippingFileHelper;
import com.galravo.sdk.business.listener.IAiOrderRecordDetailQueryListener;
import com.galravo.sdk.business.listener.IFacePairListener;
import com.galravo.sdk.business.listener.IRemoteGetSignListener;
import com.galravo.sdk.business.listener.IResourceZipFileDownloadListener;
import com.galravo.sdk.business.listener.ITextToSpeechListener;
import com.galravo.sdk.business.listener.IUnZippingFileListener;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.sdk.util.FileNameCache;
import com.galravo.zxbc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses must implement the recording hooks (isRecording, startRecordVideo, stopRecordVideo,
 * releaseRecordingResources) and the progress and status hooks. Everything else, from resource
 * preparation to phase sequencing and classifier handling, happens in this class on the UI
 * callbacks it registers.
 */
public abstract class BaseAiOrderRecordActivity extends BaseActivity {

    /**
     * Upper bound in seconds for the recording timer; when it is reached the timer reports this
     * value once more and the recording is stopped. 7200 seconds shows as "120:00" in the timer
     * format.
     */
    private static final int MAX_RECORD_TIME = 7200;
    protected Order order;
    protected long orderRecordId;
    /**
     * Used for the intro sound and for every phase clip; it is stopped on each advance, on reset,
     * on onStop and on completion, so no clip from a finished phase keeps playing.
     */
    protected final StAudioPlayer audioPlayer = new StAudioPlayer();
    protected final StCameraViewManager cameraViewManager = new StCameraViewManager();
    protected CameraView cameraView;
    protected Video video;
    /**
     * Becomes part of every picture path and of the video metadata written when recording stops.
     */
    protected long videoIndex;
    protected LittlePhase currentLittlePhase;
    protected long videoBeginTime;
    Button btnNextStep;
    TextView tvClassifyHintAndResult;
    private MnnHelperManager mMnnHelperManager;
    private StTimerHelper mTimerHelper;
    private StCountdownHelper mCountdownHelper;
    private AsrHelper mAsrHelper;
    private BigPhase curBigPhase;
    /**
     * Seconds elapsed since the recording timer started, set on every tick. Phase begin, end,
     * speech-finish and photo-save times are all stamped from it, and the back arrow compares it
     * with 5.
     */
    private int curVideoRecordingTime;
    private int source;
    /**
     * Gate between camera snapshots and the classifier: a frame is sent only while this is true,
     * sending one sets it false, and every result branch, classifier error or success-toast
     * dismissal sets it back. If a path left it false, no further frames would be classified.
     */
    private boolean classifyCompleted = true;
    private static final int DEFAULT_PHASE_STEP = -1;
    /**
     * Indices of the current big phase and the little phase within it; -1 means no phase has
     * started. preCalculateNextPhaseStep moves both to 0 on the first advance.
     */
    private int curBigPhaseStep = DEFAULT_PHASE_STEP;
    private int curLittlePhaseStep = DEFAULT_PHASE_STEP;
    /**
     * Counts advances since recording started and doubles as the token every asynchronous result
     * carries: a result whose token differs from this value belongs to a phase already left and is
     * dropped. Snapshots sent to the classifier are tagged with it.
     */
    protected int stepIndex = 0;
    protected FileNameCache fileNameCache = new FileNameCache();
    /**
     * Position in the cached list of ID-card front photo names used for the next face pair;
     * prepareFacePair increments it and steps back when no usable photo exists.
     */
    private int facePairIndex = -1;
    private ImageView ivTitleLeft;
    private TextView tvTimeCost;
    private TextView tvTimer;
    private TextView tvDoubleFaceDetectionResult;
    private TextView tvRecord;
    private RecordViewControl viewControl;
    private ImageView showHideControl;
    private TextView tvInfoShow;
    private ConstraintLayout clAskLittlePhase;
    private View llAskLittlePhase;
    private TextView tvAskLittlePhaseTitle;
    private ScrollView svAskLittlePhaseTtsContent;
    private TextView tvAskLittlePhaseTtsContent;
    private TextView tvAskLittlePhaseHint;
    private ConstraintLayout clStateLittlePhase;
    private TextView tvStateLittlePhaseTitle;
    private ScrollView svStateLittlePhaseTtsContent;
    private TextView tvStateLittlePhaseTtsContent;
    private ConstraintLayout clFileShowLittlePhase;
    private TextView tvFileShowLittlePhaseTtsContent;
    private TextView tvFileShowRecognitionBox;
    private ConstraintLayout clCardShowLittlePhase;
    private TextView tvCardShowLittlePhaseTtsContent;
    private TextView tvCardShowRecognitionBox;
    private ConstraintLayout clCommonLittlePhase;
    private TextView tvCommonLittlePhaseTtsContent;
    private ConstraintLayout clImageShowLittlePhase;
    private TextView tvImageShowLittlePhaseTitle;
    private ImageView ivImageShowLittlePhaseImage;
    private TextView tvImageShowLittlePhaseAskHint;
    private ConstraintLayout clFacePairLittlePhase;
    private FrameLayout flFacePairLittlePhase;
    private TextView tvFacePairLittlePhaseTtsContent;
    private ImageView ivFacePairHeadBoxLine;
    private TextView tvWarnInfo;
    private TextView tvCountdown;
    private Bitmap mBitmap;
    /**
     * Set by setAiOrFaceDistinguishPassed when the current phase was passed by recognition, then
     * read and cleared on the next advance.
     */
    private boolean isAiOrFaceDistinguishPassed = false;
    /**
     * Files looked up by name in containsFileNamed to decide whether a file-show phase still needs
     * recognition.
     */
    protected List<File> cachedFiles = new ArrayList<>();
    /**
     * Speech rate taken from the "rate" extra (-1 when absent) and passed unchanged to the
     * text-to-speech download.
     */
    private int ttsSpeed;
    /**
     * Monitor held by simulateClickButtonOfNextStep so the step check and cursor update run as one
     * unit.
     */
    private byte[] lock = new byte[0];

    @Override
    protected void bindListeners() {
        ivTitleLeft.setOnClickListener(mOnNonDoubleClickListener);
        btnNextStep.setOnClickListener(mOnNonDoubleClickListener);
        tvRecord.setOnClickListener(mOnNonDoubleClickListener);
        showHideControl.setOnClickListener(mOnNonDoubleClickListener);
    }

    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            switch (v.getId()) {
                case com.galreza.cv.R.id.iv_title_left:
                    // Leaving is immediate when nothing is recording or fewer than 5 seconds have
                    // been recorded; otherwise a confirmation dialog is shown. For example at 3
                    // seconds the activity closes directly, while at 12 seconds the dialog asks
                    // first.
                    if (!isRecording() || curVideoRecordingTime < 5) {
                        finish();
                        break;
                    } else {
                        showDialogWhenGestureDownOrExit();
                        break;
                    }
                case R.id.tv_record:

                    // The same view starts and stops recording: prepareCompletedBeforeRecord shows
                    // it with the start icon, and allBigPhaseCompleted shows it again with the
                    // stop icon.
                    if (!isRecording()) {
                        readyToRecordVideo();
                    } else {
                        readyToStopRecordVideo();
                    }
                    break;
                case R.id.btn_nextStep:
                    // Passing the current stepIndex means the guard in
                    // simulateClickButtonOfNextStep always accepts a manual tap.
                    simulateClickButtonOfNextStep(stepIndex);
                    break;
                case R.id.iv_showHideControl:
                    if (viewControl != null) {
                        viewControl.change();
                    }
                    break;
                case R.id.tv_doubleFaceDetectionResult:
                    BitmapUtil.saveBitmap(mBitmap, "temp_save_" + bitmapIndex + ".jpg");
                    bitmapIndex++;
                    StToastUtil.showShort(BaseAiOrderRecordActivity.this, "临时图片保存完成");
                    break;
                default:
                    break;
            }
        }

        private void readyToRecordVideo() {
            // Recording is refused unless the last orientation reported by the camera listener is
            // 270 degrees; the user only gets a toast and the record button stays visible.
            if (cameraViewManager.getCameraOrientation() != 270) {
                StToastUtil.showShort(BaseAiOrderRecordActivity.this, "请保持屏幕水平方向来录制视频");
                return;
            }
            tvRecord.setVisibility(View.GONE);
            // Resetting to 0 marks that no phase is active yet, so the first advance skips saving
            // a bitmap and end time for a phase that does not exist.
            stepIndex = 0;
            playNativeSoundBeforeRecording();

        }

        private void playNativeSoundBeforeRecording() {
            // The intro clip plays first; only when it finishes is the warning hidden and the
            // 3-second countdown started, which in turn starts the recording.
            audioPlayer.play(BaseAiOrderRecordActivity.this, R.raw.speech, () -> {
                tvWarnInfo.setVisibility(View.GONE);
                start3sCountdown();
            });
        }
    };

    @Override
    protected void initViews() {
        ivTitleLeft = findViewById(com.galreza.cv.R.id.iv_title_left);
        tvTimeCost = findViewById(R.id.tv_timeCost);
        tvTimer = findViewById(R.id.tv_timer);
        tvDoubleFaceDetectionResult = findViewById(R.id.tv_doubleFaceDetectionResult);

        //init cameraView
        cameraView = findViewById(R.id.cameraView);

        tvRecord = findViewById(R.id.tv_record);
        tvInfoShow = findViewById(R.id.info_show);

        clAskLittlePhase = findViewById(R.id.cl_askLittlePhase);
        llAskLittlePhase = findViewById(R.id.ll_askLittlePhase);
        tvAskLittlePhaseTitle = findViewById(R.id.tv_askLittlePhaseTitle);
        svAskLittlePhaseTtsContent = findViewById(R.id.sv_askLittlePhaseTtsContent);
        tvAskLittlePhaseTtsContent = findViewById(R.id.tv_askLittlePhaseTtsContent);
        tvAskLittlePhaseHint = findViewById(R.id.tv_askLittlePhaseHint);

        clStateLittlePhase = findViewById(R.id.cl_stateLittlePhase);
        tvStateLittlePhaseTitle = findViewById(R.id.tv_stateLittlePhaseTitle);
        svStateLittlePhaseTtsContent = findViewById(R.id.sv_stateLittlePhaseTtsContent);
        tvStateLittlePhaseTtsContent = findViewById(R.id.tv_stateLittlePhaseTtsContent);

        clFileShowLittlePhase = findViewById(R.id.cl_fileShowLittlePhase);
        tvFileShowLittlePhaseTtsContent = findViewById(R.id.tv_fileShowLittlePhaseTtsContent);
        tvFileShowRecognitionBox = findViewById(R.id.tv_fileShowRecognitionBox);

        clCardShowLittlePhase = findViewById(R.id.cl_cardShowLittlePhase);
        tvCardShowLittlePhaseTtsContent = findViewById(R.id.tv_cardShowLittlePhaseTtsContent);
        tvCardShowRecognitionBox = findViewById(R.id.tv_cardShowRecognitionBox);

        clCommonLittlePhase = findViewById(R.id.cl_commonLittlePhase);
        tvCommonLittlePhaseTtsContent = findViewById(R.id.tv_commonLittlePhaseTtsContent);

        clImageShowLittlePhase = findViewById(R.id.cl_imageShowLittlePhase);
        tvImageShowLittlePhaseTitle = findViewById(R.id.tv_imageShowLittlePhaseTitle);
        ivImageShowLittlePhaseImage = findViewById(R.id.iv_imageShowLittlePhaseImage);
        tvImageShowLittlePhaseAskHint = findViewById(R.id.tv_imageShowLittlePhaseHint);

        clFacePairLittlePhase = findViewById(R.id.cl_facePairLittlePhase);
        flFacePairLittlePhase = findViewById(R.id.fl_facePairLittlePhase);
        tvFacePairLittlePhaseTtsContent = findViewById(R.id.tv_facePairLittlePhaseTtsContent);
        ivFacePairHeadBoxLine = findViewById(R.id.iv_facePairRecognitionBoxLine);

        tvWarnInfo = findViewById(R.id.tv_warnInfo);
        tvCountdown = findViewById(R.id.tv_countdown);
        btnNextStep = findViewById(R.id.btn_nextStep);
        tvClassifyHintAndResult = findViewById(R.id.tv_classifyHintAndResult);
        showHideControl = findViewById(R.id.iv_showHideControl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order extra is required: getOrderRecordId is called on it at once and a missing
        // extra throws here. source is passed as the last argument of the record detail query.
        source = 0;
        order = (Order) getIntent().getSerializableExtra("order");
        orderRecordId = order.getOrderRecordId();
        ttsSpeed = getIntent().getIntExtra("rate", -1);

        // requestWindowFeature has to run before any content view is set, which is why the
        // full-screen setup comes ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // After the UI is reset, downloadResourceZipFile starts the asynchronous chain that ends
        // with prepareCompletedBeforeRecord; the camera is set up right away and does not wait for
        // it.
        reset2PrepareState();

        downloadResourceZipFile();

        initCameraViewManager();
    }

    private int bitmapIndex = 0;

    private void initCameraViewManager() {
        cameraViewManager.initVideoMode(cameraView, new CameraListener() {

            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);
                //记录相机的方向
                cameraViewManager.setCameraOrientation(orientation);
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                // Snapshots are ignored while a previous frame is still being classified and
                // before initClassifier has created the classifier manager.
                if (classifyCompleted) {
                    if (mMnnHelperManager != null) {
                        result.toBitmap(bitmap -> {
                            identifyBitmap(bitmap);
                        });
                    }
                }
            }

            @Override
            public void onVideoTaken(@NonNull VideoResult result) {
                //视频录制完成
                recordCompletion();
            }

            // The frame is tagged with the current stepIndex, which comes back as the result's
            // unique identifier, and sent with the current recording second. classifyCompleted is
            // cleared first so later snapshots are skipped until this frame is handled.
            private void identifyBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    classifyCompleted = false;
                    mMnnHelperManager.identify(stepIndex, bitmap, curVideoRecordingTime);
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraViewManager.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        audioPlayer.stop();
        cameraViewManager.onPause();

        stopTimer();
        stopCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraViewManager.onDestroy();

        stopTimer();
        stopCountdown();
    }

    /**
     * The body is empty and super is not called, so the system back key does nothing; the screen
     * is left only through the title back arrow or a confirmation dialog.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Hides every phase panel and control and stops audio, leaving only the camera preview until
     * the resources and script are ready.
     */
    private void reset2PrepareState() {
        hideAllLittlePhaseView();
        tvTimer.setVisibility(View.GONE);
        tvRecord.setVisibility(View.GONE);
        btnNextStep.setVisibility(View.GONE);
        tvCountdown.setVisibility(View.GONE);
        audioPlayer.stop();
        tvDoubleFaceDetectionResult.setVisibility(View.GONE);
        tvWarnInfo.setVisibility(View.GONE);
        tvClassifyHintAndResult.setVisibility(View.GONE);
    }

    //dispatcher of little phase type
    private void dispatchLittlePhaseEvent() {
        if (LittlePhase.PHASE_TYPE.ASK.getValue() == currentLittlePhase.getLittlePhaseType()) {
            clAskLittlePhase.setVisibility(View.VISIBLE);
            tvAskLittlePhaseTitle.setText(currentLittlePhase.getLittlePhaseTitle());
            svAskLittlePhaseTtsContent.scrollTo(0, 0);
            tvAskLittlePhaseTtsContent.setText(currentLittlePhase.getLittlePhaseTtsContent());
            tvAskLittlePhaseHint.setVisibility(View.GONE);

            if (video.isTtsOpened()) {
                playNativeSoundInAskLittlePhase(0);
            } else {
                start5sCountdown();
            }
            // For an ask phase the toggle hides the question block and uses the answer hint as its
            // background view, which autoHideWhenShowBgView relies on once the hint appears.
            viewControl = RecordViewControl.createShowHide()
                    .setHideView(llAskLittlePhase)
                    .setShowBgView(tvAskLittlePhaseHint);
        } else if (LittlePhase.PHASE_TYPE.STATE.getValue() == currentLittlePhase.getLittlePhaseType()) {
            clStateLittlePhase.setVisibility(View.VISIBLE);
            tvStateLittlePhaseTitle.setText(currentLittlePhase.getLittlePhaseTitle());
            svStateLittlePhaseTtsContent.scrollTo(0, 0);
            tvStateLittlePhaseTtsContent.setText(currentLittlePhase.getLittlePhaseTtsContent());

            if (video.isTtsOpened()) {
                playNativeSoundInStateLittlePhase(0);
            } else {
                start5sCountdown();
            }
            viewControl = RecordViewControl.createShowHide().setHideView(clStateLittlePhase);
        } else if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
            clFileShowLittlePhase.setVisibility(View.VISIBLE);
            tvFileShowLittlePhaseTtsContent.setText(currentLittlePhase.getLittlePhaseTtsContent());
            // The box starts red and turns green only when a file-show frame is recognized.
            fileShowRecognitionBoxWhenRejected();

            //判断是否已经分类过
            if (containsFileNamed(currentLittlePhase.getPdfFileName())) {
                setFileShowPassedStatus(true);
                onFileShowReady();
                tvFileShowRecognitionBox.setVisibility(View.GONE);
            } else {
                updateStepProgress();
                updateStepStatusView();
                tvFileShowRecognitionBox.setVisibility(View.VISIBLE);
                viewControl = RecordViewControl.createStartBlink(tvFileShowRecognitionBox);
            }

            if (video.isTtsOpened()) {
                playNativeSoundInFileShowLittlePhase(0);
            } else {
                // Without speech, recognition starts together with the countdown, and the
                // countdown's end calls openFileRecognize again with the same outcome.
                openFileRecognize();
                start5sCountdown();
            }
        } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
            clCardShowLittlePhase.setVisibility(View.VISIBLE);
            tvCardShowLittlePhaseTtsContent.setText(currentLittlePhase.getLittlePhaseTtsContent());
            cardShowRecognitionBoxWhenRejected();
            tvCardShowRecognitionBox.setVisibility(View.VISIBLE);

            // ID cards use the wider horizontal box and licences the taller vertical one. The card
            // type is paired with double-face detection and applied immediately only without
            // speech; with speech it is applied after the last clip.
            if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                turnCardShowRecognitionBoxToHorizontal();
                if (video.isTtsOpened()) {
                    playNativeSoundInCardShowLittlePhase(0, ClassifierType.ID_CARD_FRONT);
                } else {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_FRONT);
                    start5sCountdown();
                }

            } else if (LittlePhase.ID_TYPE.ID_CARD_BACK.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                turnCardShowRecognitionBoxToHorizontal();
                if (video.isTtsOpened()) {
                    playNativeSoundInCardShowLittlePhase(0, ClassifierType.ID_CARD_BACK);
                } else {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_BACK);
                    start5sCountdown();
                }

            } else if (LittlePhase.ID_TYPE.LICENSE_FRONT.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                turnCardShowRecognitionBoxToVertical();
                if (video.isTtsOpened()) {
                    playNativeSoundInCardShowLittlePhase(0, ClassifierType.LICENSE_FRONT);
                } else {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.LICENSE_FRONT);
                    start5sCountdown();
                }
            } else if (LittlePhase.ID_TYPE.LICENSE_BACK.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                turnCardShowRecognitionBoxToVertical();
                if (video.isTtsOpened()) {
                    playNativeSoundInCardShowLittlePhase(0, ClassifierType.LICENSE_BACK);
                } else {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.LICENSE_BACK);
                    start5sCountdown();
                }
            }
            viewControl = RecordViewControl.createStartBlink(tvCardShowRecognitionBox);
        } else if (LittlePhase.PHASE_TYPE.COMMON.getValue() == currentLittlePhase.getLittlePhaseType()) {
            clCommonLittlePhase.setVisibility(View.VISIBLE);
            tvCommonLittlePhaseTtsContent.setText(currentLittlePhase.getLittlePhaseTtsContent());

            if (video.isTtsOpened()) {
                playNativeSoundInCommonLittlePhase(0);
            } else {
                start5sCountdown();
            }
        } else if (LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == currentLittlePhase.getLittlePhaseType()) {
            // Face-pair phase: the head outline animates, and the face comparison is prepared
            // either after the last clip or right away when speech is off.
            clFacePairLittlePhase.setVisibility(View.VISIBLE);

            ivFacePairHeadBoxLine.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_head_box));

            tvFacePairLittlePhaseTtsContent.setText(currentLittlePhase.getLittlePhaseTtsContent());
            if (video.isTtsOpened()) {
                playNativeSoundInFacePairLittlePhase(stepIndex, 0);
            } else {
                prepareFacePair(stepIndex);
                start5sCountdown();
            }
            viewControl = RecordViewControl.createStartBlink(flFacePairLittlePhase);
        } else if (LittlePhase.PHASE_TYPE.READ.getValue() == currentLittlePhase.getLittlePhaseType()) {
            clStateLittlePhase.setVisibility(View.VISIBLE);
            tvStateLittlePhaseTitle.setText(currentLittlePhase.getLittlePhaseTitle());
            svStateLittlePhaseTtsContent.scrollTo(0, 0);
            tvStateLittlePhaseTtsContent.setText(currentLittlePhase.getLittlePhaseTtsContent());
            start5sCountdown();
            viewControl = RecordViewControl.createShowHide().setHideView(clStateLittlePhase);
        } else if (LittlePhase.PHASE_TYPE.SIGN.getValue() == currentLittlePhase.getLittlePhaseType()) {
            clCommonLittlePhase.setVisibility(View.VISIBLE);
            tvCommonLittlePhaseTtsContent.setText(currentLittlePhase.getLittlePhaseTtsContent());

            if (video.isTtsOpened()) {
                playNativeSoundInCommonLittlePhase(0);
            } else {
                start5sCountdown();
            }
        } else if (LittlePhase.PHASE_TYPE.SIGN_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
            // Nothing is shown for this type; the phase is closed immediately with the current
            // step token, which the advance guard always accepts.
            simulateClickButtonOfNextStep(stepIndex);
        }
        // ASK, STATE, FILE_SHOW (when not yet cached), CARD_SHOW, RECOGNIZE and READ build a
        // controller here; COMMON, SIGN and a cached FILE_SHOW leave it null, because
        // hideAllLittlePhaseView cleared it before dispatch.
        if (viewControl != null) {
            viewControl.setShowHideControl(showHideControl);
        }
    }

    /**
     * Exact, case-sensitive comparison of the file name (no directory) against pdfName. An empty
     * cache or an empty or null name returns false without looping; for example a cached file
     * named "a.pdf" matches only "a.pdf".
     */
    protected boolean containsFileNamed(String pdfName) {
        if (cachedFiles.isEmpty() || TextUtils.isEmpty(pdfName)) {
            return false;
        }
        for (File pdf : cachedFiles) {
            if (pdf.getName().equals(pdfName)) {
                return true;
            }
        }
        return false;
    }

    //Callback of next step by event
    protected void simulateClickButtonOfNextStep(int eventStepIndex) {
        synchronized (lock) {
            if (eventStepIndex != stepIndex) {
                CLog.e("上一步的结果返回，判定为无效");
                return;
            }

            // Token 0 is the first advance after recording starts, when no phase is current yet,
            // so there is nothing to save.
            if (eventStepIndex != 0) {
                saveBitmapOfCurrentStep();
                saveEndTimeOfCurrentStep();
            }

            stopCountdown();
            stopAsrService();
            audioPlayer.stop();

            // The cursors must move before stepIndex and before the end check below, since both
            // jumpToNextStep and the check read them.
            preCalculateNextPhaseStep();

            stepIndex++;

            // This runs while currentLittlePhase still points at the phase being left, so the pass
            // status is written on that phase.
            saveAiOrFaceDistinguishPassStatus();

            // The big-phase cursor equals the list size only after the last little phase of the
            // last big phase. With two big phases, the second holding three little phases,
            // advancing from (1, 2) gives (2, 0), and 2 equals the size, so the session ends.
            if (curBigPhaseStep == video.getBigPhaseList().size()) {
                allBigPhaseCompleted();
                return;
            }
        }

        // Runs outside the lock, after the cursors have already moved, and loads the phase they
        // point to.
        jumpToNextStep();
    }

    //跳转到下一步
    private void jumpToNextStep() {
        // A big phase with an empty little-phase list would throw here, since the cursor always
        // starts at index 0.
        curBigPhase = video.getBigPhaseList().get(curBigPhaseStep);
        currentLittlePhase = curBigPhase.getLittlePhaseList().get(curLittlePhaseStep);
        currentLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_UNDO);//默认值为0

        // Classifier types are reset to the baseline on entry, so recognition left over from the
        // previous phase stops until this phase enables its own.
        initClassifierType();

        hideAllLittlePhaseView();
        btnNextStep.setVisibility(View.GONE);
        updateStepProgress();
        updateStepStatusView();

        // Saved before dispatch: a phase that advances at once (sign show, a state phase without
        // clips) moves the cursors inside dispatchLittlePhaseEvent.
        saveBeginTimeOfCurrentStep();

        dispatchLittlePhaseEvent();
    }

    /**
     * Double-face detection runs only when the video is not bought for oneself; in the other case
     * the manager gets an empty type list, and the timer's snapshot check then takes no pictures.
     * A null video takes that second path as well.
     */
    private void initClassifierType() {
        if (video != null && !video.isBuyingForSelf()) {
            mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
        } else {
            mMnnHelperManager.setClassifierType();
        }
    }

    /**
     * Called on every phase change, when a file-show phase still needs recognition, and at the end
     * of the session, to refresh the subclass's progress display.
     */
    protected abstract void updateStepProgress();

    protected abstract void updateStepStatusView();

    /**
     * Moves to the next little phase, or to the first little phase of the next big phase after the
     * last one. With three little phases in big phase 0, (0, 1) becomes (0, 2) and (0, 2) becomes
     * (1, 0). Either cursor at -1 starts at (0, 0).
     */
    private void preCalculateNextPhaseStep() {
        if (curBigPhaseStep == DEFAULT_PHASE_STEP || curLittlePhaseStep == DEFAULT_PHASE_STEP) {
            curBigPhaseStep = 0;
            curLittlePhaseStep = 0;
        } else {
            List<LittlePhase> littlePhaseList = video.getBigPhaseList().get(curBigPhaseStep).getLittlePhaseList();
            if (curLittlePhaseStep == (littlePhaseList.size() - 1)) {
                curBigPhaseStep++;
                curLittlePhaseStep = 0;
            } else {
                curLittlePhaseStep++;
            }
        }
    }

    private void start3sCountdown() {
        // The reference replaces any previous countdown, so stopCountdown always cancels the most
        // recently started one.
        mCountdownHelper = StCountdownHelper.config(this).setMaxTime(3).addListener(new IStCountdownListener() {

            @Override
            public void onStart() {
                if (!isFinishing()) {
                    tvCountdown.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgress(long seconds) {
                if (!isFinishing()) {
                    tvCountdown.setText(String.format(Locale.getDefault(), "%s", seconds));
                }
            }

            @Override
            public void onCompletion() {
                // Each UI update is skipped once the activity is finishing, so a countdown that
                // ends late does not start recording on a closing screen.
                if (!isFinishing()) {
                    tvCountdown.setVisibility(View.GONE);
                    tvTimer.setText("");
                    tvTimer.setVisibility(View.VISIBLE);
                    // The double-face indicator is shown only when double-face detection is
                    // enabled, matching the rule in initClassifierType.
                    if (!video.isBuyingForSelf()) {
                        tvDoubleFaceDetectionResult.setVisibility(View.VISIBLE);
                    }

                    startRecordVideo();
                }
            }
        });
        mCountdownHelper.start();
    }

    /**
     * The loading dialog stays open while recording stops and is closed by recordCompletion once
     * the camera reports the finished video. When nothing is recording it is closed here
     * immediately.
     */
    private void readyToStopRecordVideo() {
        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
        if (isRecording()) {
            stopRecordVideo();
            // Metadata is written right when stopping: the collected double-face entries, the
            // duration in seconds taken from the timer, and the begin time, video index and
            // completion flag, with a zero rci id and the remote flag off.
            AiOrderFileManager.getInstance().write2AiVideoTxtFile(mContext, String.valueOf(orderRecordId), videoIndex,
                    video.setDoubleFaceDetectionList(doubleFaceDetectionList)
                            .setOrderRecordId(orderRecordId)
                            .setVideoDuration(curVideoRecordingTime)
                            .setVideoBeginTime(videoBeginTime)
                            .setVideoCompleted(true)
                            .setVideoIndex(videoIndex)
                            .setRciId(0)
                            .setRemoteVideo(false));
        } else {
            closeLoadingDialog();
        }

        stopTimer();
        stopCountdown();

        // The subclass releases its recording resources after the timer and countdown are stopped,
        // so no further tick or countdown callback reaches it.
        releaseRecordingResources();
    }

    protected abstract boolean isRecording();

    protected abstract void startRecordVideo();

    protected abstract void stopRecordVideo();

    protected abstract void releaseRecordingResources();

    /**
     * The finish screen opens only when the activity is not already finishing, and this activity
     * then closes.
     */
    private void recordCompletion() {
        if (!isFinishing()) {
            audioPlayer.stop();

            closeLoadingDialog();

            AiOrderFinishActivity.startActivity(this, video, false);
            finish();
        }
    }

    protected void startTimer() {
        // Any running timer is cancelled first, so only one timer ever updates the duration and
        // triggers snapshots.
        stopTimer();

        mTimerHelper = StTimerHelper.config(this).setMaxTime(MAX_RECORD_TIME).addListener(new IStTimerListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int second) {
                updateDuration(second);
                // A snapshot, and so a classification, is taken only while the manager has at
                // least one classifier type; the baseline for self purchase has none.
                if (mMnnHelperManager.getClassifierTypes() != null && mMnnHelperManager.getClassifierTypes().length > 0) {
                    cameraView.takePictureSnapshot();//触发识别操作
                }
            }

            @Override
            public void onCompletion() {
                // When the limit is reached the display is forced to the maximum and recording
                // stops as if the user had tapped stop.
                updateDuration(MAX_RECORD_TIME);
                readyToStopRecordVideo();
            }

            private void updateDuration(int second) {
                curVideoRecordingTime = second;
                // Minutes and seconds from the tick count; 125 seconds shows as "02:05".
                tvTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", second / 60, second % 60));
                onRecordTimeUpdated();
            }

        });
        mTimerHelper.start();
    }

    protected abstract void onRecordTimeUpdated();

    /**
     * Only a running timer is cancelled and dropped; a timer that has already finished stays
     * referenced until the next startTimer.
     */
    private void stopTimer() {
        if (mTimerHelper != null && mTimerHelper.isRunning()) {
            mTimerHelper.cancel();
            mTimerHelper = null;
        }
    }

    /**
     * Used both by the back arrow during recording and by the thumbs-down gesture. Cancel has no
     * listener and just closes the dialog; confirm finishes the activity without stopping the
     * recording through readyToStopRecordVideo.
     */
    private void showDialogWhenGestureDownOrExit() {
        showConfirmDialog(getString(com.galreza.cv.R.string.tip),
                "当前录制还未完成，退出后视频将不会保存，您确定要终止视频录制吗？",
                getString(com.galreza.cv.R.string.cancel),
                getString(com.galreza.cv.R.string.confirm),
                null,
                new OnNonDoubleClickListener() {

                    @Override
                    public void onNonDoubleClick(View view) {
                        finish();
                    }
                });
    }

    /**
     * Only file-show, card-show, ask and face-pair phases can be marked as passed automatically;
     * the flag stays set until the next advance records it.
     */
    protected void setAiOrFaceDistinguishPassed() {
        if (currentLittlePhase == null) {
            return;
        }
        if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.ASK.getValue() == currentLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == currentLittlePhase.getLittlePhaseType()) {
            isAiOrFaceDistinguishPassed = true;
            CLog.e("状态 - setAiOrFaceDistinguishPassed - 自动通过");
        }
    }

    /**
     * Called with true when a file-show phase's file is already cached, so the subclass can mark
     * that step as passed.
     */
    protected abstract void setFileShowPassedStatus(boolean isShow);

    protected abstract void onFileShowReady();

    /**
     * Re-adds file recognition only when the phase's file is not cached; otherwise just
     * double-face detection stays on.
     */
    private void openFileRecognize() {
        //已经分类过了，就不需要再进行分类识别了
        if (containsFileNamed(currentLittlePhase.getPdfFileName())) {
            mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
        } else {
            mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.FILE_SHOW);
        }

    }

    private void fileShowRecognitionBoxWhenPassed() {
        tvFileShowRecognitionBox.setBackgroundResource(R.drawable.bg_ai_record_recognition_box_green);
    }

    private void fileShowRecognitionBoxWhenRejected() {
        tvFileShowRecognitionBox.setBackgroundResource(R.drawable.bg_ai_record_recognition_box_red);
    }

    private void cardShowRecognitionBoxWhenPassed() {
        tvCardShowRecognitionBox.setBackgroundResource(R.drawable.bg_ai_record_recognition_box_green);
    }

    private void cardShowRecognitionBoxWhenRejected() {
        tvCardShowRecognitionBox.setBackgroundResource(R.drawable.bg_ai_record_recognition_box_red);
    }

    /**
     * ID cards get a landscape box with ratio 276:166 placed 80dp from the bottom; licences get a
     * portrait 182:217 box 19dp from the bottom. Both start red until a matching frame is
     * recognized.
     */
    private void turnCardShowRecognitionBoxToHorizontal() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvCardShowRecognitionBox.getLayoutParams();
        layoutParams.bottomMargin = StDeviceInfoUtil.dip2px(this, 80);
        layoutParams.dimensionRatio = "276:166";
        tvCardShowRecognitionBox.setLayoutParams(layoutParams);
        tvCardShowRecognitionBox.setBackgroundResource(R.drawable.bg_ai_record_recognition_box_red);

    }

    private void turnCardShowRecognitionBoxToVertical() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvCardShowRecognitionBox.getLayoutParams();
        layoutParams.bottomMargin = StDeviceInfoUtil.dip2px(this, 19);
        layoutParams.dimensionRatio = "182:217";
        tvCardShowRecognitionBox.setLayoutParams(layoutParams);
        tvCardShowRecognitionBox.setBackgroundResource(R.drawable.bg_ai_record_recognition_box_red);
    }

    /**
     * The flag is cleared on every advance, even for phase types that do not record it, so a pass
     * never carries over to the next phase.
     */
    private void saveAiOrFaceDistinguishPassStatus() {
        if (currentLittlePhase == null) {
            return;
        }
        if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.ASK.getValue() == currentLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == currentLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
            currentLittlePhase.setPassedByMachine(isAiOrFaceDistinguishPassed ? 0 : 1);//0：自动通过 1：强制通过
        }
        CLog.e("状态 - saveAiOrFaceDistinguishPassStatus" + (isAiOrFaceDistinguishPassed ? "自动通过" : "强制通过"));
        isAiOrFaceDistinguishPassed = false;
    }

    /**
     * The frame held in mBitmap is stored as the face photo. Both the card name and the face name
     * are recorded on the phase, and facePhotoPath is null when the picture file could not be
     * created.
     */
    private void startFacePair(int eventStepIndex, String idCardPhotoName, String idCardPhotoPath) {
        // The face pair starts one second after preparation, so the user may already have moved to
        // another step by then.
        if (eventStepIndex != stepIndex) {
            CLog.e("已进入下个环节，不处理上个环节的结果");
            return;
        }

        // A new face photo name is reserved and the current frame saved under it. The ID-card name
        // is added to the phase right away, even when no comparison result arrives.
        String faceFileName = fileNameCache.putFacePhotoNameInList();
        saveBitmapToVideoDir(mBitmap, faceFileName);
        File aiPicFile = AiOrderFileManager.getInstance().addPicFileInAiPicDir(mContext, String.valueOf(orderRecordId), videoIndex, faceFileName);
        String facePhotoPath = aiPicFile != null ? aiPicFile.getAbsolutePath() : null;
        currentLittlePhase.addLittlePhaseImageNameToArray(idCardPhotoName);

        FacePairHelper.config(this).addListener(new IFacePairListener() {

            @Override
            public void onStart() {
                clFacePairLittlePhase.setVisibility(View.GONE);
                tvClassifyHintAndResult.setVisibility(View.VISIBLE);
                tvClassifyHintAndResult.setText("正在进行人脸识别，\n请稍后...");
                tvClassifyHintAndResult.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(R.drawable.ic_ai_record_face_pair), null, null);
            }

            @Override
            public void onSuccess(boolean pass, String similarity) {
                if (eventStepIndex != stepIndex) {
                    CLog.e("已进入下个环节，不处理上个环节的结果");
                    return;
                }
                CLog.e("人脸识别相似度" + similarity);
                tvClassifyHintAndResult.setVisibility(View.GONE);

                // On a match, manual advance is disabled and the phase ends only when the success
                // toast leaves the screen, which is why the step is checked again there.
                if (pass) {
                    btnNextStep.setEnabled(false);
                    showClassifySuccessToast("识别通过", new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            CLog.e("人脸识别成功 toast出现");
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            CLog.e("人脸识别成功 toast消失");
                            if (eventStepIndex != stepIndex) {
                                CLog.e("已进入下个环节，不处理上个环节的结果");
                                return;
                            }

                            currentLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_POSITIVE);
                            setAiOrFaceDistinguishPassed();
                            simulateClickButtonOfNextStep(stepIndex);
                        }
                    });
                } else {
                    // On a mismatch the phase is marked negative and stays open; the result hint
                    // remains and the next button (re-enabled by prepareFacePair) is the way on.
                    currentLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_NEGATIVE);
                    tvClassifyHintAndResult.setVisibility(View.VISIBLE);
                    tvClassifyHintAndResult.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(R.drawable.ic_ai_record_classify_failure), null, null);
                    tvClassifyHintAndResult.setText("人脸识别不通过\n请核实客户身份");
                }
            }

            @Override
            public void onFailure(long code, String message) {
                if (eventStepIndex != stepIndex) {
                    CLog.e("已进入下个环节，不处理上个环节的结果");
                    return;
                }
                CLog.e("人脸识别失败");

                // A service failure is marked unknown rather than negative; the hint view shown in
                // onStart stays visible with the failure text.
                currentLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_UNKNOWN);
                tvClassifyHintAndResult.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(R.drawable.ic_ai_record_classify_failure), null, null);
                tvClassifyHintAndResult.setText("人脸识别不通过\n请核实客户身份");
            }

            @Override
            public void onLoginTimeout() {
                if (eventStepIndex != stepIndex) {
                    CLog.e("已进入下个环节，不处理上个环节的结果");
                    return;
                }
                closeLoadingDialog();
                handleLoginTimeout();
            }

        }).facePair(idCardPhotoPath, facePhotoPath, orderRecordId);
    }

    /**
     * After 5 seconds the next button appears and the classifier types for the current phase type
     * are set, the same outcome as the last clip of a spoken phase. Face-pair phases add face
     * recognition, card phases add their card type, and file-show phases go through
     * openFileRecognize.
     */
    private void start5sCountdown() {
        mCountdownHelper = StCountdownHelper.config(this).setMaxTime(5).addListener(new IStCountdownListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long seconds) {

            }

            @Override
            public void onCompletion() {
                btnNextStep.setVisibility(View.VISIBLE);
                btnNextStep.setEnabled(true);

                if (LittlePhase.PHASE_TYPE.ASK.getValue() == currentLittlePhase.getLittlePhaseType()) {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.STATE.getValue() == currentLittlePhase.getLittlePhaseType()) {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
                    openFileRecognize();
                } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
                    if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_FRONT);
                    } else if (LittlePhase.ID_TYPE.ID_CARD_BACK.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_BACK);
                    } else if (LittlePhase.ID_TYPE.LICENSE_FRONT.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.LICENSE_FRONT);
                    } else if (LittlePhase.ID_TYPE.LICENSE_BACK.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.LICENSE_BACK);
                    }
                } else if (LittlePhase.PHASE_TYPE.COMMON.getValue() == currentLittlePhase.getLittlePhaseType()) {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == currentLittlePhase.getLittlePhaseType()) {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.FACE_RECOGNIZE);
                } else if (LittlePhase.PHASE_TYPE.READ.getValue() == currentLittlePhase.getLittlePhaseType()) {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.SIGN.getValue() == currentLittlePhase.getLittlePhaseType()) {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                }
            }
        });
        mCountdownHelper.start();
    }

    /**
     * Only the most recent countdown is cancelled, because each start method overwrites the field.
     */
    private void stopCountdown() {
        if (mCountdownHelper != null) {
            mCountdownHelper.cancel();
        }
    }

    /**
     * The controller is destroyed before the panels are hidden, so its blinking or toggling stops
     * before the next phase builds a new one.
     */
    private void hideAllLittlePhaseView() {
        if (viewControl != null) {
            viewControl.destroy();
            viewControl = null;
        }
        clAskLittlePhase.setVisibility(View.GONE);
        clStateLittlePhase.setVisibility(View.GONE);
        clFileShowLittlePhase.setVisibility(View.GONE);
        clCardShowLittlePhase.setVisibility(View.GONE);
        clCommonLittlePhase.setVisibility(View.GONE);
        clImageShowLittlePhase.setVisibility(View.GONE);
        tvClassifyHintAndResult.setVisibility(View.GONE);
        clFacePairLittlePhase.setVisibility(View.GONE);
    }

    //TTS play
    private void playNativeSoundInAskLittlePhase(int eventTtsIndex) {
        if (!video.isTtsOpened()) {
            return;
        }
        final String littlePhaseMp3Name = currentLittlePhase.getLittlePhaseMp3Name();
        String mp3FilePath = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), littlePhaseMp3Name + "_" + eventTtsIndex);
        // The answer text needs at least two parts separated by "/": the first is the accepting
        // answer and the second the refusing one, for example "yes/no".
        final String[] askAnswerContents = currentLittlePhase.getLittlePhaseAnswer().split("/");
        if (mp3FilePath != null && StFileUtil.getInstance().getFileSize(new File(mp3FilePath)) > 0) {
            audioPlayer.play(mp3FilePath, () -> onAskLittlePhaseSoundFinished(eventTtsIndex + 1));
        } else {
            tvAskLittlePhaseHint.setVisibility(View.VISIBLE);
            tvAskLittlePhaseHint.setText(Html.fromHtml("如您同意请大声回复<font><big>“" + askAnswerContents[0] + "”</big></font>，不同意请回复<font><big>“" + askAnswerContents[1] + "”</big></font>"));
            startAsrService(stepIndex, askAnswerContents);
            btnNextStep.setVisibility(View.VISIBLE);
            btnNextStep.setEnabled(true);
            // Both the speech end time and the speech finish time are stamped with the current
            // second when the answer stage starts.
            currentLittlePhase.setLittlePhaseTtsEndTime(curVideoRecordingTime);
            mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
            currentLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
            if (viewControl != null) {
                viewControl.autoHideWhenShowBgView();
            }
        }

    }

    /**
     * A statement phase with speech needs no confirmation: after its last clip it advances by
     * itself, with the next button hidden.
     */
    private void playNativeSoundInStateLittlePhase(int eventTtsIndex) {
        if (!video.isTtsOpened()) {
            return;
        }
        String littlePhaseMp3Name = currentLittlePhase.getLittlePhaseMp3Name();
        String mp3FilePath = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), littlePhaseMp3Name + "_" + eventTtsIndex);
        if (mp3FilePath != null && StFileUtil.getInstance().getFileSize(new File(mp3FilePath)) > 0) {
            audioPlayer.play(mp3FilePath, () -> onStateSoundFinished(eventTtsIndex + 1));
        } else {
            initClassifierType();
            btnNextStep.setVisibility(View.GONE);
            btnNextStep.setEnabled(false);
            simulateClickButtonOfNextStep(stepIndex);
        }

    }

    /**
     * After the last clip the next button appears and file recognition starts unless the file is
     * already cached.
     */
    private void playNativeSoundInFileShowLittlePhase(int eventTtsIndex) {
        if (!video.isTtsOpened()) {
            return;
        }
        String littlePhaseMp3Name = currentLittlePhase.getLittlePhaseMp3Name();
        String mp3FilePath = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), littlePhaseMp3Name + "_" + eventTtsIndex);
        if (mp3FilePath != null && StFileUtil.getInstance().getFileSize(new File(mp3FilePath)) > 0) {
            audioPlayer.play(mp3FilePath, () -> onFileShowSoundFinished(eventTtsIndex + 1));
        } else {
            btnNextStep.setVisibility(View.VISIBLE);
            btnNextStep.setEnabled(true);
            openFileRecognize();
            currentLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
        }

    }

    /**
     * The card type chosen in dispatchLittlePhaseEvent is carried through the clip chain and
     * applied with double-face detection after the last clip.
     */
    private void playNativeSoundInCardShowLittlePhase(int eventTtsIndex, ClassifierType classifierType) {
        if (!video.isTtsOpened()) {
            return;
        }
        String littlePhaseMp3Name = currentLittlePhase.getLittlePhaseMp3Name();
        String mp3FilePath = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), littlePhaseMp3Name + "_" + eventTtsIndex);
        if (mp3FilePath != null && StFileUtil.getInstance().getFileSize(new File(mp3FilePath)) > 0) {
            audioPlayer.play(mp3FilePath, () -> onCardShowSoundFinished(eventTtsIndex + 1, classifierType));
        } else {
            btnNextStep.setVisibility(View.VISIBLE);
            btnNextStep.setEnabled(true);
            mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, classifierType);
            currentLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
        }

    }

    private void playNativeSoundInCommonLittlePhase(int eventTtsIndex) {
        if (!video.isTtsOpened()) {
            return;
        }
        final String littlePhaseMp3Name = currentLittlePhase.getLittlePhaseMp3Name();
        String mp3FilePath = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), littlePhaseMp3Name + "_" + eventTtsIndex);
        if (mp3FilePath != null && StFileUtil.getInstance().getFileSize(new File(mp3FilePath)) > 0) {
            audioPlayer.play(mp3FilePath, () -> onCommonSoundFinished(eventTtsIndex + 1));
        } else {
            btnNextStep.setVisibility(View.VISIBLE);
            btnNextStep.setEnabled(true);
            mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
            currentLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
        }

    }

    /**
     * The step token is carried through the clips so prepareFacePair tags its comparison with the
     * step that started it.
     */
    private void playNativeSoundInFacePairLittlePhase(int eventStepIndex, int eventTtsIndex) {
        if (!video.isTtsOpened()) {
            return;
        }
        final String littlePhaseMp3Name = currentLittlePhase.getLittlePhaseMp3Name();
        String mp3FilePath = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), littlePhaseMp3Name + "_" + eventTtsIndex);
        if (mp3FilePath != null && StFileUtil.getInstance().getFileSize(new File(mp3FilePath)) > 0) {
            audioPlayer.play(mp3FilePath, () -> onFacePairSoundFinished(eventStepIndex, eventTtsIndex + 1));
        } else {
            btnNextStep.setVisibility(View.VISIBLE);
            btnNextStep.setEnabled(true);
            mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.FACE_RECOGNIZE);
            prepareFacePair(eventStepIndex);
            currentLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
        }

    }

    //显示答案询问
    private void showAsrAnswerInImageShowPhase() {
        tvImageShowLittlePhaseAskHint.setVisibility(View.VISIBLE);
        String[] askAnswerContents = currentLittlePhase.getLittlePhaseAnswer().split("/");
        tvImageShowLittlePhaseAskHint.setText(Html.fromHtml("请回复<font><big>“" + askAnswerContents[0]
                + "”</big></font>或<font><big>“" + askAnswerContents[1] + "”</big></font>"));

        startAsrService(stepIndex, askAnswerContents);
        btnNextStep.setVisibility(View.VISIBLE);
        currentLittlePhase.setLittlePhaseTtsEndTime(curVideoRecordingTime);
        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
    }

    private void playNativeSoundInImageShowLittlePhase(int eventTtsIndex) {
        if (!video.isTtsOpened()) {
            return;
        }
        String littlePhaseMp3Name = currentLittlePhase.getLittlePhaseMp3Name();
        String mp3FilePath = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), littlePhaseMp3Name + "_" + eventTtsIndex);
        if (mp3FilePath != null && StFileUtil.getInstance().getFileSize(new File(mp3FilePath)) > 0) {
            audioPlayer.play(mp3FilePath, () -> onImageShowSoundFinished(eventTtsIndex + 1));
        } else {
            showAsrAnswerInImageShowPhase();
            currentLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
        }

    }

    /**
     * Each finish callback replays its phase's player with the next clip index, forming the chain
     * that ends when a clip file is missing or empty.
     */
    private void onAskLittlePhaseSoundFinished(int eventTtsIndex) {
        playNativeSoundInAskLittlePhase(eventTtsIndex);
    }

    private void onStateSoundFinished(int eventTtsIndex) {
        playNativeSoundInStateLittlePhase(eventTtsIndex);
    }

    private void onFileShowSoundFinished(int eventTtsIndex) {
        playNativeSoundInFileShowLittlePhase(eventTtsIndex);

    }

    private void onCardShowSoundFinished(int eventTtsIndex, ClassifierType classifierType) {
        playNativeSoundInCardShowLittlePhase(eventTtsIndex, classifierType);
    }

    private void onCommonSoundFinished(int eventTtsIndex) {
        playNativeSoundInCommonLittlePhase(eventTtsIndex);
    }

    private void onFacePairSoundFinished(int eventStepIndex, int eventTtsIndex) {
        playNativeSoundInFacePairLittlePhase(eventStepIndex, eventTtsIndex);
    }

    private void onImageShowSoundFinished(int eventTtsIndex) {
        playNativeSoundInImageShowLittlePhase(eventTtsIndex);
    }

    /**
     * Entries take the form "second-result". The first entry is always stored at second 0; later
     * entries are added only when both the second and the result differ from the last entry, so
     * the list records changes. After an entry with one result at second 0, a later frame with the
     * same result is skipped, while a frame at second 7 with the other result adds "7-" followed
     * by that result's value.
     */
    private void saveDoubleFaceDetectionResult(int eventDuration, boolean doubleFaceDetectionResultIsPassed) {
        //保存双人同框识别结果
        int doubleFaceDetectionResult = (doubleFaceDetectionResultIsPassed ? DoubleFaceDetectionResult.RESULT_EXIST : DoubleFaceDetectionResult.RESULT_NON_EXIST).getValue();
        if (doubleFaceDetectionList.isEmpty()) {
            doubleFaceDetectionList.add("0-" + doubleFaceDetectionResult);
        } else {
            int lastIndex = doubleFaceDetectionList.size() - 1;
            String lastDetectionResult = doubleFaceDetectionList.get(lastIndex);
            if (TextUtils.equals(lastDetectionResult.split("-")[0], String.valueOf(eventDuration)) ||
                    TextUtils.equals(lastDetectionResult.split("-")[1], String.valueOf(doubleFaceDetectionResult))) {
                return;
            }
            doubleFaceDetectionList.add(eventDuration + "-" + doubleFaceDetectionResult);
        }
    }

    /**
     * stepIndex returns to 0, so results tagged with the last phase's step are dropped. The
     * classifier falls back to the baseline types, and the record button reappears as the stop
     * control.
     */
    private void allBigPhaseCompleted() {
        stepIndex = 0;
        initClassifierType();
        updateStepProgress();
        updateStepStatusView();
        tvWarnInfo.setVisibility(View.VISIBLE);
        tvWarnInfo.setText("此单录音录像已完成，\n感谢您投保我司保险产品");
        tvRecord.setVisibility(View.VISIBLE);
        tvRecord.setText("结束录制");
        tvRecord.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(R.drawable.ic_record_video_stop), null, null);
        btnNextStep.setVisibility(View.GONE);
        hideAllLittlePhaseView();
    }

    /**
     * End of the preparation chain, reached with or without spoken clips: recording can now be
     * started from the record button.
     */
    final void prepareCompletedBeforeRecord() {
        tvRecord.setVisibility(View.VISIBLE);
        tvRecord.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(R.drawable.ic_record_video_start), null, null);
        tvWarnInfo.setVisibility(View.VISIBLE);
        tvWarnInfo.setText("请确保销售人员、投保人和被保人同框");
    }

    /**
     * The big phase's end time is set only when its last little phase ends.
     */
    private void saveEndTimeOfCurrentStep() {
        List<LittlePhase> littlePhaseList = curBigPhase.getLittlePhaseList();
        currentLittlePhase.setLittlePhaseEndTime(curVideoRecordingTime);

        if (curLittlePhaseStep == littlePhaseList.size() - 1) {
            curBigPhase.setBigPhaseEndTime(curVideoRecordingTime);
        }

    }

    /**
     * The big phase's begin time is set only by its first little phase. Without speech there is
     * nothing to wait for, so the speech finish time equals the begin time.
     */
    private void saveBeginTimeOfCurrentStep() {
        if (curLittlePhaseStep == 0) {
            curBigPhase.setBigPhaseBeginTime(curVideoRecordingTime);
        }
        currentLittlePhase.setLittlePhaseBeginTime(curVideoRecordingTime);
        if (!video.isTtsOpened()) {
            currentLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
        }
    }

    /**
     * When a file-show or card-show phase ends, the last classified frame is saved unless an image
     * was already stored for it. This covers phases left by the button before recognition saved a
     * picture; with no frame yet classified, nothing is saved.
     */
    private void saveBitmapOfCurrentStep() {
        //屏幕截图压缩后的图片保存
        if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
            if (mBitmap != null) {
                // Image names are stored as text on the phase, so the check looks for the
                // screenshot name fragment inside it.
                if (!currentLittlePhase.getLittlePhaseImageNameArray().contains("fileShowScreenShotPhoto")) {
                    String fileShowScreenShotPhotoName = fileNameCache.putFileShowScreenShotPhotoNameInList(stepIndex);
                    saveBitmapToVideoDir(mBitmap, fileShowScreenShotPhotoName);
                }
            }
        } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
            if (mBitmap != null) {
                //如果是身份证或者代理人证件
                if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                    if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                        String idCardFrontPhotoName = fileNameCache.putIdCardFrontPhotoNameInList();
                        saveBitmapToVideoDir(mBitmap, idCardFrontPhotoName);
                    }
                } else if (LittlePhase.ID_TYPE.ID_CARD_BACK.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                    if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                        String idCardBackPhotoName = fileNameCache.putIdCardBackPhotoNameInList();
                        saveBitmapToVideoDir(mBitmap, idCardBackPhotoName);
                    }
                } else if (LittlePhase.ID_TYPE.LICENSE_FRONT.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                    if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                        String agentLicenseFrontPhotoName = fileNameCache.putAgentLicenseFrontPhotoNameInList();
                        saveBitmapToVideoDir(mBitmap, agentLicenseFrontPhotoName);
                    }
                } else if (LittlePhase.ID_TYPE.LICENSE_BACK.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                    if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                        String agentLicenseBackPhotoName = fileNameCache.putAgentLicenseBackPhotoNameInList();
                        saveBitmapToVideoDir(mBitmap, agentLicenseBackPhotoName);
                    }
                }
            }
        }
    }

    /**
     * The picture file is created or reused under the order's directory. A file already 10 KiB or
     * larger counts as saved and is kept, while a smaller one is overwritten: 4 KiB is replaced,
     * 50 KiB is left. The name and save time are recorded on the current phase only after a
     * successful write.
     */
    private void saveBitmapToVideoDir(Bitmap bitmap, String photoName) {
        File aiPicFile = AiOrderFileManager.getInstance().addPicFileInAiPicDir(mContext, String.valueOf(orderRecordId), videoIndex, photoName);
        if (aiPicFile != null) {
            if (StFileUtil.getInstance().getFileSize(aiPicFile) < 10 * 1024L) { //本地没有该类型的图片，允许保存
                if (StFileUtil.getInstance().saveBitmap2File(bitmap, aiPicFile.getAbsolutePath())) {
                    currentLittlePhase.addLittlePhaseImageNameToArray(photoName);
                    currentLittlePhase.setLittlePhasePhotoSaveTime(curVideoRecordingTime);
                    CLog.e(photoName + "保存成功");
                } else {
                    CLog.e(photoName + "保存失败");
                }
            } else {
                CLog.e(photoName + "已存在,不重复保存");
            }
        } else {
            CLog.e(photoName + "图片文件创建失败");
        }
    }

    /**
     * The toast is shown only on the main thread; on any other thread nothing is shown and the
     * listener never runs. The listener is attached to the custom view, so its detach callback,
     * not a timer, signals when the toast is gone. The plain toast fallback carries no listener.
     */
    final void showClassifySuccessToast(CharSequence text, View.OnAttachStateChangeListener listener) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            TextView tvToastContent = (TextView) View.inflate(this, R.layout.toast_classifier_success, null);
            if (tvToastContent != null) {
                Toast toast = new Toast(this);
                toast.setView(tvToastContent);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                tvToastContent.setText(text);
                tvToastContent.addOnAttachStateChangeListener(listener);
                toast.show();
            } else {
                StToastUtil.showShort(this, text);
            }
        }
    }

    //处理三秒之内连续的识别结果
    private void dealWith3SecondEvent(int eventStepIndex, boolean classifierResultIsOk) {
        if (classifierResultIsOk) {
            recognitionResultList.add(true);
            if (needSuccessCount == recognitionResultList.size()) {
                //不允许手动点击下一步了
                btnNextStep.setEnabled(false);
                showClassifySuccessToast("识别通过", new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        CLog.e("证件识别成功 toast出现");
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        classifyCompleted = true;
                        CLog.e("证件识别成功 toast消失");
                        currentLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_POSITIVE);
                        initClassifierType();
                        setAiOrFaceDistinguishPassed();
                        simulateClickButtonOfNextStep(eventStepIndex);
                    }
                });
                recognitionResultList.clear();
            } else {
                classifyCompleted = true;
            }
        } else {
            recognitionResultList.clear();
            classifyCompleted = true;
        }
    }

    /**
     * Number of consecutive positive frames required; with at most one snapshot per timer tick
     * this spans at least three seconds.
     */
    private int needSuccessCount = 3;
    private List<Boolean> recognitionResultList = new ArrayList<>();

    /**
     * The double-face indicator and the detection list are updated for every result, even a stale
     * one. The rest runs only for results tagged with the current step, which also become the
     * bitmap later saved as the phase's image.
     */
    private void parseClassifierResult(ClassifierResult classifierResult) {

        tvDoubleFaceDetectionResult.setText(classifierResult.isDoubleFaceInScreen() ? "同框中" : "未同框");
        tvDoubleFaceDetectionResult.setTextColor(classifierResult.isDoubleFaceInScreen() ? getResources().getColor(R.color.color12) : getResources().getColor(R.color.color10));
        tvDoubleFaceDetectionResult.setCompoundDrawablesWithIntrinsicBounds(classifierResult.isDoubleFaceInScreen() ? R.drawable.ic_faces_status_green : R.drawable.ic_faces_status_red, 0, 0, 0);

        saveDoubleFaceDetectionResult(classifierResult.getStartTime(), classifierResult.isDoubleFaceInScreen());

        if (stepIndex != classifierResult.getUniqueIdentifier()) {
            classifyCompleted = true;
            CLog.e("已进入下个环节，不处理上个环节的结果");
        } else {
            mBitmap = classifierResult.getBitmap();
            //过滤客户手势
            if (ClassifierCode.GESTURE_UP.getValue() == classifierResult.getResultCode()) {
                btnNextStep.setEnabled(false);
                showClassifySuccessToast("手势通过", new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        CLog.e("手势识别成功 toast出现");
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        CLog.e("手势识别成功 toast消失");
                        classifyCompleted = true;

                        simulateClickButtonOfNextStep(classifierResult.getUniqueIdentifier());
                    }
                });
            } else if (ClassifierCode.GESTURE_DOWN.getValue() == classifierResult.getResultCode()) {
                // A thumbs-down gesture frees the classifier and opens the exit confirmation.
                classifyCompleted = true;
                showDialogWhenGestureDownOrExit();
            } else if (ClassifierCode.ID_CARD_FRONT.getValue() == classifierResult.getResultCode()) {
                // An ID-card front counts only in a phase that expects the front; otherwise the
                // frame is released without effect. The first match stores a crop around the
                // detected box, or the whole frame when no box or crop is available.
                if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == currentLittlePhase.getLittlePhaseIdCardType()) {
                    cardShowRecognitionBoxWhenPassed();
                    ClassifierBox classifierBox = classifierResult.getClassifierBox();
                    if (classifierBox != null) {
                        Bitmap idCardFrontZoomBitmap = getCroppedBitmap(mBitmap, classifierBox);
                        if (idCardFrontZoomBitmap != null) {
                            if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                                String idCardFrontPhotoName = fileNameCache.putIdCardFrontPhotoNameInList();
                                saveBitmapToVideoDir(idCardFrontZoomBitmap, idCardFrontPhotoName);
                            }
                        } else {
                            if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                                String idCardFrontPhotoName = fileNameCache.putIdCardFrontPhotoNameInList();
                                saveBitmapToVideoDir(mBitmap, idCardFrontPhotoName);
                            }
                        }
                    } else {
                        if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                            String idCardFrontPhotoName = fileNameCache.putIdCardFrontPhotoNameInList();
                            saveBitmapToVideoDir(mBitmap, idCardFrontPhotoName);
                        }
                    }
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }
            } else if (ClassifierCode.ID_CARD_BACK.getValue() == classifierResult.getResultCode()) {
                if (stepIndex == classifierResult.getUniqueIdentifier()) {
                    if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                        String idCardBackPhotoName = fileNameCache.putIdCardBackPhotoNameInList();
                        saveBitmapToVideoDir(mBitmap, idCardBackPhotoName);
                    }
                    cardShowRecognitionBoxWhenPassed();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }
            } else if (ClassifierCode.LICENSE_FRONT.getValue() == classifierResult.getResultCode()) {
                if (stepIndex == classifierResult.getUniqueIdentifier()) {
                    if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                        String agentLicenseFrontPhotoName = fileNameCache.putAgentLicenseFrontPhotoNameInList();
                        saveBitmapToVideoDir(mBitmap, agentLicenseFrontPhotoName);
                    }
                    cardShowRecognitionBoxWhenPassed();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }
            } else if (ClassifierCode.LICENSE_BACK.getValue() == classifierResult.getResultCode()) {
                if (stepIndex == classifierResult.getUniqueIdentifier()) {
                    if (TextUtils.isEmpty(currentLittlePhase.getLittlePhaseImageNameArray())) {
                        String agentLicenseBackPhotoName = fileNameCache.putAgentLicenseBackPhotoNameInList();
                        saveBitmapToVideoDir(mBitmap, agentLicenseBackPhotoName);
                    }
                    cardShowRecognitionBoxWhenPassed();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }
            } else if (ClassifierCode.FILE_SHOW.getValue() == classifierResult.getResultCode()) {
                if (stepIndex == classifierResult.getUniqueIdentifier()) {
                    if (!currentLittlePhase.getLittlePhaseImageNameArray().contains("fileShowScreenShotPhoto")) {
                        String fileShowScreenShotPhotoName = fileNameCache.putFileShowScreenShotPhotoNameInList(stepIndex);
                        saveBitmapToVideoDir(mBitmap, fileShowScreenShotPhotoName);
                    }
                    fileShowRecognitionBoxWhenPassed();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }
            } else if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
                fileShowRecognitionBoxWhenRejected();
                dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), false);
            } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == currentLittlePhase.getLittlePhaseType()) {
                cardShowRecognitionBoxWhenRejected();
                dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), false);
            } else {
                classifyCompleted = true;
            }
        }
    }

    /**
     * Picks the next cached ID-card front photo for comparison. From -1 the index goes to 0; if
     * that photo exists it stays 0 and the next face pair uses 1. When no name or no file exists
     * the index steps back, so the next attempt tries the same slot. A path is still passed when
     * the file object exists but the file does not.
     */
    private void prepareFacePair(int eventStepIndex) {
        facePairIndex++;
        final String idCardPhotoName = fileNameCache.getIdCardFrontPhotoNameInList(facePairIndex);
        File idCardPhotoFile = null;
        if (!TextUtils.isEmpty(idCardPhotoName)) {
            idCardPhotoFile = AiOrderFileManager.getInstance().addPicFileInAiPicDir(mContext, String.valueOf(orderRecordId), videoIndex, idCardPhotoName);
        }
        if (idCardPhotoFile == null || !idCardPhotoFile.exists()) {
            facePairIndex--;
        }
        final String idCardPhotoPath = idCardPhotoFile != null ? idCardPhotoFile.getAbsolutePath() : null;
        // A one-second countdown delays the comparison and keeps the next button disabled
        // meanwhile. It replaces mCountdownHelper, so an advance during that second cancels it.
        mCountdownHelper = StCountdownHelper.config(this).setMaxTime(1).addListener(new IStCountdownListener() {

            @Override
            public void onStart() {
                btnNextStep.setEnabled(false);
                CLog.e("开始人脸识别");
            }

            @Override
            public void onProgress(long seconds) {

            }

            @Override
            public void onCompletion() {
                btnNextStep.setEnabled(true);
                startFacePair(eventStepIndex, idCardPhotoName, idCardPhotoPath);
            }
        });
        mCountdownHelper.start();
    }

    /**
     * Double-face detection changes in "second-result" form, written into the video metadata when
     * recording stops.
     */
    private final List<String> doubleFaceDetectionList = new ArrayList<>();

    /**
     * Fetches the recording script. beginTime is taken once here and reused for the clip download
     * and its retries. With speech off, recording can start immediately; a failure offers a retry
     * that repeats the query.
     */
    private void queryAiOrderRecordDetail() {
        final long beginTime = System.currentTimeMillis();

        AiOrderRecordDetailQueryHelper.config(this).addListener(new IAiOrderRecordDetailQueryListener() {

            @Override
            public void onStart() {
                showUploadOrDownloadDialog("话术准备中...");
            }

            @Override
            public void onSuccess(Video video) {
                updateUploadOrDownloadDialog(100);
                BaseAiOrderRecordActivity.this.video = video;
                if (video.isTtsOpened()) {
                    downloadMp3Zip(beginTime);
                } else {
                    closeUploadOrDownloadDialog();
                    prepareCompletedBeforeRecord();
                }
            }

            @Override
            public void onFailure(long code, String msg) {
                closeUploadOrDownloadDialog();
                showRetryDialog(msg, new OnNonDoubleClickListener() {

                    @Override
                    public void onNonDoubleClick(View view) {
                        queryAiOrderRecordDetail();
                    }
                });
            }

            @Override
            public void onLoginTimeout() {
                closeUploadOrDownloadDialog();
                handleLoginTimeout();
            }
        }).queryAiOrderRecordDetail(orderRecordId, beginTime, true, source);
    }

    /**
     * Per-order zip file and target directory are created before the text-to-speech request, which
     * writes the zip; success unzips it into that directory. Retry keeps the original begin time.
     */
    final void downloadMp3Zip(long beginDownloadTime) {
        File mp3ZipFile = AiOrderFileManager.getInstance().addMp3ZipFile(mContext, String.valueOf(orderRecordId));
        File mp3ZipFileDir = AiOrderFileManager.getInstance().addMp3Dir(mContext, String.valueOf(orderRecordId));
        TextToSpeechHelper.config(this).addListener(new ITextToSpeechListener() {

            @Override
            public void onStart() {
                showUploadOrDownloadDialog("话术准备中...");
            }

            @Override
            public void onProgress(int progress) {
                updateUploadOrDownloadDialog(progress);
            }

            @Override
            public void onSuccess() {
                unZipMp3File(mp3ZipFile.getAbsolutePath(), mp3ZipFileDir.getAbsolutePath());
            }

            @Override
            public void onFailure(long code, String msg) {
                closeUploadOrDownloadDialog();

                showRetryDialog(msg, new OnNonDoubleClickListener() {

                    @Override
                    public void onNonDoubleClick(View view) {
                        downloadMp3Zip(beginDownloadTime);
                    }
                });
            }

            @Override
            public void onLoginTimeout() {
                closeUploadOrDownloadDialog();
                handleLoginTimeout();
            }

        }).textToSpeech(orderRecordId, beginDownloadTime, ttsSpeed, mp3ZipFile);
    }

    /**
     * A failed unzip shows a storage message and retries only the unzip, not the download.
     */
    final void unZipMp3File(final String mp3ZipFilePath, final String mp3ZipFileDirPath) {
        UnZippingFileHelper.config(this).addListener(new IUnZippingFileListener() {

            @Override
            public void onStart() {
                closeUploadOrDownloadDialog();
                showLoadingDialog("准备话术素材...");
            }

            @Override
            public void onSuccess() {
                closeLoadingDialog();
                prepareCompletedBeforeRecord();
            }

            @Override
            public void onFailure(long code, String msg) {
                closeLoadingDialog();
                closeUploadOrDownloadDialog();
                showRetryDialog("设备存储空间不足，无法完成语音包的解压，请删除多余文件释放空间。", new OnNonDoubleClickListener() {

                    @Override
                    public void onNonDoubleClick(View view) {
                        unZipMp3File(mp3ZipFilePath, mp3ZipFileDirPath);
                    }
                });
            }
        }).unZipFile(mp3ZipFilePath, mp3ZipFileDirPath);
    }

    /**
     * The local model and speech files are reused only when both exist and their MD5 values equal
     * those stored in preferences. Otherwise the whole resource directory is deleted and the
     * package downloaded again; download and creation failures both offer a retry of this method.
     */
    private void downloadResourceZipFile() {
        File resourceModelFile = StAiResourceFileManager.getInstance().queryModelFileInFileDir();
        File resourceAsrFile = StAiResourceFileManager.getInstance().queryAsrFileInFileDir();

        String lastAiFileMd5 = StSharedPreferenceUtil.getInstance(this).getString("aiFileMd5", "");
        String lastAsrFileMd5 = StSharedPreferenceUtil.getInstance(this).getString("asrFileMd5", "");

        //本地已经有该文件
        if (resourceModelFile != null && resourceModelFile.exists() &&
                TextUtils.equals(lastAiFileMd5, StMd5Util.getFileMd5(resourceModelFile)) &&
                resourceAsrFile != null && resourceAsrFile.exists() && TextUtils.equals(lastAsrFileMd5, StMd5Util.getFileMd5(resourceAsrFile))) {
            initAsrService();
        } else {

            //删除之前资源文件
            StAiResourceFileManager.getInstance().deleteResourceDir();

            final File resourceZipFile = StAiResourceFileManager.getInstance().addResourceZipFileInFileDir();
            if (resourceZipFile != null) {
                ResourceZipFileDownloadHelper.config(this).addListener(new IResourceZipFileDownloadListener() {

                    @Override
                    public void onStart() {
                        showUploadOrDownloadDialog("资源包下载中...");
                    }

                    @Override
                    public void onProgress(int progress) {
                        updateUploadOrDownloadDialog(progress);
                    }

                    @Override
                    public void onSuccess() {
                        unZipResourceFile(resourceZipFile.getAbsolutePath());
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeUploadOrDownloadDialog();

                        showRetryDialog(msg, new OnNonDoubleClickListener() {

                            @Override
                            public void onNonDoubleClick(View view) {
                                downloadResourceZipFile();
                            }
                        });
                    }

                }).downloadResourceZipFile(resourceZipFile.getAbsolutePath());
            } else {
                showRetryDialog("资源包文件创建失败", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View view) {
                        downloadResourceZipFile();
                    }
                });
            }
        }
    }

    /**
     * The package is extracted next to the zip, in its parent directory; a failed unzip retries
     * from the download, not just the extraction.
     */
    final void unZipResourceFile(String resourceZipFilePath) {
        String resourceZipFileCacheDirPath = new File(resourceZipFilePath).getParentFile().getAbsolutePath();
        UnZippingFileHelper.config(this).addListener(new IUnZippingFileListener() {

            @Override
            public void onStart() {
                closeUploadOrDownloadDialog();
                showLoadingDialog("资源包解压中...");
            }

            @Override
            public void onSuccess() {
                closeLoadingDialog();

                initAsrService();
            }

            @Override
            public void onFailure(long code, String msg) {
                closeLoadingDialog();

                showRetryDialog("设备存储空间不足，无法完成资源包的解压，请删除多余文件释放空间。", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View view) {
                        downloadResourceZipFile();
                    }
                });
            }
        }).unZipFile(resourceZipFilePath, resourceZipFileCacheDirPath);
    }

    /**
     * The classifier and the script query start only after the speech model loads, so both the
     * recognizer and the classifier exist before recording can begin. A load failure offers a
     * retry of the load alone.
     */
    final void initAsrService() {

        mAsrHelper = AsrHelper.config(this, StAiResourceFileManager.getInstance().queryAsrFileInFileDir()).addAsrLoadListener(new IAsrLoadListener() {

            @Override
            public void isAsrLoadStart() {
                showUploadOrDownloadDialog("语音模型加载中...");
            }

            @Override
            public void asrLoadingProgress(int progress) {
                updateUploadOrDownloadDialog(progress);
            }

            @Override
            public void isAsrLoadSuccess() {
                updateUploadOrDownloadDialog(100);

                initClassifier();
                queryAiOrderRecordDetail();
            }

            @Override
            public void isAsrLoadFailed() {
                closeUploadOrDownloadDialog();

                showRetryDialog("语音模型加载失败，请重试", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View view) {
                        initAsrService();
                    }
                });
            }
        });
    }

    /**
     * Results from every frame go to parseClassifierResult; errors only reopen the frame gate.
     * Recognition time is displayed only when the environment is not online.
     */
    private void initClassifier() {
        mMnnHelperManager = new MnnHelperManager(this, true);
        initClassifierType();
        mMnnHelperManager.setClassifierListener(new IClassifierListener() {
            @Override
            public void onResult(ClassifierResult classifierResult) {
                parseClassifierResult(classifierResult);
            }

            @Override
            public void onRecognizeTimeCost(long timeCost) {
                if (!EnvironmentHelper.isOnline()) {
                    tvTimeCost.setText(timeCost + "ms");
                }
            }

            @Override
            public void onError() {
                classifyCompleted = true;
            }
        });
    }

    /**
     * The box values are fractions of the image size. The crop grows by a quarter of the box width
     * and height on each side, and the result is clamped to the bitmap. For a 1000x800 bitmap and
     * a box at (0.2, 0.25) sized 0.4x0.5, the box is 200,200 and 400x400, so the crop is 100,100
     * and 600x600. When the left or top edge is clamped to 0 the width is not reduced, so the crop
     * extends further right or down instead.
     */
    private Bitmap getCroppedBitmap(Bitmap bitmap, ClassifierBox classifierBox) {
        // 识别框的坐标和宽高都是相对图片归一化的值
        float leftX = classifierBox.getLeftX();
        float leftY = classifierBox.getLeftY();
        float boxWidth = classifierBox.getWidth();
        float boxHeight = classifierBox.getHeight();
        int originalBitmapWidth = bitmap.getWidth();
        int originalBitmapHeight = bitmap.getHeight();


        int left = (int) (leftX * originalBitmapWidth);
        int top = (int) (leftY * originalBitmapHeight);
        int width = (int) (boxWidth * originalBitmapWidth);
        int height = (int) (boxHeight * originalBitmapHeight);

        // 扩大一定宽高
        int cropX = left - width / 4 < 0 ? 0 : left - width / 4;
        int cropY = top - height / 4 < 0 ? 0 : top - height / 4;
        int cropWidth = width + width * 2 / 4;
        int cropHeight = height + height * 2 / 4;
        if (cropX + cropWidth > originalBitmapWidth) {
            cropWidth = originalBitmapWidth - cropX;
        }
        if (cropY + cropHeight > originalBitmapHeight) {
            cropHeight = originalBitmapHeight - cropY;
        }
        return Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
    }

    private void getSignImageAndShow() {
        RemoteGetSignHelper.config(this).addListener(new IRemoteGetSignListener() {

            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(com.galreza.cv.R.string.msg_loading));
            }

            @Override
            public void onSuccess(String bankSignFilePath) {
                closeLoadingDialog();
                Glide.with(BaseAiOrderRecordActivity.this)
                        .load(bankSignFilePath)
                        .into(ivImageShowLittlePhaseImage);
                onSignImageReady();
            }

            @Override
            public void onFailure(long code, String msg) {
                closeLoadingDialog();
                ivImageShowLittlePhaseImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_iamge_show_default));
                onSignImageReady();
            }

            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }

        }).getSign(orderRecordId);
    }

    protected abstract void onSignImageReady();

    /**
     * The first answer is the accepting one. On acceptance the phase is marked passed by
     * recognition, set positive and advanced; on refusal it is marked negative and stays open for
     * the next button. Answers arriving after the step has changed are dropped.
     */
    private void startAsrService(int eventStepIndex, final String[] askAnswerContents) {
        mAsrHelper.startAsrService(askAnswerContents[0], askAnswerContents[1], new AsrHelper.OnAsrResultListener() {
            @Override
            public void asrResult(boolean isAccept, String answer) {
                if (eventStepIndex != stepIndex) {
                    CLog.e("询问环节答案返回，判定为无效");
                    return;
                }

                if (isAccept) {
                    classifyCompleted = true;
                    //记录进自动通过中
                    setAiOrFaceDistinguishPassed();
                    currentLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_POSITIVE);
                    simulateClickButtonOfNextStep(eventStepIndex);
                } else {
                    currentLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_NEGATIVE);
                }
            }
        });
    }

    /**
     * Recognition is started only from the spoken ask phase, so it is stopped only when speech is
     * on and currently listening.
     */
    private void stopAsrService() {
        if (video.isTtsOpened()) {
            if (mAsrHelper.isAsring()) {
                mAsrHelper.stopAsrService();
            }
        }
    }

}
