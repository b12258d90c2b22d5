package com.galravo.app.activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.galreza.cv.R;
import com.galreza.cv.util.BitmapUtil;
import com.galravo.app.mnn.ClassifierType;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StAudioPlayer;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StScreenUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.sdk.business.entity.BigPhase;
import com.galravo.sdk.business.entity.DoubleFaceDetectionResult;
import com.galravo.sdk.business.entity.FaceHash;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.AiOrderRecordDetailQueryHelper;
import com.galravo.sdk.business.helper.QuitRoomSuccessHelper;
import com.galravo.sdk.business.helper.SaveSignDataHelper;
import com.galravo.sdk.business.helper.StartRecordHelper;
import com.galravo.sdk.business.listener.IAiOrderRecordDetailQueryListener;
import com.galravo.sdk.business.listener.ISaveSignDataListener;
import com.galravo.sdk.business.listener.IStartRecordListener;
import com.galravo.sdk.screen.service.STCodecRecordService;
import com.galravo.sdk.screen.service.ScreenRecordService;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.sdk.util.FileNameCache;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteVideoRoomActivity extends BaseActivity {

    private TextView tvTimer;
    private TextView tvCountdown;
    private TextView tvWarnInfo;
    private TextView tvFacePairLittlePhaseTtsContent;
    private TextView tvRecord;
    private Button btnNextStep;
    private TextView tvImageShowLittlePhaseAskHint;
    private TextView tvAskLittlePhaseHint;
    private TextView tvDoubleFaceDetectionResult;
    private ConstraintLayout clFacePairLittlePhase;
    private ImageView ivFacePairHeadBoxLine;

    private boolean comeFromApp;
    //当前视频内的时间
    private int curVideoRecordingTime;
    //远程身份验证需要用到的信息
    private RemoteRoomInfo remoteRoomInfo;

    private Video mVideo;
    private BigPhase curBigPhase;

    private long videoIndex;
    private long orderRecordId;
    private int source;
    private MyScreenRecordBroadcastReceiver myScreenRecordBroadcastReceiver;

    private final StAudioPlayer mAudioPlayer = new StAudioPlayer();

    //标志着AI审核或人脸核验是不是通过，正在录制过程中，只要有一个不通过就算不通过
    private boolean isAiOrFaceDistinguishPassed = false;

    /**
     * -1 means no big phase has started yet. The same holds for curLittlePhaseStep.
     */
    int curBigPhaseStep = -1;
    LittlePhase curLittlePhase;
    int curLittlePhaseStep = -1;

    //唯一标识，每个小阶段独有每次用户交互的，比如签字、拍照等
    private int uniqueIdentifier = 0;

    private final FileNameCache fileNameCache = new FileNameCache();

    private boolean isGettingFace = false;

    //人脸姿势不正确提示
    TextView tvClassifyHintAndResult;

    //远程身份验证
    private RemoteVideoRoomManager mRemoteVideoRoomManager;

    MediaScannerConnection mediaScannerConnection;
    private STCodecRecordService.STCodecRecordCallback mCodecServiceCallback;
    private ScreenRecordService.IService mIService;

    private Bitmap mBitmap;

    long msgUniqueIdentifier;
    //记录双人识别结果
    private final List<String> doubleFaceDetectionList = new ArrayList<>();

    //CA
    private ImageView ivSign;
    private ImageView ivRemoteCa;
    private String faceHash;
    private final Map<Integer, FaceHash> roleFaceHashMap;
    private boolean isGettingRemoteCa;

    private MnnHelperManager mMnnHelperManager;

    final void prepareCompletedBeforeRecord() {
        // The remote room is set up before the framing warning is shown.
        initRemoteVideoRoom();
        tvWarnInfo.setVisibility(View.VISIBLE);
        tvWarnInfo.setText("请确保销售人员、投保人和被保人均在框内");
    }

    private void startRecordOrRequestPermission() {
        tvWarnInfo.setVisibility(View.GONE);
        // The message counter restarts at 0 for each recording start.
        msgUniqueIdentifier = 0;
        // When coming from the app, a start message is queued. Otherwise screen-record permission
        // is requested first.
        if (comeFromApp) {
            addMsgQueue(MsgFactory.createMsgWhenStartRecord(msgUniqueIdentifier));
        } else {
            askScreenRecordPermission();
        }
    }

    private void queryAiOrderRecordDetail() {
        // Captured once and passed to both the query and the audio download.
        final long startTime = System.currentTimeMillis();
        AiOrderRecordDetailQueryHelper.config(this).addListener(new IAiOrderRecordDetailQueryListener() {
            @Override
            public void onStart() {
                showUploadOrDownloadDialog("话术准备中...");
            }

            @Override
            public void onSuccess(Video video) {
                updateUploadOrDownloadDialog(100);
                mVideo = video;
                // The audio zip is downloaded only when TTS is on. Otherwise setup completes right
                // away.
                if (mVideo.isTtsOpened()) {
                    downloadMp3Zip(startTime);
                } else {
                    //如果不开启TTS则不下载音频Zip包
                    closeUploadOrDownloadDialog();
                    prepareCompletedBeforeRecord();
                }
            }

            @Override
            public void onFailure(long errorCode, String errorMessage) {
                closeUploadOrDownloadDialog();
                // For these two codes, and on login timeout, the retry sets source to 2. Other
                // failures retry with source unchanged.
                if (errorCode == 9001 || errorCode == 9004) {
                    showSingleButtonDialog("话术获取失败，请重试", "重试", new OnNonDoubleClickListener() {
                        @Override
                        public void onNonDoubleClick(View v) {
                            source = 2;
                            queryAiOrderRecordDetail();
                        }
                    });
                } else {
                    showRetryDialog(errorMessage, new OnNonDoubleClickListener() {
                        @Override
                        public void onNonDoubleClick(View v) {
                            queryAiOrderRecordDetail();
                        }
                    });
                }
            }

            @Override
            public void onLoginTimeout() {
                closeUploadOrDownloadDialog();
                showSingleButtonDialog("话术获取失败，请重试", "重试", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        source = 2;
                        queryAiOrderRecordDetail();
                    }
                });
            }
        })
                .queryAiOrderRecordDetail(orderRecordId, startTime, false, source);
    }

    private void quitRoomSuccess(int source) {
        //成功离开通知
        QuitRoomSuccessHelper.config(this).addListener(null)
                .quitRoomSuccess(remoteRoomInfo.getRciId(), source, remoteRoomInfo.getRoomId());
    }

    private void readyToRecordVideo() {
        // Does nothing while the room is already taking video.
        if (!mRemoteVideoRoomManager.isTakingVideo()) {
            StartRecordHelper.config(this).addListener(new IStartRecordListener() {
                @Override
                public void onStart() {
                    showLoadingDialog(getString(R.string.msg_loading));
                }

                @Override
                public void onSuccess(boolean open) {
                    closeLoadingDialog();

                    comeFromApp = true;

                    if (!comeFromApp) {
                        StToastUtil.showShort(RemoteVideoRoomActivity.this, "对方为小程序");
                    }

                    tvRecord.setVisibility(View.GONE);
                    // The interaction counter starts again from 0 for a new recording.
                    uniqueIdentifier = 0;
                    playNativeSoundBeforeRecording();
                }

                @Override
                public void onFailure(long code, String error) {
                    closeLoadingDialog();
                    StToastUtil.showShort(RemoteVideoRoomActivity.this, error);
                }

                @Override
                public void onLoginTimeout() {
                    closeLoadingDialog();
                    handleLoginTimeout();
                }
            }).startRecord(remoteRoomInfo.getRciId());
        }
    }

    //通过录屏服务截图，编码录屏回调不可用时退回到录屏服务
    private void recordScreenShot(String filePath) {
        // The codec recorder callback is preferred when the system version check passes and the
        // callback exists. If both it and mIService are null, no screenshot is taken.
        if (StScreenUtil.getSystemVersion()) {
            if (mCodecServiceCallback != null) {
                mCodecServiceCallback.doScreenshot(filePath);
                return;
            }
        }
        if (mIService != null) {
            mIService.doScreenshot(filePath);
        }
    }

    private void refreshAlbum(final String imagePath) {
        // The field is assigned before connect() so the callbacks can reach the connection.
        mediaScannerConnection = new MediaScannerConnection(RemoteVideoRoomActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                //连接成功
                if (mediaScannerConnection.isConnected()) {
                    //开始扫描刚才保存的文件
                    mediaScannerConnection.scanFile(imagePath, "image/jpeg");
                } else {
                    CLog.e("无法更新图库");
                }
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
                CLog.e("扫描完毕：" + s);
            }
        });
        mediaScannerConnection.connect();
    }

    private void registerScreenRecordBroadcastReceiver() {
        // The null guard keeps the receiver from being registered more than once.
        if (myScreenRecordBroadcastReceiver == null) {
            myScreenRecordBroadcastReceiver = new MyScreenRecordBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("record.screen.error");
            intentFilter.addAction("record.screen.success");
            intentFilter.addAction("record.screen.start");
            registerReceiver(myScreenRecordBroadcastReceiver, intentFilter);
        }
    }

    /**************************************重新开始为下一流程做准备*******************************************/
    private void reset2PrepareState() {
        hideAllLittlePhaseView();
        tvTimer.setVisibility(View.GONE);
        tvRecord.setVisibility(View.GONE);
        // INVISIBLE rather than GONE, so the button keeps its layout space.
        btnNextStep.setVisibility(View.INVISIBLE);
        tvCountdown.setVisibility(View.GONE);
        mAudioPlayer.stop();
        tvWarnInfo.setVisibility(View.GONE);
        tvClassifyHintAndResult.setVisibility(View.INVISIBLE);
        tvDoubleFaceDetectionResult.setVisibility(View.GONE);
    }

    //重走人脸配对流程
    private void restartFacePair() {
        clFacePairLittlePhase.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, com.galravo.zxbc.R.anim.anim_head_box);
        ivFacePairHeadBoxLine.startAnimation(animation);
        String ttsContent = curLittlePhase.getLittlePhaseTtsContent();
        tvFacePairLittlePhaseTtsContent.setText(ttsContent);
        // Marks that face capture is in progress again.
        isGettingFace = true;
    }

    private void playAskPhaseSound(int littlePhaseType) {
        playNativeSoundInAskLittlePhase(littlePhaseType);
    }

    private void saveAiOrFaceDistinguishPassStatus() {
        if (curLittlePhase == null) {
            return;
        }
        // The null check above already returned, so this is true for FILE_SHOW, CARD_SHOW,
        // RECOGNIZE and ASK. These are the same four types that setAiOrFaceDistinguishPassed can
        // flag.
        if (curLittlePhase != null && (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == curLittlePhase.getLittlePhaseType())
                || LittlePhase.PHASE_TYPE.ASK.getValue() == curLittlePhase.getLittlePhaseType()) {
            // A passed phase is stored as 0 and a failed one as 1. The flag is then cleared so the
            // next phase starts as not passed.
            curLittlePhase.setPassedByMachine(isAiOrFaceDistinguishPassed ? 0 : 1);
            isAiOrFaceDistinguishPassed = false;
        }
    }

    private void saveBeginTimeOfCurrentStep() {

        // The big phase begin time is set only when its first little phase starts.
        if (curLittlePhaseStep == 0) {
            curBigPhase.setBigPhaseBeginTime(curVideoRecordingTime);
        }
        curLittlePhase.setLittlePhaseBeginTime(curVideoRecordingTime);

        //如果不播放tts就直接设置该字段值
        if (!mVideo.isTtsOpened()) {
            // With TTS off there is no playback to wait for, so TTS finish time equals the begin
            // time.
            curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
        }

    }

    private void saveBitmapOfCurrentStep() {
        if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType() && mBitmap != null) {
            // mBitmap is replaced by its mirrored copy before saving.
            mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
            //每个小阶段至多保存一张照片
            if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                String commonPhotoNameInList = fileNameCache.putCommonPhotoNameInList();
                saveBitmapToVideoDir(mBitmap, commonPhotoNameInList);
                curLittlePhase.addLittlePhaseImageNameToArray(commonPhotoNameInList);
            }
        } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType() && mBitmap != null) {
            mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
            //每个小阶段至多保存一张照片
            if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                    String idCardNamePhoto = fileNameCache.putIdCardFrontPhotoNameInList();
                    saveBitmapToVideoDir(mBitmap, idCardNamePhoto);
                    curLittlePhase.addLittlePhaseImageNameToArray(idCardNamePhoto);
                }
            } else if (LittlePhase.ID_TYPE.ID_CARD_BACK.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                    String idCardNamePhoto = fileNameCache.putIdCardBackPhotoNameInList();
                    saveBitmapToVideoDir(mBitmap, idCardNamePhoto);
                    curLittlePhase.addLittlePhaseImageNameToArray(idCardNamePhoto);
                }
            } else if (LittlePhase.ID_TYPE.LICENSE_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                    String idCardNamePhoto = fileNameCache.putAgentLicenseFrontPhotoNameInList();
                    saveBitmapToVideoDir(mBitmap, idCardNamePhoto);
                    curLittlePhase.addLittlePhaseImageNameToArray(idCardNamePhoto);
                }
            } else if (LittlePhase.ID_TYPE.LICENSE_BACK.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                    String idCardNamePhoto = fileNameCache.putAgentLicenseBackPhotoNameInList();
                    saveBitmapToVideoDir(mBitmap, idCardNamePhoto);
                    curLittlePhase.addLittlePhaseImageNameToArray(idCardNamePhoto);
                }
            }
        }
    }

    private void saveBitmapToVideoDir(Bitmap bitmap, String fileName) {
        File photoFile = AiOrderFileManager.getInstance().addPicFileInAiPicDir(mContext, String.valueOf(orderRecordId), videoIndex, fileName);
        // An existing file is deleted and recreated empty, so that its size is 0 for the check
        // below.
        if (photoFile != null && !photoFile.isDirectory() && photoFile.exists()) {
            photoFile.delete();
            try {
                photoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 1024 * 10 = 10240 bytes. The bitmap is written only while the target file is under this
        // size, and the name and save time are recorded only if that write succeeds.
        if (photoFile != null && StFileUtil.getInstance().getFileSize(photoFile) < 1024 * 10
                && StFileUtil.getInstance().saveBitmap2File(bitmap, photoFile.getAbsolutePath())) {
            curLittlePhase.addLittlePhaseImageNameToArray(fileName);
            //拍照保存时间
            curLittlePhase.setLittlePhasePhotoSaveTime(curVideoRecordingTime);
        }
    }

    /***********************************************签字****************************************************/
    //通用ca
    private void saveCommonSignData(final int roleType, final int signType, final String signFamanId, String signTimestamp, String signMobile, String signImageContent, String faceHash, String sealName, final ISaveSignDataListener listener) {
        // Every callback is forwarded to listener, so listener must not be null.
        SaveSignDataHelper.config(this).addListener(new ISaveSignDataListener() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onSuccess(String content) {
                listener.onSuccess(content);
            }

            @Override
            public void onFailure(long code, String error) {
                listener.onFailure(code, error);
            }

            @Override
            public void onLoginTimeout() {
                listener.onLoginTimeout();
            }
        }).saveSignData(roleType, signType, signFamanId, signTimestamp, signMobile, signImageContent, faceHash, sealName);
    }

    //记录双人识别结果
    private void saveDoubleFaceDetectionResult(int littlePhaseIndex, boolean existOrNot) {
        // Entries are kept as "index-result". The first entry always uses index 0, whatever index
        // is passed. After that, a new entry is added only when both the phase index and the
        // result differ from the last entry, so the list records changes of result. For example,
        // calls (3, exist), (4, exist), (5, non-exist) leave "0-exist" and "5-non-exist".
        int result = existOrNot ? DoubleFaceDetectionResult.RESULT_EXIST.getValue() : DoubleFaceDetectionResult.RESULT_NON_EXIST.getValue();

        if (!doubleFaceDetectionList.isEmpty()) {
            int size = doubleFaceDetectionList.size();
            String temp = doubleFaceDetectionList.get(size - 1);
            if (TextUtils.equals(temp.split("-")[0], String.valueOf(littlePhaseIndex)) || TextUtils.equals(temp.split("-")[1], String.valueOf(result))) {
                return;
            } else {
                doubleFaceDetectionList.add(littlePhaseIndex + "-" + result);
            }
        } else {
            doubleFaceDetectionList.add("0" + "-" + result);
        }
    }

    private void saveEndTimeOfCurrentStep() {
        List<LittlePhase> littlePhaseList = curBigPhase.getLittlePhaseList();
        curLittlePhase.setLittlePhaseEndTime(curVideoRecordingTime);
        // The big phase end time is set only at its last little phase. With 4 little phases, that
        // is step 3.
        if (curLittlePhaseStep == littlePhaseList.size() - 1) {
            curBigPhase.setBigPhaseEndTime(curVideoRecordingTime);
        }
    }

    private void saveSignShowScreenShot() {
        // The screenshot name is built from uniqueIdentifier. If it is already in this phase's
        // list, no second screenshot is taken.
        String signShowScreenShotFilename = fileNameCache.putSignShowScreenShotPhotoNameInList(uniqueIdentifier);
        boolean hasExistedInList = curLittlePhase.getLittlePhaseImageNameArray().contains(signShowScreenShotFilename);
        if (!hasExistedInList) {
            File photoFile = AiOrderFileManager.getInstance().addPicFileInAiPicDir(mContext, String.valueOf(orderRecordId), videoIndex, signShowScreenShotFilename);
            String screenShotFilePath = null;
            if (photoFile != null) {
                screenShotFilePath = photoFile.getAbsolutePath();
            }
            if (photoFile != null) {
                recordScreenShot(screenShotFilePath);
                // Taking the screenshot counts as a pass for the current phase.
                setAiOrFaceDistinguishPassed();
                curLittlePhase.addLittlePhaseImageNameToArray(signShowScreenShotFilename);
            }
        }
    }

    final void setAiOrFaceDistinguishPassed() {
        if (curLittlePhase == null) {
            return;
        }
        // Only these four phase types can be flagged as passed. Other types leave the flag
        // unchanged.
        if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.ASK.getValue() == curLittlePhase.getLittlePhaseType()) {
            isAiOrFaceDistinguishPassed = true;
        }
    }

    private void showAsrAnswer() {
        tvAskLittlePhaseHint.setVisibility(View.VISIBLE);
        // The answer must hold at least two parts split by "/", for example "是/否". Otherwise
        // answerStr[1] throws.
        String[] answerStr = curLittlePhase.getLittlePhaseAnswer().split("/");
        tvAskLittlePhaseHint.setText(Html.fromHtml("请回复<font><big>“" + answerStr[0] + "”</big></font>" + "或" + "<font><big>“" + answerStr[1] + "”</big></font>"));
        startAsrService(uniqueIdentifier, answerStr);
        btnNextStep.setVisibility(View.VISIBLE);
        //说完上述话术后将开启双人识别，故而tts播放完后设置其结束时间
        curLittlePhase.setLittlePhaseTtsEndTime(curVideoRecordingTime);
        //tts播放完并在语音识别期间可能进入双人识别
        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
    }

    private void showAsrAnswerInImageShowPhase() {
        // The screenshot is taken before the hint appears on screen.
        saveSignShowScreenShot();
        tvImageShowLittlePhaseAskHint.setVisibility(View.VISIBLE);
        // The same "/" rule applies here: at least two parts.
        String[] answerStr = curLittlePhase.getLittlePhaseAnswer().split("/");
        tvImageShowLittlePhaseAskHint.setText(Html.fromHtml("请回复<font><big>“" + answerStr[0] + "”</big></font>" + "或" + "<font><big>“" + answerStr[1] + "”</big></font>"));
        startAsrService(uniqueIdentifier, answerStr);
        btnNextStep.setVisibility(View.VISIBLE);
        //说完上述话术后将开启双人识别，故而tts播放完后设置其结束时间
        curLittlePhase.setLittlePhaseTtsEndTime(curVideoRecordingTime);
        //tts播放完并在语音识别期间可能进入双人识别
        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
    }

    private void showCaBoard() {
        int userRole = curLittlePhase.getUserRole();
        if (isRoleInLocal(userRole)) {
            //本地
            ivSign.setVisibility(View.VISIBLE);
            // Local signing needs a face hash recorded for this role. Without one, no CA dialog is
            // shown.
            if (roleFaceHashMap.containsKey(userRole)) {
                faceHash = roleFaceHashMap.get(userRole).getFaceHash();
                showCaDialog();
            } else {
                StToastUtil.showShort(this, "该角色没有进行人脸识别，不能签字");
            }
        } else {
            //远程
            ivRemoteCa.setVisibility(View.VISIBLE);
            isGettingRemoteCa = true;
            // Steps are stored from 0, but the message carries them counted from 1. For example,
            // big step 0 and little step 2 are sent as 1 and 3.
            addMsgQueue(MsgFactory.createMsgStartPhase(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
        }
    }
}
