package com.galravo.app.activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import com.galreza.cv.R;
import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.util.BitmapUtil;
import com.galravo.app.manager.SignConfirmManager;
import com.galravo.app.mnn.ClassifierCode;
import com.galravo.app.mnn.ClassifierResult;
import com.galravo.app.mnn.ClassifierType;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.app.mnn.RemoteMnnClassifierHelper;
import com.galravo.app.service.FloatViewService;
import com.galravo.app.utils.RecordViewControl;
import com.galravo.app.view.PdfBoardView;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StAudioPlayer;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.rtc2.SurfaceViewData;
import com.galravo.rtc2.entity.RoleInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.render.MyTextureView;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.sdk.business.entity.BigPhase;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.InitSignHelper;
import com.galravo.sdk.business.listener.IInitSignListener;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.sdk.util.FileNameCache;
import com.tencent.trtc.TRTCCloudDef;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for a remote video room. It walks the video's big and little phases step by step, renders
 * the current speaker's stream, and runs on-device classification on the remote frames.
 */
public class RemoteVideoRoomActivity extends BaseActivity {


    /**************************************以下TCR业务参数*******************************************/
    private RemoteVideoRoomManager mRemoteVideoRoomManager;
    private MyTextureView surfaceView; //本地视频界面
    private String currentUserId;

    private MyFloatViewServiceConnection myFloatViewServiceConnection;
    private FloatViewService.MyFloatViewServiceBinder myFloatViewServiceBinder;

    private RemoteMnnClassifierHelper mRemoteMnnClassifierHelper;
    private MnnHelperManager mMnnHelperManager;

    private final StAudioPlayer mAudioPlayer = new StAudioPlayer();

    /**
     * Starts true. Each result branch that does not go on to the 3-second handling sets it back to
     * true.
     */
    private boolean classifyCompleted = true;


    private boolean comeFromApp;//是否从app主动进入该页面
    private long orderRecordId;
    private int situation;
    private SignConfirmManager mSignConfirmManager;

    private Bitmap mBitmap;

    /*****************************************以下视频信息*************************************************/
    int curBigPhaseStep = -1;
    /**
     * -1 for both steps means no phase has started yet. preCalculateNextPhaseStep then yields 0/0.
     */
    int curLittlePhaseStep = -1;
    private int calculatedNextBigPhaseStep;
    private int calculatedNextLittlePhaseStep;
    private BigPhase curBigPhase;
    LittlePhase curLittlePhase;
    private int curVideoRecordingTime;
    /****************************************以下业务参数*****************************************/
    PdfBoardView pdfBoardView;
    private Video mVideo;

    private Button btnNextStep;
    private RecordViewControl viewControl;

    // 通过力度识别的唯一标识
    private int uniqueIdentifier = 0;
    long msgUniqueIdentifier;
    private final FileNameCache fileNameCache = new FileNameCache();
    private final Map<String, RoleInfo> roleMap = new HashMap<>();
    /**
     * Time of the last classification run. It limits classifyBitmap to at most one call every 3000
     * ms.
     */
    private long lastFaceDectTime = 0;
    /**
     * Holds the latest frame per user id. Each new frame overwrites the one before, so
     * classification always sees one current frame per role.
     */
    private final Map<String, SurfaceViewData> roleFrameDataMap = new HashMap<>();

    private boolean isRecording = false;
    private boolean isGettingFace = false;

    /**
     * With no sign phase, recording is prepared straight away. Otherwise it is prepared only after
     * sign init succeeds. On failure the message is shown as a toast, and on login timeout only
     * the dialog is closed. Neither path goes on to recording.
     */
    private void initSign() {
        if (!existSignPhase()) {
            readyToRecordVideo();
            return;
        }
        InitSignHelper.config(this)
                .addListener(new IInitSignListener() {

                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess() {
                        closeLoadingDialog();
                        readyToRecordVideo();
                    }

                    @Override
                    public void onFailure(long initSignCode, String initSignMsg) {
                        closeLoadingDialog();
                        StToastUtil.showShort(RemoteVideoRoomActivity.this, initSignMsg);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                    }
                }).initSign(String.valueOf(orderRecordId));
    }

    /**
     * Needs the local user id to be present in roleMap. The role counts as local when its number
     * appears as text inside that user's situation string.
     */
    private boolean isRoleInLocal(int userRole) {
        return roleMap.get(mRemoteVideoRoomManager.getLocalUserId())
                .getSituation().contains(String.valueOf(userRole));
    }

    /**
     * The pass status is saved before the step fields are overwritten, so it is stored for the
     * phase being left.
     */
    private void jumpToNextStep() {
        saveAiOrFaceDistinguishPassStatus();

        curBigPhaseStep = calculatedNextBigPhaseStep;
        curLittlePhaseStep = calculatedNextLittlePhaseStep;

        // A big step equal to the list size means every phase is done. Only the end-phase message
        // is sent, and no phase object is loaded.
        if (curBigPhaseStep == mVideo.getBigPhaseList().size()) {
            addMsgQueue(MsgFactory.createMsgWhenJumpToEndPhase(msgUniqueIdentifier));
        } else {
            curBigPhase = mVideo.getBigPhaseList().get(curBigPhaseStep);
            curLittlePhase = curBigPhase.getLittlePhaseList().get(curLittlePhaseStep);
            currentUserId = getUserIdByRole(curLittlePhase.getUserRole());
            // The stream filter in onRemoteVideoFrame uses this id, so it has to follow the role
            // of the new little phase.
            mRemoteVideoRoomManager.setCurrentUserId(currentUserId);
            curLittlePhase.setLittlePhaseResultCode(0);
            initClassifierType();
            hideAllLittlePhaseView();

            // The next button stays hidden until the phase's TTS chain finishes and shows it
            // again.
            btnNextStep.setVisibility(View.INVISIBLE);
            dispatchLittlePhaseEvent();
            saveBeginTimeOfCurrentStep();
        }
    }

    /**
     * currentUserId must be non-null here. Only that user's frames are drawn, on the main view and
     * on the float view when it is bound. Every user's frame is cached regardless.
     */
    private void onRemoteVideoFrame(boolean isLocal, String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        // 用户过滤
        if (currentUserId.equals(userId)) {
            surfaceView.render(isLocal, frame);
            // The binder is read once into a local, so the null check and the call use the same
            // reference.
            FloatViewService.MyFloatViewServiceBinder serviceBinder = myFloatViewServiceBinder;
            if (myFloatViewServiceConnection != null && serviceBinder != null) {
                serviceBinder.updateSurface(isLocal, frame);
            }
        }
        roleFrameDataMap.put(userId, new SurfaceViewData(isLocal, frame.data, frame.width, frame.height, frame.rotation, streamType));
        // Example: with the last run at t=10000 ms, a frame at 12500 is skipped and a frame at
        // 13001 triggers classification.
        if (isRecording && System.currentTimeMillis() - lastFaceDectTime > 3000) {
            lastFaceDectTime = System.currentTimeMillis();
            mRemoteMnnClassifierHelper.classifyBitmap(situation, roleMap, roleFrameDataMap);
        }
    }


    /**
     * Acts only in a sign-show phase whose role is held by the local user, and passes along
     * whether the PDF is on its last page.
     */
    private void onNextPageSignConfirmProcess() {
        boolean isSignShowLittlePhase = curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.SIGN_SHOW.getValue();
        if (isSignShowLittlePhase && isRoleInLocal(curLittlePhase.getUserRole())) {
            boolean lastPage = pdfBoardView.isLastPage();
            mSignConfirmManager.onNextPage(lastPage);
        }
    }

    private void parseClassifierResult(ClassifierResult classifierResult) {
        // A face is cropped only while a face is being requested in a RECOGNIZE phase.
        if (isGettingFace && LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == curLittlePhase.getLittlePhaseType()) {
            Map<Integer, ClassifierBox> hashMap = classifierResult.getClassifierBoxHashMap();
            if (hashMap.size() >= 1) {
                Bitmap m = getCroppedBitmap(mBitmap, hashMap);
                if (m != null) {
                    CLog.e("正确截取到人脸");
                    if (isGettingFace) {
                        startFacePair(uniqueIdentifier, m);
                        // Cleared after the first face is sent, so one request starts one face
                        // pairing.
                        isGettingFace = false;
                    } else {
                        CLog.e("无效人脸数据");
                    }
                } else {
                    CLog.e("没有正确截取到人脸");
                }
            } else {
                CLog.e("没有截取到人脸");
            }
        }
        // 异步进行，可能存在的情况是在别的步骤得到了一个上一个步骤的结果。
        if (uniqueIdentifier == classifierResult.getUniqueIdentifier()) {
            mBitmap = classifierResult.getBitmap();
            int resultCode = classifierResult.getResultCode();
            if (ClassifierCode.GESTURE_UP.getValue() == resultCode) {
                // Step numbers in the message are 1-based, for example big step 0 and little step
                // 2 are sent as 1 and 3.
                addMsgQueue(MsgFactory.createMsgWhenAiHasAResult(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, 3, " "));

                showClassifySuccessToast("手势通过", new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        CLog.e("手势识别成功 toast出现");
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        CLog.e("手势识别成功 toast消失");
                        classifyCompleted = true;
                        // Moving on waits until the success toast has left the window. The
                        // result's own identifier is passed along so the click is tied to this
                        // result.
                        simulateClickButtonOfNextStep(classifierResult.getUniqueIdentifier());
                    }
                });

            } else if (ClassifierCode.GESTURE_DOWN.getValue() == resultCode) {
                classifyCompleted = true;
                showDialogWhenGestureDownOrExit();
            } else if (ClassifierCode.ID_CARD_FRONT.getValue() == resultCode) {
                if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                    cardShowRecognitionBoxWhenPassed();

                    // 裁剪照片
                    ClassifierBox classifierBox = classifierResult.getClassifierBox();
                    if (classifierBox != null) {
                        Bitmap m = getCroppedBitmap(mBitmap, classifierBox);
                        if (m != null) {
                            // A photo is saved only while the phase has no image names yet, so
                            // later passes in the same phase do not add more files.
                            if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                                saveBitmapToVideoDir(BitmapUtil.turnBitmapByHorizontalMirror(m), fileNameCache.putIdCardFrontPhotoNameInList());
                            }
                        } else {
                            // 没有正确裁剪到证件照
                            if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                                // When cropping fails, the whole frame is mirrored and saved
                                // instead. mBitmap keeps the mirrored copy.
                                mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
                                saveBitmapToVideoDir(mBitmap, fileNameCache.putIdCardFrontPhotoNameInList());
                            }
                        }
                    } else {
                        // 没有裁剪到证件照
                        if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                            mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
                            saveBitmapToVideoDir(mBitmap, fileNameCache.putIdCardFrontPhotoNameInList());
                        }
                    }
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }
            } else if (ClassifierCode.ID_CARD_BACK.getValue() == resultCode) {
                if (uniqueIdentifier == classifierResult.getUniqueIdentifier()) {
                    if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                        mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
                        saveBitmapToVideoDir(mBitmap, fileNameCache.putIdCardBackPhotoNameInList());
                    }
                    cardShowRecognitionBoxWhenPassed();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }

            } else if (ClassifierCode.LICENSE_FRONT.getValue() == resultCode) {
                if (uniqueIdentifier == classifierResult.getUniqueIdentifier()) {
                    if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                        mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
                        saveBitmapToVideoDir(mBitmap, fileNameCache.putAgentLicenseFrontPhotoNameInList());
                    }
                    cardShowRecognitionBoxWhenPassed();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }

            } else if (ClassifierCode.LICENSE_BACK.getValue() == resultCode) {
                if (uniqueIdentifier == classifierResult.getUniqueIdentifier()) {
                    if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                        mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
                        saveBitmapToVideoDir(mBitmap, fileNameCache.putAgentLicenseBackPhotoNameInList());
                    }
                    cardShowRecognitionBoxWhenPassed();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }

            } else if (ClassifierCode.FILE_SHOW.getValue() == resultCode) {
                if (uniqueIdentifier == classifierResult.getUniqueIdentifier()) {
                    if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                        mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
                        saveBitmapToVideoDir(mBitmap, fileNameCache.putCommonPhotoNameInList());
                    }
                    fileShowRecognitionBoxWhenPassed();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), true);
                } else {
                    classifyCompleted = true;
                }
            } else {
                // Restores the current little phase from the step indices when it has not been set
                // yet.
                if (curLittlePhase == null) {
                    curBigPhase = mVideo.getBigPhaseList().get(curBigPhaseStep);
                    curLittlePhase = curBigPhase.getLittlePhaseList().get(curLittlePhaseStep);
                }
                // Rejections get a box and the 3-second handling only in file-show and card-show
                // phases. Any other phase just reopens classification.
                if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {
                    fileShowRecognitionBoxWhenRejected();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), false);
                } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {
                    cardShowRecognitionBoxWhenRejected();
                    dealWith3SecondEvent(classifierResult.getUniqueIdentifier(), false);
                } else {
                    classifyCompleted = true;
                }
            }
        } else {
            classifyCompleted = true;
            CLog.e("已进入下个环节，不处理上个环节的结果");
        }
    }

    // 在录像前先播放原声引导
    private void playNativeSoundBeforeRecording() {
        // Recording, or the permission request for it, starts only from the player's completion
        // callback, after the guide has played.
        mAudioPlayer.play(this, com.galravo.zxbc.R.raw.speech_remote, this::startRecordOrRequestPermission);
    }



    // 陈述题逐条播放原生tts
    private void playNativeSoundInAskLittlePhase(int uniqueIndex) {
        // ***播放 tts
        if (mVideo.isTtsOpened()) {
            String ttsName = curLittlePhase.getLittlePhaseMp3Name();
            // TTS clips are chained as name_index. Each finished clip plays index+1, and the first
            // missing or empty file ends the chain. Example: with name_1 and name_2 present,
            // starting at 1 plays both and stops at name_3. With TTS off this method does nothing.
            String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndex);
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                // 自己来显示答案
                if (comeFromApp) {
                    addMsgQueue(MsgFactory.createMsgWhenShowAsrAnswer(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
                } else {
                    showAsrAnswer();
                }
                // The phase's TTS finish time is the recording time at which the chain ran out.
                curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
                if (viewControl != null) {
                    viewControl.autoHideWhenShowBgView();
                }
            } else {
                mRemoteVideoRoomManager.playBGM(pathOfTts, () -> {
                    int nextIndex = uniqueIndex + 1;
                    // ***播放 tts
                    playAskPhaseSound(nextIndex);
                });
            }
        }
    }

    // 证件展示播放原生tts
    private void playNativeSoundInCardShowLittlePhase(int uniqueIndex, ClassifierType classifierType) {
        // ***播放 tts
        if (mVideo.isTtsOpened()) {
            String ttsName = curLittlePhase.getLittlePhaseMp3Name();
            String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndex);
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                // 自己来更改状态
                btnNextStep.setVisibility(View.VISIBLE);
                // Detection switches to the card classifier only after the clips end.
                mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, classifierType);
                curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
            } else {
                mRemoteVideoRoomManager.playBGM(pathOfTts, () -> {
                    int nextIndex = uniqueIndex + 1;
                    // ***播放 tts2
                    playCardShowSound(nextIndex, classifierType);
                });
            }
        }
    }

    // 普通环节播放原生tts
    private void playNativeSoundInCommonLittlePhase(int uniqueIndex) {
        if (mVideo.isTtsOpened()) {
            String ttsName = curLittlePhase.getLittlePhaseMp3Name();
            String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndex);
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                // 自己来更改按钮状态
                btnNextStep.setVisibility(View.VISIBLE);
                mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
            } else {
                mRemoteVideoRoomManager.playBGM(pathOfTts, () -> {
                    int nextIndex = uniqueIndex + 1;
                    // ***播放 tts2
                    playCommonSound(nextIndex);
                });
            }
        }
    }

    /**
     * Only the second index moves through the chain. The first is passed on unchanged at every
     * step.
     */
    private void playNativeSoundInFacePairLittlePhase(int uniqueIndexBefore, int uniqueIndexAfter) {
        // ***播放 tts
        if (mVideo.isTtsOpened()) {
            String ttsName = curLittlePhase.getLittlePhaseMp3Name();
            String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndexAfter);
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.FACE_RECOGNIZE);
                curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
            } else {
                mRemoteVideoRoomManager.playBGM(pathOfTts, () -> {
                    int nextIndex = uniqueIndexAfter + 1;
                    // ***播放 tts2
                    playFacePairSound(uniqueIndexBefore, nextIndex);
                });
            }
        }
    }

    // 材料展示播放原生tts
    private void playNativeSoundInFileShowLittlePhase(int uniqueIndex) {
        // ***播放 tts
        String ttsName = curLittlePhase.getLittlePhaseMp3Name();
        // Unlike the other chains, this one runs without checking isTtsOpened.
        String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndex);
        if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
            // 自己来更改按钮状态
            btnNextStep.setVisibility(View.VISIBLE);
            mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.FILE_SHOW);
            curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
        } else {
            mRemoteVideoRoomManager.playBGM(pathOfTts, () -> {
                int nextIndex = uniqueIndex + 1;
                // ***播放 tts2
                playFileShowSound(nextIndex);
            });
        }
    }

    // 图片展示播放原生tts
    private void playNativeSoundInImageShowLittlePhase(int uniqueIndex) {
        // ***播放 tts
        if (mVideo.isTtsOpened()) {
            String ttsName = curLittlePhase.getLittlePhaseMp3Name();
            String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndex);
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                // 自己来显示答案
                addMsgQueue(MsgFactory.createMsgWhenShowAsrAnswer(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
                curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
            } else {
                mRemoteVideoRoomManager.playBGM(pathOfTts, () -> {
                    int nextIndex = uniqueIndex + 1;
                    // ***播放 tts
                    playImageShowSound(nextIndex);
                });
            }
        }
    }

    // 签字播放原生tts
    private void playNativeSoundInSignLittlePhase(int uniqueIndex) {
        // ***播放 tts
        if (mVideo.isTtsOpened()) {
            String ttsName = curLittlePhase.getLittlePhaseMp3Name();
            String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndex);
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                // 自己来更改按钮状态
                btnNextStep.setVisibility(View.INVISIBLE);
                mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
            } else {
                mRemoteVideoRoomManager.playBGM(pathOfTts, () -> {
                    int nextIndex = uniqueIndex + 1;
                    // ***播放 tts2
                    playSignSound(nextIndex);
                });
            }
        }
    }

    // 状态确认播放原生tts
    private void playNativeSoundInStateLittlePhase(int uniqueIndex) {
        // ***播放 tts
        if (mVideo.isTtsOpened()) {
            String ttsName = curLittlePhase.getLittlePhaseMp3Name();
            String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndex);
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                // 自己来更改按钮状态
                btnNextStep.setVisibility(View.VISIBLE);
                initClassifierType();
                curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
                // A state phase moves on by itself once its clips end, tagged with the current
                // identifier.
                simulateClickButtonOfNextStep(uniqueIdentifier);
                if (viewControl != null) {
                    viewControl.autoHideWhenShowBgView();
                }
            } else {
                mRemoteVideoRoomManager.playBGM(pathOfTts, () -> {
                    int nextIndex = uniqueIndex + 1;
                    // ***播放 tts2
                    playStateSound(nextIndex);
                });
            }
        }
    }

    // 计算下一步的step值
    private void preCalculateNextPhaseStep() {
        // Either index at -1 means nothing has started yet, so the first step is 0/0.
        if (curBigPhaseStep == -1 || curLittlePhaseStep == -1) {
            calculatedNextBigPhaseStep = 0;
            calculatedNextLittlePhaseStep = 0;
        } else {
            List<LittlePhase> littlePhaseList = mVideo.getBigPhaseList().get(curBigPhaseStep).getLittlePhaseList();
            // Example: with 3 little phases in big step 1 and little step 2, the next step is big
            // 2, little 0. A next big step equal to the list size is treated as the end by
            // jumpToNextStep.
            if (curLittlePhaseStep == littlePhaseList.size() - 1) {
                calculatedNextBigPhaseStep = curBigPhaseStep + 1;
                calculatedNextLittlePhaseStep = 0;
            } else {
                // This increments the stored next value rather than computing from
                // curLittlePhaseStep. It stays in step only while the two were equal after the
                // last jump.
                calculatedNextLittlePhaseStep++;
            }
        }
    }

}
