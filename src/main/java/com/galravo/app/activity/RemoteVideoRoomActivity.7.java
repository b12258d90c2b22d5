package com.galravo.app.activity;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.galreza.asr.AsrHelper;
import com.galreza.asr.AsrTaskMessageCallback;
import com.galreza.cv.R;
import com.galreza.cv.util.BitmapUtil;
import com.galravo.app.mnn.ClassifierType;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.app.view.PdfBoardView;
import com.galravo.base.business.helper.StCountdownHelper;
import com.galravo.base.business.helper.StTimerHelper;
import com.galravo.base.business.listener.IStCountdownListener;
import com.galravo.base.business.listener.IStTimerListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StAudioPlayer;
import com.galravo.ca.CaHelper;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.RemoteCAInfo;
import com.galravo.sdk.business.helper.RemoteFacePairHelper;
import com.galravo.sdk.business.listener.IRemoteFacePairListener;
import com.galravo.sdk.business.result.RemoteGetSignConfirmResult;
import com.galravo.sdk.util.AsyncLogger;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 远程视频房间
 */
public class RemoteVideoRoomActivity extends BaseActivity {
    private final StAudioPlayer mAudioPlayer = new StAudioPlayer();
    private long orderRecordId;
    // 上一步的结果回来了，本步来了，上一步的结果就无效了
    private final byte[] object = new byte[0];
    private RemoteVideoRoomManager mRemoteVideoRoomManager;
    private MnnHelperManager mMnnHelperManager;
    private CaHelper mCaHelper;
    private StCountdownHelper mCountdownHelper;
    private boolean comeFromApp;

    /**
     * -1 means no step has started yet. Messages always send these values plus one.
     */
    int curBigPhaseStep = -1;
    int curLittlePhaseStep = -1;
    LittlePhase curLittlePhase;
    /**
     * Filled by preCalculateNextPhaseStep before the jump message is built.
     */
    private int calculatedNextBigPhaseStep;
    private int calculatedNextLittlePhaseStep;

    private String audioFilePath;
    private boolean isRecording = false;

    private ConstraintLayout clFileShowLittlePhase;
    private ConstraintLayout clFacePairLittlePhase;
    private TextView tvFileShowRecognitionBox;
    private TextView tvFileShowLittlePhaseTtsContent;
    TextView tvClassifyHintAndResult;

    private Button btnNextStep;

    private boolean isSigning;
    private RemoteCAInfo caInfo;
    private String keyword;
    private String faceHash;

    private RemoteRoomInfo remoteRoomInfo;

    PdfBoardView pdfBoardView;

    final void simulateClickButtonOfNextStep(final int tmp) {
        synchronized (object) {
            // Each step's async callbacks capture the value of uniqueIdentifier as tmp, so any
            // result that arrives after the step has moved on is dropped here under the lock.
            if (tmp != uniqueIdentifier) {
                CLog.e("上一步的结果返回，判定为无效");
                return;
            }
            btnNextStep.setVisibility(View.INVISIBLE);
            // A tmp of 0 skips saving the bitmap and end time, so nothing is stored for the step
            // that carries identifier 0.
            if (tmp != 0) {
                saveBitmapOfCurrentStep();
                saveEndTimeOfCurrentStep();
            }
            stopCountdown();
            stopAsrService();
            mAudioPlayer.stop();
            preCalculateNextPhaseStep();
            if (comeFromApp) {
                // The identifier is bumped before the jump message is queued, so any callback
                // still holding the old tmp is ignored from now on.
                uniqueIdentifier++;
                // Steps are 0-based here but sent 1-based, e.g. big step 0 and little step 2 go
                // out as 1 and 3.
                addMsgQueue(MsgFactory.createMsgWhenJumpToSpecifiedPhase(msgUniqueIdentifier, calculatedNextBigPhaseStep + 1, calculatedNextLittlePhaseStep + 1));
            } else {
                jumpToNextStep();
            }

        }
    }

    private void showCaDialog() {
        tvClassifyHintAndResult.setVisibility(View.INVISIBLE);
        // curLittlePhase must carry CA info here, because its fields are read without a null
        // check.
        caInfo = curLittlePhase.getRemoteCAInfo();
        int userRole = curLittlePhase.getUserRole();
        // Only role 1 clears faceHash. Roles 2 and above keep whatever value is already set. Any
        // role other than 1 or 2 is treated as the insured.
        if (userRole == 1) {
            keyword = "营销员签名";
            faceHash = "";
        } else if (userRole == 2) {
            keyword = "投保人签名";
        } else {
            keyword = "被保险人签名";
        }
        isSigning = true;
        // Signature type 1 reuses an existing CaHelper. Every other type always creates a new one.
        if (caInfo.getSignatureType() == 1) {
            if (mCaHelper == null) {
                createCaHelper();
            }
            mCaHelper.addSignerAndShow(userRole, keyword, caInfo.getName(), caInfo.getIdNum(), caInfo.getSignaturePrompt(), faceHash);
        } else {
            createCaHelper();
            mCaHelper.addCommentAndShow(userRole, keyword, caInfo.getName(), caInfo.getIdNum(), caInfo.getSignaturePrompt(), caInfo.getSignatureRiskPrompt(), faceHash);
        }
        bindFloatViewService();
    }

    private TextView tvCountdown;
    private Button btnReTry;
    private TextView tvDoubleFaceDetectionResult;
    private TextView tvTimer;
    private TextView tvTime;

    private void start3sCountdown() {
        (mCountdownHelper = StCountdownHelper.config(RemoteVideoRoomActivity.this).setMaxTime(3).addListener(new IStCountdownListener() {
            @Override
            public void onStart() {
                // The countdown can fire after finish() has been called, so the views are not
                // touched then.
                if (isFinishing()) {
                    return;
                }
                tvCountdown.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(long elapsedTime) {
                if (isFinishing()) {
                    return;
                }
                tvCountdown.setText(String.format(Locale.getDefault(), "%s", elapsedTime));
            }

            @Override
            public void onCompletion() {
                if (isFinishing()) {
                    return;
                }
                tvCountdown.setVisibility(View.GONE);
                tvTimer.setText("");
                tvTimer.setVisibility(View.VISIBLE);
                tvTime.setText("");
                tvTime.setVisibility(View.VISIBLE);
                tvDoubleFaceDetectionResult.setVisibility(View.VISIBLE);
                // Screen recording starts only once the 3 s countdown has finished and the timer
                // views have been reset to empty.
                startRecordScreen();
            }

        })).start();
    }

    private void start5sCountdown() {
        (mCountdownHelper = StCountdownHelper.config(RemoteVideoRoomActivity.this).setMaxTime(5).addListener(new IStCountdownListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long elapsedTime) {

            }

            @Override
            public void onCompletion() {
                // The next-step button only becomes visible after the 5 s countdown ends.
                btnNextStep.setVisibility(View.VISIBLE);
                if (LittlePhase.PHASE_TYPE.ASK.getValue() == curLittlePhase.getLittlePhaseType()) {// 问话环节
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.STATE.getValue() == curLittlePhase.getLittlePhaseType()) {// 陈述
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {// 文件展示
                    // Every phase type except SIGN_SHOW keeps double face detection running. Some
                    // types also add their own classifier.
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.FILE_SHOW);
                } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {// 证件展示
                    if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {// 身份证正面
                        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_FRONT);
                    } else if (LittlePhase.ID_TYPE.ID_CARD_BACK.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {// 身份证反面
                        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_BACK);
                    } else if (LittlePhase.ID_TYPE.LICENSE_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {// 营业执照正面
                        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.LICENSE_FRONT);
                    } else if (LittlePhase.ID_TYPE.LICENSE_BACK.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {// 营业执照反面
                        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.LICENSE_BACK);
                    }
                } else if (LittlePhase.PHASE_TYPE.COMMON.getValue() == curLittlePhase.getLittlePhaseType()) {// 普通环节
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == curLittlePhase.getLittlePhaseType()) {// 认人环节
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.FACE_RECOGNIZE);
                } else if (LittlePhase.PHASE_TYPE.READ.getValue() == curLittlePhase.getLittlePhaseType()) {// 朗读环节
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.SIGN.getValue() == curLittlePhase.getLittlePhaseType()) {// 签名环节
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.SIGN_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {// 签名展示
                    // SIGN_SHOW takes a screenshot instead and does not change the classifier.
                    saveSignShowScreenShot();
                }
            }

        })).start();
    }

    public static void startActivity(Context currentContext, Order order, int rate, RemoteRoomInfo remoteRoomInfo, int model) {
        // NEW_TASK lets this be called from a non-activity context. Note that model is stored
        // under the key "situation".
        currentContext.startActivity(new Intent(currentContext, RemoteVideoRoomActivity.class).putExtra("order", order).putExtra("rate", rate).putExtra("remoteRoomInfo", remoteRoomInfo).putExtra("situation", model).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void startAsrService(final int tmp, String[] words) {
        // words must hold at least two entries. Only the first two are passed.
        mAsrHelper.startAsrService(words[0], words[1], new AsrTaskMessageCallback() {
            @Override
            public void onSuccess(final String message) {
                // The ASR callbacks post to the main looper, and the tmp check runs there, after
                // the post, against the current identifier.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (tmp != uniqueIdentifier) {
                            CLog.e("已进入下个环节，不处理上个环节的结果");
                            return;
                        }
                        tvClassifyHintAndResult.setVisibility(View.GONE);
                        tvTime.append(String.format("读错字或读漏字：%s", message));
                        String result = "1";
                        // A non-empty message lists misread or skipped words and is sent as result
                        // "1". An empty message is sent as "2".
                        if (TextUtils.isEmpty(message)) {
                            result = "2";
                        }
                        addMsgQueue(MsgFactory.createMsgWhenAsrServiceHasAResult(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, result, message, "1", ""));
                        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                    }
                });
            }

            @Override
            public void onFailure(final String message, Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (tmp != uniqueIdentifier) {
                            CLog.e("已进入下个环节，不处理上个环节的结果");
                            return;
                        }
                        tvClassifyHintAndResult.setVisibility(View.GONE);
                        // On failure the retry button is shown, and the classifier is left as it
                        // was rather than reset to face detection.
                        addMsgQueue(MsgFactory.createMsgWhenAsrServiceHasAResult(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, "2", message + "(asr报错)", "2", message));
                        btnReTry.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    private void startFacePair(final int tmp, final Bitmap faceBitmap) {
        RemoteFacePairHelper.config(this).addListener(new IRemoteFacePairListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onStart() {
                // onStart is not checked against tmp, so it always swaps the face pair panel for
                // the progress hint.
                clFacePairLittlePhase.setVisibility(View.GONE);
                tvClassifyHintAndResult.setVisibility(View.VISIBLE);
                tvClassifyHintAndResult.setText("正在进行人脸识别，\n请稍后...");
                tvClassifyHintAndResult.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(com.galravo.zxbc.R.drawable.ic_ai_record_face_pair), null, null);
            }

            @Override
            public void onFailure(long errCode, String errMsg) {
                if (tmp != uniqueIdentifier) {
                    CLog.e("已进入下个环节，不处理上个环节的结果");
                    return;
                }
                addMsgQueue(MsgFactory.createMsgWhenAiHasAResult(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, 2, errMsg));
                CLog.e("人脸识别失败");
                // A face pair failure records result code 3 but sends AI result 2. Success records
                // 1 and sends 1.
                curLittlePhase.setLittlePhaseResultCode(3);
                tvClassifyHintAndResult.setVisibility(View.VISIBLE);
                tvClassifyHintAndResult.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(com.galravo.zxbc.R.drawable.ic_ai_record_classify_failure), null, null);
                tvClassifyHintAndResult.setText(String.format("%s：%s", "人脸识别不通过", errMsg));
                btnReTry.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                if (tmp != uniqueIdentifier) {
                    CLog.e("已进入下个环节，不处理上个环节的结果");
                    return;
                }
                tvClassifyHintAndResult.setVisibility(View.INVISIBLE);
                addMsgQueue(MsgFactory.createMsgWhenAiHasAResult(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, 1, " "));
                showClassifySuccessToast("识别通过", new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        CLog.e("人脸识别成功 toast出现");
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        CLog.e("人脸识别成功 toast消失");
                        // The face image is mirrored horizontally and saved only after the success
                        // toast leaves the window. It is named by role, e.g. role 2 gives
                        // face2.png.
                        Bitmap bitmap = BitmapUtil.turnBitmapByHorizontalMirror(faceBitmap);
                        saveBitmapToVideoDir(bitmap, String.format("face%d.png", curLittlePhase.getUserRole()));
                        curLittlePhase.setLittlePhaseResultCode(1);
                        setAiOrFaceDistinguishPassed();
                        getFaceAuthHash();
                    }
                });
            }

            @Override
            public void onLoginTimeout() {
                if (tmp != uniqueIdentifier) {
                    CLog.e("已进入下个环节，不处理上个环节的结果");
                    return;
                }
                handleLoginTimeout();
            }
        }).facePair(faceBitmap, curLittlePhase.getUserRole(), orderRecordId);
    }

    private void showCaFileInBoardContainer(RemoteGetSignConfirmResult remoteGetSignConfirmResult, boolean flag) {
        // 显示ca
        clFileShowLittlePhase.setVisibility(View.VISIBLE);
        tvFileShowLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
        fileShowRecognitionBoxWhenRejected();
        // The box is hidden after the rejection handler runs, so it stays gone whatever that call
        // set.
        tvFileShowRecognitionBox.setVisibility(View.GONE);
        pdfBoardView.setVisibility(View.VISIBLE);
        pdfBoardView.setSignShowOperation(true);
        // flag drives both whether the board can be used and whether the read note view is shown.
        pdfBoardView.setEnable(flag);
        pdfBoardView.addPdfImageFiles(remoteGetSignConfirmResult.getRemoteFileInfo().getTotalPages(), remoteGetSignConfirmResult.getRemoteFileInfo().getUrl(), true);
        pdfBoardView.setIfShowReadNoteView(flag);
        addMsgQueue(MsgFactory.createMsgShowConfirm(uniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
        playNativeSoundInFileShowLittlePhase(0);
    }

    private void showDialogWhenGestureDownOrExit() {
        // The wording depends on isRecording. Confirming leaves the room before the activity
        // finishes.
        showTwoButtonDialog(getString(R.string.tip), isRecording ? "当前录制还未完成，退出后视频将不会保存，您确定要终止视频录制吗？" : "退出房间会导致邀请二维码失效，如再次进入房间，请重新生成和发送二维码", getString(R.string.cancel), getString(R.string.confirm), null, new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                exitRoom();
                finish();
            }
        });
    }

    /**
     * Written from timer callbacks and read elsewhere, so it is volatile.
     */
    private volatile boolean msgLoopFree;

    private StTimerHelper msgLooperHelper;

    private StTimerHelper mHeartBeatTimer;

    /**
     * Token for the current step. Callbacks compare their captured copy against it.
     */
    private int uniqueIdentifier = 0;

    private AsrHelper mAsrHelper;

    private final byte[] msgLock;

    long msgUniqueIdentifier;

    private final LinkedBlockingQueue<String> msgQueue;

    // 每5秒上报一次心跳
    private void startHeartBeatTimer() {
        (mHeartBeatTimer = StTimerHelper.config(RemoteVideoRoomActivity.this).setMaxTime(Integer.MAX_VALUE).setUnit(5000L).addListener(new IStTimerListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int elapsedTime) {
                agentAlive();
            }

            @Override
            public void onCompletion() {
            }

        })).start();
    }

    private void startLoop() {
        // With nothing queued, no timer is started and the loop is only marked free.
        if (msgQueue.isEmpty()) {
            msgLoopFree = true;
        } else {
            (msgLooperHelper = StTimerHelper.config(RemoteVideoRoomActivity.this).setMaxTime(Integer.MAX_VALUE).setUnit(3000L).addListener(new IStTimerListener() {
                @Override
                public void onStart() {
                    synchronized (msgLock) {
                        msgLoopFree = false;
                    }
                }

                @Override
                public void onProgress(int elapsedTime) {
                    synchronized (msgLock) {
                        if (isFinishing()) {
                            return;
                        }
                        // When the queue has drained, the timer stops and the loop is marked free.
                        // Both happen under msgLock, so a sender checking the flag under that lock
                        // sees a consistent state.
                        if (msgQueue.isEmpty()) {
                            stopLoop();
                            msgLoopFree = true;
                        } else {
                            // peek leaves the head in the queue, so the same message is sent again
                            // on every 3 s tick until something removes it. It is rebuilt each
                            // time with the current msgUniqueIdentifier.
                            String m = MsgFactory.reCreateMsg(msgUniqueIdentifier, msgQueue.peek());
                            mRemoteVideoRoomManager.sendGroupMessage(m);
                            CLog.e("A端:" + remoteRoomInfo.getUserId() + " 发送消息：" + m);
                            AsyncLogger.getInstance().Log("", "A端:" + remoteRoomInfo.getUserId() + " 发送消息：" + m);
                        }
                    }
                }

                @Override
                public void onCompletion() {
                }

            })).start();
        }
    }

    private void startRecordAudio() {
        mRemoteVideoRoomManager.startAudioRecording(audioFilePath);
    }
}
