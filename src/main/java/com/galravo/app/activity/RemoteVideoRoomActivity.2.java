package com.galravo.app.activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.galravo.app.manager.SignConfirmManager;
import com.galravo.app.mnn.ClassifierType;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.app.utils.RecordViewControl;
import com.galravo.app.view.PdfBoardView;
import com.galravo.base.business.helper.StFileDownloadHelper;
import com.galravo.base.business.listener.IStFileDownloadListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.ca.CaHelper;
import com.galravo.ca.CaParams;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.sdk.business.entity.FaceHash;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.NotifySignSuccessHelper;
import com.galravo.sdk.business.listener.INotifySignSuccessListener;
import com.galravo.sdk.util.AiOrderFileManager;
import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 远程视频主 Activity
 *
 */
public class RemoteVideoRoomActivity extends BaseActivity {

    private RemoteRoomInfo remoteRoomInfo;

    private Video mVideo;

    private Order order;

    private long orderRecordId;

    private long videoIndex;


    private RemoteVideoRoomManager mRemoteVideoRoomManager;
    private MnnHelperManager mMnnHelperManager;
    private SignConfirmManager mSignConfirmManager;

    PdfBoardView pdfBoardView;

    private ConstraintLayout clStateLittlePhase;
    private ConstraintLayout clFacePairLittlePhase;
    private FrameLayout flFacePairLittlePhase;
    private ImageView ivFacePairHeadBoxLine;
    private TextView tvFacePairLittlePhaseTtsContent;
    private TextView tvStateLittlePhaseTitle;
    private ScrollView svStateLittlePhaseTtsContent;
    private TextView tvStateLittlePhaseTtsContent;
    private RecordViewControl viewControl;
    private ConstraintLayout clAskLittlePhase;
    private TextView tvAskLittlePhaseTitle;
    private ScrollView svAskLittlePhaseTtsContent;
    private TextView tvAskLittlePhaseTtsContent;
    private TextView tvAskLittlePhaseHint;
    private View llAskLittlePhase;
    private Button btnNextStep;
    private ConstraintLayout clCardShowLittlePhase;
    private TextView tvCardShowLittlePhaseTtsContent;
    private TextView tvCardShowRecognitionBox;
    private ConstraintLayout clFileShowLittlePhase;
    private TextView tvFileShowLittlePhaseTtsContent;
    private TextView tvFileShowRecognitionBox;
    private ConstraintLayout clCommonLittlePhase;
    private TextView tvCommonLittlePhaseTtsContent;
    private ImageView ivSign;
    private ImageView ivRemoteCa;
    private CaHelper mCaHelper;
    private String caImageUrl;
    private ImageView showHideControl;

    long msgUniqueIdentifier;

    /**
     * Called with each classification result in card-show phases. stepId is passed on to the
     * simulated next-step click once recognition passes.
     */
    private void dealWith3SecondEvent(final int stepId, boolean isClassifySuccess) {
        if (!isClassifySuccess) {
            // 如果板没有检测出任何类型，则分类开关重新打开
            recognitionResultList.clear();
            // Setting classifyCompleted back to true lets the next frame be classified. On the
            // third success it stays false until the toast is dismissed, so no further result can
            // be recorded while the toast is showing.
            classifyCompleted = true;
        } else {
            recognitionResultList.add(true);
            // Recognition passes only after three consecutive successful classifications. Any
            // failure clears the list, so a streak of 2 followed by one failure starts again from
            // zero.
            if (recognitionResultList.size() == 3) {
                // Local step counters are 0-based, while messages carry 1-based steps, hence the
                // +1. For example, big step 0 and little step 2 go out as 1 and 3.
                addMsgQueue(MsgFactory.createMsgWhenAiHasAResult(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, 1, " "));

                View.OnAttachStateChangeListener onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        CLog.e("证件识别成功 toast出现");
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        // The phase is advanced only when the success toast detaches. The result
                        // code, classifier reset and simulated next-step click all wait for the
                        // toast to disappear.
                        classifyCompleted = true;
                        CLog.e("证件识别成功 toast消失");
                        curLittlePhase.setLittlePhaseResultCode(1);
                        initClassifierType();
                        setAiOrFaceDistinguishPassed();
                        simulateClickButtonOfNextStep(stepId);
                    }
                };
                showClassifySuccessToast("识别通过", onAttachStateChangeListener);
                recognitionResultList.clear();// 清空识别结果
            } else {
                classifyCompleted = true;
            }
        }
    }

    // 处理远端发来的消息
    private void dealWithReceivedMsg(String msg) {
        if (MsgFactory.isMsgStartRecord(msg)) {
            askScreenRecordPermission();
        } else if (MsgFactory.isMsgPhaseAction(msg)) {
            int bigPhaseStep = MsgFactory.getBigPhaseStep(msg);
            int littlePhaseStep = MsgFactory.getLittlePhaseStep(msg);
            // An incoming phase action is ignored when it names the current step or an earlier
            // one. Only a later step triggers one jumpToNextStep call, whatever the gap.
            if (curBigPhaseStep + 1 > bigPhaseStep) {
                return;
            }
            // Within the same big step, the remote little step must be strictly ahead. Remote 2
            // against local index 1, which is 2 in 1-based terms, is dropped.
            if (curBigPhaseStep + 1 == bigPhaseStep && curLittlePhaseStep + 1 >= littlePhaseStep) {
                return;
            }
            jumpToNextStep();
        } else if (MsgFactory.isMsgPhaseShowAsrAnswer(msg)) {
            int bigPhaseStep = MsgFactory.getBigPhaseStep(msg);
            int littlePhaseStep = MsgFactory.getLittlePhaseStep(msg);
            // An ASR answer is shown only when it names exactly the current big and little step,
            // so stale answers from earlier steps are discarded.
            if (curBigPhaseStep + 1 == bigPhaseStep && curLittlePhaseStep + 1 == littlePhaseStep) {
                if (curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.SIGN_SHOW.getValue()) {
                    showAsrAnswerInImageShowPhase();
                } else {
                    showAsrAnswer();
                }
            }
        } else if (!MsgFactory.isMsgShowPdfFile(msg) && !MsgFactory.isMsgHidePdfFile(msg)
                && !MsgFactory.isMsgJumpToPageInPdfFile(msg)) {
            if (MsgFactory.isMsgEndPhaseAction(msg)) {
                allBigPhaseCompleted();
            } else if (MsgFactory.isMsgPhaseRestartFacePair(msg)) {
                restartFacePair();
            } else if (MsgFactory.isMsgSignatureParams(msg)) {
                simulateClickButtonOfNextStep(uniqueIdentifier);
            } else if (MsgFactory.isMsgStopPhase(msg)) {
                // The PDF board is hidden and reset before advancing, so the next phase does not
                // start on the previous file's pages.
                pdfBoardView.setVisibility(View.INVISIBLE);
                pdfBoardView.resetView();
                simulateClickButtonOfNextStep(uniqueIdentifier);
            } else if (!MsgFactory.isMsgStartPhase(msg) && MsgFactory.isMsgShowConfirm(msg)) {
                CLog.e("小程序已正确显示提交按钮");
            }
        }
    }

    /**
     * This does nothing when the room manager was never created.
     */
    private void destroyRoomManager() {
        if (mRemoteVideoRoomManager != null) {
            mRemoteVideoRoomManager.onDestroy();
        }
    }

    private final Map<Integer, FaceHash> roleFaceHashMap;

    private final List<Boolean> recognitionResultList;

    /**
     * One notify request is sent per role face entry. Failures are only logged and are not
     * retried.
     */
    private void commitAllSignatureData() {
        for (FaceHash faceHash : roleFaceHashMap.values()) {
            commitSignatureData(faceHash.getEnvId());
        }
    }

    private void commitSignatureData(final String envId) {
        NotifySignSuccessHelper
                .config(this)
                .addListener(new INotifySignSuccessListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailure(long errorCode, String errorMsg) {
                        CLog.e("签字数据:" + envId + "提交失败：" + errorMsg);
                    }

                    @Override
                    public void onSuccess(String msg) {
                        CLog.e("签字数据:" + envId + "提交成功：" + msg);
                    }

                    @Override
                    public void onLoginTimeout() {

                    }
                })
                .notifySignSuccess(String.valueOf(orderRecordId), envId);
    }


    private void cardShowRecognitionBoxWhenPassed() {
        tvCardShowRecognitionBox.setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_green);
    }

    private void cardShowRecognitionBoxWhenRejected() {
        tvCardShowRecognitionBox.setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_red);
    }

    private boolean classifyCompleted = true;

    LittlePhase curLittlePhase;

    /**
     * -1 means no big or little phase has started yet; the first step makes both 0.
     */
    int curBigPhaseStep = -1;
    int curLittlePhaseStep = -1;

    private int uniqueIdentifier = 0;

    private boolean isGettingFace = false;


    private boolean downLoadWechatImage = false;

    private void downLoadWeChatImage() {
        // A flag guards against overlapping downloads. It is cleared in both onSuccess and
        // onFailure, so a failed save can be retried.
        if (downLoadWechatImage) {
            return;
        }
        downLoadWechatImage = true;
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File saveFile = new File(path.getAbsoluteFile(), "SeekTruth");
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        } else {
            //删除历史文件及文件夹
            File[] children = saveFile.listFiles();
            StFileUtil.deleteDir(saveFile, false);
            if (children != null && children.length > 0) {
                for (File child : children) {
                    StFileUtil.scanMediaFile(this, child);
                }
            }
        }

        // The file name embeds SystemClock.elapsedRealtime() in milliseconds, for example
        // 思图场景智能面签_123456.jpg, so repeated saves get distinct names.
        String downLoadTitle = "思图场景智能面签_" + SystemClock.elapsedRealtime() + ".jpg";
        final File downLoadFile = new File(saveFile, downLoadTitle);
        if (downLoadFile.exists()) {
            downLoadFile.delete();
        }

        StFileDownloadHelper.config(this)
                .addListener(new IStFileDownloadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailure(long errorCode, String errorMsg) {
                        StToastUtil.showShort(RemoteVideoRoomActivity.this, "二维码保存失败，请检查网络和存储卡权限！");
                        downLoadWechatImage = false;
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onSuccess() {
                        StToastUtil.showShort(RemoteVideoRoomActivity.this, "邀请二维码图片保存相册成功，请进入相册分享");
                        StFileUtil.scanMediaFile(RemoteVideoRoomActivity.this, downLoadFile);
                        downLoadWechatImage = false;
                    }
                })
                .download(downLoadFile.getAbsolutePath(), remoteRoomInfo.getWeChatUrl());
    }


    private void dispatchLittlePhaseEvent() {
        if (LittlePhase.PHASE_TYPE.ASK.getValue() == curLittlePhase.getLittlePhaseType()) {// 询问
            clAskLittlePhase.setVisibility(View.VISIBLE);
            tvAskLittlePhaseTitle.setText(curLittlePhase.getLittlePhaseTitle());
            svAskLittlePhaseTtsContent.scrollTo(0, 0);
            tvAskLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            tvAskLittlePhaseHint.setVisibility(View.GONE);
            // With TTS on, playback drives the phase. With TTS off, a 5-second countdown takes its
            // place. RECOGNIZE has no countdown branch at all.
            if (mVideo.isTtsOpened()) {
                playNativeSoundInAskLittlePhase(0);
            } else {
                start5sCountdown();
            }

            viewControl = RecordViewControl.createShowHide()
                    .setBgRes(com.galravo.zxbc.R.color.color28)
                    .setHideView(llAskLittlePhase)
                    .setShowBgView(tvAskLittlePhaseHint);

        } else if (LittlePhase.PHASE_TYPE.STATE.getValue() == curLittlePhase.getLittlePhaseType()) {// 告知
            clStateLittlePhase.setVisibility(View.VISIBLE);
            tvStateLittlePhaseTitle.setText(curLittlePhase.getLittlePhaseTitle());
            svStateLittlePhaseTtsContent.scrollTo(0, 0);
            tvStateLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            if (mVideo.isTtsOpened()) {
                playNativeSoundInStateLittlePhase(0);
            } else {
                start5sCountdown();
            }
            viewControl = RecordViewControl.createShowHide().setHideView(clStateLittlePhase);
        } else if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {
            // 文件展示
            clFileShowLittlePhase.setVisibility(View.VISIBLE);
            tvFileShowLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            fileShowRecognitionBoxWhenRejected();

            // Without a remote file, only the blinking recognition box is shown. With one, the PDF
            // board is shown instead and the remote side is told to display its confirm button.
            if (curLittlePhase.getRemoteFileInfo() == null) {
                tvFileShowRecognitionBox.setVisibility(View.VISIBLE);
                viewControl = RecordViewControl.createStartBlink(tvFileShowRecognitionBox);
            } else {
                tvFileShowRecognitionBox.setVisibility(View.GONE);

                pdfBoardView.setVisibility(View.VISIBLE);
                // Only a role present on this device may interact with the PDF board and see the
                // read note view.
                pdfBoardView.setEnable(isRoleInLocal(curLittlePhase.getUserRole()));
                pdfBoardView.addPdfImageFiles(curLittlePhase.getRemoteFileInfo().getTotalPages(), curLittlePhase.getRemoteFileInfo().getUrl(), false);
                pdfBoardView.setIfShowReadNoteView(isRoleInLocal(curLittlePhase.getUserRole()));
                addMsgQueue(MsgFactory.createMsgShowConfirm(uniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
            }

            playNativeSoundInFileShowLittlePhase(0);
        } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {
            // 展示证件
            clCardShowLittlePhase.setVisibility(View.VISIBLE);
            tvCardShowLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            cardShowRecognitionBoxWhenRejected();
            tvCardShowRecognitionBox.setVisibility(View.VISIBLE);

            if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                turnCardShowRecognitionBoxToHorizontal();
                if (mVideo.isTtsOpened()) {
                    playNativeSoundInCardShowLittlePhase(0, ClassifierType.ID_CARD_FRONT);
                } else {
                    // When TTS is off, the classifier is switched to this card type immediately.
                    // When TTS is on, the type is handed to playback instead.
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_FRONT);
                    start5sCountdown();
                }
            } else if (LittlePhase.ID_TYPE.ID_CARD_BACK.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                turnCardShowRecognitionBoxToHorizontal();
                if (mVideo.isTtsOpened()) {
                    playNativeSoundInCardShowLittlePhase(0, ClassifierType.ID_CARD_BACK);
                } else {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_BACK);
                    start5sCountdown();
                }
            } else if (LittlePhase.ID_TYPE.LICENSE_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                turnCardShowRecognitionBoxToVertical();
                if (mVideo.isTtsOpened()) {
                    playNativeSoundInCardShowLittlePhase(0, ClassifierType.LICENSE_FRONT);
                } else {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.LICENSE_FRONT);
                    start5sCountdown();
                }
            } else if (LittlePhase.ID_TYPE.LICENSE_BACK.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                turnCardShowRecognitionBoxToVertical();
                if (mVideo.isTtsOpened()) {
                    playNativeSoundInCardShowLittlePhase(0, ClassifierType.LICENSE_BACK);
                } else {
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.LICENSE_BACK);
                    start5sCountdown();
                }
            }
            viewControl = RecordViewControl.createStartBlink(tvCardShowRecognitionBox);
        } else if (LittlePhase.PHASE_TYPE.COMMON.getValue() == curLittlePhase.getLittlePhaseType()) {
            // 通用小阶段
            clCommonLittlePhase.setVisibility(View.VISIBLE);
            tvCommonLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            if (mVideo.isTtsOpened()) {
                playNativeSoundInCommonLittlePhase(0);
            } else {
                start5sCountdown();
            }
        } else if (LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == curLittlePhase.getLittlePhaseType()) {
            // 人脸比对
            clFacePairLittlePhase.setVisibility(View.VISIBLE);
            ivFacePairHeadBoxLine.startAnimation(AnimationUtils.loadAnimation(this, com.galravo.zxbc.R.anim.anim_head_box));
            tvFacePairLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            isGettingFace = true;
            if (mVideo.isTtsOpened()) {
                playNativeSoundInFacePairLittlePhase(uniqueIdentifier, 0);
            }

            viewControl = RecordViewControl.createStartBlink(flFacePairLittlePhase);
        } else if (LittlePhase.PHASE_TYPE.READ.getValue() == curLittlePhase.getLittlePhaseType()) {
            // 朗读小阶段
            clStateLittlePhase.setVisibility(View.VISIBLE);
            tvStateLittlePhaseTitle.setText(curLittlePhase.getLittlePhaseTitle());
            svStateLittlePhaseTtsContent.scrollTo(0, 0);
            tvStateLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            start5sCountdown();
            viewControl = RecordViewControl.createShowHide().setHideView(clStateLittlePhase);
        } else if (LittlePhase.PHASE_TYPE.SIGN.getValue() == curLittlePhase.getLittlePhaseType()) {
            // 签章小阶段
            btnNextStep.setVisibility(View.INVISIBLE);
            clCommonLittlePhase.setVisibility(View.VISIBLE);
            tvCommonLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            if (curLittlePhase.getRemoteCAInfo().isCaSignatureWay()) {
                showCaBoard();
            } else {
                ivSign.setVisibility(View.GONE);
            }

            if (mVideo.isTtsOpened()) {
                playNativeSoundInSignLittlePhase(0);
            } else {
                start5sCountdown();
            }
        } else if (LittlePhase.PHASE_TYPE.SIGN_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {// 签字回显
            // A new SignConfirmManager is created and registered as a lifecycle observer each time
            // this phase is entered.
            mSignConfirmManager = new SignConfirmManager(this);
            getLifecycle().addObserver(mSignConfirmManager);
            // The echo phase is marked as machine-passed with result code 2 before the CA picture
            // download begins.
            curLittlePhase.setPassedByMachine(1);
            curLittlePhase.setLittlePhaseResultCode(2);
            downloadCaPicture();
        }

        // COMMON, SIGN and SIGN_SHOW do not assign viewControl, so whatever control the previous
        // phase set is reattached here.
        if (viewControl != null) {
            viewControl.setShowHideControl(showHideControl);
        }
    }

    private boolean isGettingRemoteCa;

    /**
     * volatile makes writes from the download callbacks visible to whichever thread next calls
     * downloadCaImageAndShow.
     */
    private volatile boolean isDownloadingCaImage;

    private final CaHelper.ICaCallback iCaCallback;

    private void createCaHelper() {
        CaParams caParams = new CaParams();
        // The CA order id is the order id with "_01" appended. For example, order A123 becomes
        // A123_01.
        caParams.orderId = String.format("%s_01", order.getOrderId());
        caParams.certEncAlgc = "SM2";
        caParams.chanelNo = "100003";
        mCaHelper = new CaHelper(this, caParams);
        mCaHelper.addCallback(iCaCallback);
    }


    private void downloadCaImageAndShow(String url) {
        // A download starts only while a remote CA is being fetched, the URL is non-empty, and it
        // differs from the last URL accepted.
        if (isGettingRemoteCa && !TextUtils.isEmpty(url) && !url.equals(caImageUrl)) {
            if (isDownloadingCaImage) {
                CLog.e("CA 图片正在下载中");
                return;
            }

            long startDownLoadTime = System.currentTimeMillis();

            final File caPic = AiOrderFileManager
                    .getInstance()
                    .addPicFileInAiPicDir(this, String.valueOf(orderRecordId), videoIndex, "remoteCa.txt");
            // If the pic file cannot be created, nothing is downloaded and caImageUrl stays
            // unchanged, so the same URL can be tried again.
            if (caPic == null) {
                return;
            }

            // The URL is recorded before the download finishes. If this URL fails, calling again
            // with the same URL returns early at the check above.
            this.caImageUrl = url;
            CLog.e("远程ca图片下载下载链接为" + caImageUrl);

            StFileDownloadHelper.config(this)
                    .addListener(new IStFileDownloadListener() {
                        @Override
                        public void onStart() {
                            CLog.e("远程签名图片开始下载");
                            // The in-progress flag is set from onStart and cleared in both
                            // onSuccess and onFailure.
                            isDownloadingCaImage = true;
                        }

                        @Override
                        public void onSuccess() {
                            isDownloadingCaImage = false;
                            Bitmap bitmap = StImageUtil.imagePath2Bitmap(caPic.getAbsolutePath());
                            CLog.e("远程签名图片下载完成,耗时：" + (System.currentTimeMillis() - startDownLoadTime) + "ms");
                            // If the downloaded file cannot be decoded, the previous image stays
                            // on screen and only a log line is written.
                            if (bitmap != null) {
                                ivRemoteCa.setImageBitmap(bitmap);
                            } else {
                                CLog.e("远程签名图片下载完成,解析bitmap失败");
                            }
                        }

                        @Override
                        public void onFailure(long errorCode, String errorMsg) {
                            CLog.e("远程签名图片下载失败，失败原因：" + errorMsg);
                            isDownloadingCaImage = false;
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    })
                    .download(caPic.getAbsolutePath(), caImageUrl);
        }
    }


}
