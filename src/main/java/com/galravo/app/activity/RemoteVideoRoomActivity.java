/*
 * Runs one side of a multi-party recorded video session. Startup chains a resource check or
 * download, the speech model load, classifier setup, the script query and an optional speech
 * download, then enters the room and waits until every expected remote user has reported a role.
 * Outgoing control messages go through msgQueue, whose head is resent every three seconds until
 * each remote user echoes it; the echo then reaches dealWithReceivedMsg, which starts recording or
 * moves to the next step. During recording, frames of the current speaker feed on-device
 * classifiers, and each little phase ends through simulateClickButtonOfNextStep, which drops calls
 * that carry an outdated step identifier.
 */
package com.galravo.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.bumptech.glide.Glide;
import com.galravo.app.manager.SignConfirmManager;
import com.galravo.app.mnn.ClassifierCode;
import com.galravo.app.mnn.ClassifierResult;
import com.galravo.app.mnn.ClassifierType;
import com.galravo.app.mnn.IClassifierListener;
import com.galravo.app.mnn.IRemoteClassifierListener;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.app.mnn.RemoteMnnClassifierHelper;
import com.galravo.app.service.FloatViewService;
import com.galravo.app.utils.RecordViewControl;
import com.galravo.app.utils.STIntentHelper;
import com.galravo.app.view.PdfBoardView;
import com.galravo.base.business.helper.StCountdownHelper;
import com.galravo.base.business.helper.StFileDownloadHelper;
import com.galravo.base.business.helper.StTimerHelper;
import com.galravo.base.business.listener.IStCountdownListener;
import com.galravo.base.business.listener.IStFileDownloadListener;
import com.galravo.base.business.listener.IStTimerListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.database.StAiResourceFileManager;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StAudioPlayer;
import com.galravo.base.util.StBase64Util;
import com.galravo.base.util.StDateUtil;
import com.galravo.base.util.StDeviceInfoUtil;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StMd5Util;
import com.galravo.base.util.StScreenUtil;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.ca.CaHelper;
import com.galravo.ca.CaParams;
import com.galravo.rtc2.SurfaceViewData;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.entity.RoleInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.listener.IRemoteVideoRoomListener;
import com.galravo.rtc2.render.MyTextureView;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.rtc2.widget.videolayout.TRTCVideoLayoutManager;
import com.galravo.sdk.business.constant.Constant;
import com.galravo.sdk.business.entity.BigPhase;
import com.galravo.sdk.business.entity.DoubleFaceDetectionResult;
import com.galravo.sdk.business.entity.FaceHash;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.RemoteCAInfo;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.AgentAliveHelper;
import com.galravo.sdk.business.helper.AiOrderRecordDetailQueryHelper;
import com.galravo.sdk.business.helper.EnterRoomSuccessHelper;
import com.galravo.sdk.business.helper.EnvironmentHelper;
import com.galravo.sdk.business.helper.GetFaceAuthHashHelper;
import com.galravo.sdk.business.helper.InitSignHelper;
import com.galravo.sdk.business.helper.NotifySignSuccessHelper;
import com.galravo.sdk.business.helper.QuitRoomSuccessHelper;
import com.galravo.sdk.business.helper.RemoteFacePairHelper;
import com.galravo.sdk.business.helper.RemoteGetSignHelper;
import com.galravo.sdk.business.helper.ResourceZipFileDownloadHelper;
import com.galravo.sdk.business.helper.SaveSignDataHelper;
import com.galravo.sdk.business.helper.SignReShowHelper;
import com.galravo.sdk.business.helper.StartRecordHelper;
import com.galravo.sdk.business.helper.StopRecordHelper;
import com.galravo.sdk.business.helper.TextToSpeechHelper;
import com.galravo.sdk.business.helper.UnZippingFileHelper;
import com.galravo.sdk.business.listener.IAgentAliveListener;
import com.galravo.sdk.business.listener.IAiOrderRecordDetailQueryListener;
import com.galravo.sdk.business.listener.IEnterRoomSuccessListener;
import com.galravo.sdk.business.listener.IGetFaceAuthHashListener;
import com.galravo.sdk.business.listener.IGetSignReShowListener;
import com.galravo.sdk.business.listener.IInitSignListener;
import com.galravo.sdk.business.listener.INotifySignSuccessListener;
import com.galravo.sdk.business.listener.IRemoteFacePairListener;
import com.galravo.sdk.business.listener.IRemoteGetSignListener;
import com.galravo.sdk.business.listener.IResourceZipFileDownloadListener;
import com.galravo.sdk.business.listener.ISaveSignDataListener;
import com.galravo.sdk.business.listener.IStartRecordListener;
import com.galravo.sdk.business.listener.IStopRecordListener;
import com.galravo.sdk.business.result.RemoteGetSignConfirmResult;
import com.galravo.sdk.screen.service.STCodecRecordService;
import com.galravo.sdk.screen.service.ScreenRecordService;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.sdk.util.AsyncLogger;
import com.galravo.sdk.util.FileNameCache;
import com.galreza.asr.AsrHelper;
import com.galreza.asr.AsrTaskMessageCallback;
import com.galreza.asr.IAsrLoadListener;
import com.galreza.cv.R;
import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.util.BitmapUtil;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.teduboard.TEduBoardController;
import com.tencent.trtc.TRTCCloudDef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 远程视频主 Activity
 * 视频远程对讲业务房间界面
 * 远程视频房间
 * <p>
 * Screen for a remote video room. It walks the video's big and little phases step by step, renders
 * the current speaker's stream, and runs on-device classification on the remote frames.
 */
public class RemoteVideoRoomActivity extends BaseActivity {
    private static final int DEFAULT_PHASE_STEP = -1;
    /**
     * Request code for the screen capture consent screen. onActivityResult acts only on this code,
     * and a refusal launches the consent screen again at once.
     */
    private static final int REQUEST_CODE_RECORD = 1;
    /**
     * Seconds of recording time a first departing participant may stay away before
     * updateUsersStatus shows the end-of-session dialog. It is compared with differences of
     * curVideoRecordingTime.
     */
    private static final int TIME_OUT = 10;
    /**
     * Launch extra that onCreate requires to be non-null. It supplies orderRecordId, the CA order
     * id and the locate flag copied into each RoleInfo.
     */
    private Order order;//订单
    private Video mVideo;
    /**
     * Hash handed to the signing UI. showCaBoard copies the current role's stored hash here, and
     * showCaDialog blanks it for role 1.
     */
    private String faceHash;//人脸hash
    /**
     * Passed to the script detail query. onCreate sets it to 1, and the retry paths for a login
     * timeout and for error codes 9001 or 9004 switch it to 2.
     */
    private int source;
    /**
     * Participant layout read from the launch intent, with 0 as the default. Value 4 expects two
     * remote users instead of one, and updateRoleMap turns each value into the role numbers each
     * user covers.
     */
    private int situation;
    //是否从app主动进入该页面
    private boolean comeFromApp;
    //远程身份验证需要用到的信息
    private RemoteRoomInfo remoteRoomInfo;
    /**
     * Remote CA settings of the current sign phase. showCaDialog refreshes it before it opens the
     * signing UI.
     */
    private RemoteCAInfo caInfo;
    //下一大阶段
    private int calculatedNextBigPhaseStep = 0;
    //下一小阶段
    private int calculatedNextLittlePhaseStep = 0;
    /****************************************以下业务参数*****************************************/
    PdfBoardView pdfBoardView;
    //当前用户id
    private String currentUserId;
    /**
     * Filled by startRecordScreen inside the folder keyed by videoIndex. The audio and video paths
     * are later handed to the finish screen.
     */
    private String audioFilePath;
    private String videoFilePath;
    /**
     * Starts true so that the first frame is not blocked.
     * <p>
     * Starts true. Each result branch that does not go on to the 3-second handling sets it back to
     * true.
     */
    private boolean classifyCompleted = true;
    //大阶段step
    /**
     * -1 means no big or little phase has started yet; the first step makes both 0.
     * <p>
     * 当前大阶段信息
     */
    /*****************************************以下视频信息*************************************************/
    /**
     * -1 means no big phase has started yet. The same holds for curLittlePhaseStep.
     * <p>
     * -1 means no step has started yet. Messages always send these values plus one.
     * <p>
     * -1 means no phase has started yet. Messages send these values plus one.
     */
    int curBigPhaseStep = DEFAULT_PHASE_STEP;
    //小阶段step
    /**
     * 当前小阶段信息
     * <p>
     * -1 for both steps means no phase has started yet. preCalculateNextPhaseStep then yields 0/0.
     */
    int curLittlePhaseStep = DEFAULT_PHASE_STEP;
    //录屏最大时长
    private final static int MAX_RECORD_TIME = Integer.MAX_VALUE;
    //当前已录制的时长
    /**
     * 当前视频录制的时间
     */
    //每个环节录制的时长
    //当前视频内的时间
    private int curVideoRecordingTime;
    /**
     * 验证人脸的唯一标识
     */
    // 通过力度识别的唯一标识
    //唯一标识，每个小阶段独有每次用户交互的，比如签字、拍照等
    private int uniqueIdentifier = 0;
    // 房间管理
    /**************************************以下TCR业务参数*******************************************/
    //远程身份验证
    private RemoteVideoRoomManager mRemoteVideoRoomManager;
    /**
     * Screen capture consent result stored by onActivityResult. startRecordScreen binds a
     * recording service only when data is non-null.
     */
    private Intent data;
    private int resultCode;
    /**
     * Set when the consent screen is launched and cleared when consent is given. A refusal
     * relaunches the consent screen at once, so the flag stays true in the meantime.
     */
    private boolean isAskingScreenRecordPermission;
    private MyScreenRecordBroadcastReceiver myScreenRecordBroadcastReceiver;
    //CA图片地址
    private String caImageUrl;
    /**
     * True while a recording service is bound. stopRecordScreen, the success broadcast and onPause
     * read it, and each unbinding path sets it back to false.
     */
    private boolean mIsServiceBinded;
    private ScreenRecordService.IService mIService;
    private STCodecRecordService.STCodecRecordCallback mCodecServiceCallback;
    private MyServiceConnection myServiceConnection;
    private MyCodecServiceConnection myCodecServiceConnection;
    //大阶段
    private BigPhase curBigPhase;
    //小阶段
    LittlePhase curLittlePhase;
    //当前订单id
    private long orderRecordId;
    /**
     * Millisecond timestamp taken when screen recording starts. AiOrderFileManager uses it as the
     * key for every file of one recording, and it stays 0 until recording starts.
     */
    private long videoIndex;
    /**
     * 双人脸验证的时候用到的唯一标识符
     */
    private String envId;
    /**
     * Set when screen recording starts and again when the start broadcast arrives. stopRecordVideo
     * subtracts the room entry times from it to get offsets in seconds.
     */
    private long recordVideoStartTime;

    private TRTCVideoLayoutManager mTRTCVideoLayoutManager;

    //标志着AI审核或人脸核验是不是通过，正在录制过程中，只要有一个不通过就算不通过
    private boolean isAiOrFaceDistinguishPassed = false;
    /**
     * Show, hide or blink helper for the current little phase. hideAllLittlePhaseView destroys it,
     * and the show/hide icon forwards its clicks to change().
     */
    private RecordViewControl viewControl;
    /**
     * Built lazily for electronic signing and reused until a sign success clears it. Comment
     * signing builds a fresh helper each time, and onDestroy finalizes whatever helper is left.
     */
    private CaHelper mCaHelper;

    /**
     * Created in initAsrService from the speech file in the resource folder. A successful load is
     * what starts the rest of the preparation chain.
     */
    private AsrHelper mAsrHelper;
    /**
     * screenVideoPath goes to the recording service and to the finish screen. The two aac paths
     * are only stored here.
     */
    private String screenVideoPath;
    private String screenAac1Path;
    private String screenAac2Path;
    /**
     * Speech rate from the launch extra "rate", or -1 when the extra is absent. It is passed on to
     * the speech synthesis request.
     */
    private int ttsSpeed;
    //用户正在签字
    private boolean isSigning;

    private Button btnNextStep;
    private Button btnReTry;
    private ConstraintLayout clAskLittlePhase;
    private ConstraintLayout clCardShowLittlePhase;
    private ConstraintLayout clCommonLittlePhase;
    private ConstraintLayout clFacePairLittlePhase;
    private ConstraintLayout clFileShowLittlePhase;
    private ConstraintLayout clImageShowLittlePhase;
    private ConstraintLayout clStateLittlePhase;
    private FrameLayout flFacePairLittlePhase;
    private ImageView ivFacePairHeadBoxLine;
    private ImageView ivImageShowLittlePhaseImage;
    /**
     * Shows the remote participant's signature thumbnail while a remote sign step runs. A
     * control-transfer message on a sign step hides the view and clears its image.
     */
    private ImageView ivRemoteCa;
    private ImageView ivShare;
    //CA
    private ImageView ivSign;
    private ImageView ivTitleLeft;
    private View llAskLittlePhase;
    private ImageView showHideControl;
    //分类surface
    //本地视频界面
    private MyTextureView surfaceView;
    private ScrollView svAskLittlePhaseTtsContent;
    private ScrollView svStateLittlePhaseTtsContent;
    private TextView tvAskLittlePhaseHint;
    private TextView tvAskLittlePhaseTitle;
    private TextView tvAskLittlePhaseTtsContent;
    private TextView tvCardShowLittlePhaseTtsContent;
    private TextView tvCardShowRecognitionBox;
    //人脸姿势不正确提示
    TextView tvClassifyHintAndResult;
    private TextView tvCommonLittlePhaseTtsContent;
    private TextView tvCountdown;
    private TextView tvDoubleFaceDetectionResult;
    private TextView tvFacePairLittlePhaseTtsContent;
    private TextView tvFileShowLittlePhaseTtsContent;
    private TextView tvFileShowRecognitionBox;
    private TextView tvImageShowLittlePhaseAskHint;
    private TextView tvImageShowLittlePhaseTitle;
    private TextView tvRecord;
    private TextView tvStateLittlePhaseTitle;
    private TextView tvStateLittlePhaseTtsContent;
    private TextView tvTime;
    private TextView tvTimeCost;
    private TextView tvTimer;
    private TextView tvWarnInfo;

    /**
     * Frame of the latest classifier result for the current step. saveBitmapOfCurrentStep saves it
     * when a file or card step ends with no picture saved yet.
     */
    private Bitmap mBitmap;
    /**
     * Only the most recent 3-second or 5-second countdown is kept, and stopCountdown cancels that
     * one.
     */
    private StCountdownHelper mCountdownHelper;
    private StTimerHelper mHeartBeatTimer;
    private StTimerHelper mTimerHelper;
    /**
     * Resend timer built by startLoop and cancelled by stopLoop.
     */
    private StTimerHelper msgLooperHelper;
    /**
     * Local classifier for the current speaker's frames. The classifier types set on it decide
     * what each step looks for, and onBitmapCallback skips frames while none are set.
     */
    private MnnHelperManager mMnnHelperManager;
    /**
     * Runs double-face detection across every user's stored frame, at most once every three
     * seconds while recording.
     */
    private RemoteMnnClassifierHelper mRemoteMnnClassifierHelper;
    /**
     * Created for each sign-show step and registered as a lifecycle observer.
     * onNextPageSignConfirmProcess tells it about page turns.
     */
    private SignConfirmManager mSignConfirmManager;
    private final StAudioPlayer mAudioPlayer = new StAudioPlayer();
    /**
     * Hands out picture names for each kind of capture. startRecordVideo resets it when recording
     * starts.
     */
    private final FileNameCache fileNameCache = new FileNameCache();
    /**
     * 房间中的所有用户信息，key为用户id
     */
    //双录用户列表
    private final Map<String, RoleInfo> roleMap = new HashMap<>();
    /**
     * Time of the last double-face run. onRemoteVideoFrame waits more than 3000 ms between runs.
     */
    private long lastFaceDetectTime = 0L;
    /**
     * Latest frame of each user, replaced on every frame. The whole map is handed to the
     * double-face classifier.
     */
    private final Map<String, SurfaceViewData> roleFrameDataMap = new HashMap<>();
    //是否正在录制
    private boolean isRecording = false;
    /**
     * Armed when a face-pair step starts or restarts. The first usable face crop in
     * parseClassifierResult disarms it, so only one pairing request goes out per arming.
     */
    private boolean isGettingFace = false;
    /**
     * Consecutive black local snapshots. The warning dialog appears when the count reaches 2.
     */
    private int mLocalViewBlackCount = 0;
    /**
     * Consecutive black frames of the current speaker, counted only among frames sent to
     * classification. See onBitmapCallback for the 30-frame limit.
     */
    private int mRemoteViewBlackCount = 0;
    /**
     * Blocks a second invite image download while one is running. Both download callbacks clear
     * it.
     */
    private boolean isDownloadingWeChatImage = false;
    // 上一步的结果回来了，本步来了，上一步的结果就无效了
    private final byte[] stepLock = new byte[0];

    /**
     * Receives results of the signing UI opened by showCaDialog. Every path first clears isSigning
     * and unbinds the floating video service. The two success paths upload the image as Base64 PNG
     * and move to the next step only after the success toast has gone.
     */
    private final CaHelper.ICaCallback iCaCallback = new CaHelper.ICaCallback() {

        @Override
        public void onCommentSuccess(Bitmap bitmap, String comment) {
            isSigning = false;
            unBindFloatViewService();
            saveBitmapToVideoDir(bitmap, "commentBitmap.png");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The same bitmap is saved to the video folder and also encoded as lossless PNG at
            // quality 100, then Base64, for the upload.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String strResult = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            // A fixed type of 6 is sent for comment data, while onSignSuccess sends the phase's
            // signature target. A failed upload only shows a hint, so the user can write the
            // comment again.
            saveCommonSignData(curLittlePhase.getUserRole(), 6, String.valueOf(orderRecordId), envId, strResult, comment, curLittlePhase.getIdCardNum(), curLittlePhase.getProductCode(), new ISaveSignDataListener() {
                @Override
                public void onStart() {
                    showLoadingDialog(getString(R.string.msg_loading));
                }

                @Override
                public void onFailure(long code, String msg) {
                    closeLoadingDialog();
                    CLog.e("保存抄录数据失败：" + msg);
                    tvClassifyHintAndResult.setVisibility(View.VISIBLE);
                    tvClassifyHintAndResult.setText("抄录提交失败，请重新抄录");
                }

                @Override
                public void onSuccess(String msg) {
                    closeLoadingDialog();
                    showClassifySuccessToast("风险抄录提示完成", new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {

                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            // The step advances when the toast view detaches, that is, once the
                            // success toast has left the screen. uniqueIdentifier is read at that
                            // moment.
                            simulateClickButtonOfNextStep(uniqueIdentifier);
                        }
                    });
                }

                @Override
                public void onLoginTimeout() {
                    closeLoadingDialog();
                    handleLoginTimeout();
                }
            });
        }

        @Override
        public void onSignSuccess(Bitmap bitmap, String comment) {
            isSigning = false;
            unBindFloatViewService();

            saveBitmapToVideoDir(bitmap, "signerBitmap.png");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String strResult = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            saveCommonSignData(curLittlePhase.getUserRole(),
                    curLittlePhase.getRemoteCAInfo().getSignatureTarget(), String.valueOf(orderRecordId), envId, strResult, comment, curLittlePhase.getIdCardNum(), curLittlePhase.getProductCode(), new ISaveSignDataListener() {
                        @Override
                        public void onStart() {
                            showLoadingDialog(getString(R.string.msg_loading));
                        }

                        @Override
                        public void onFailure(long code, String msg) {
                            closeLoadingDialog();
                            tvClassifyHintAndResult.setVisibility(View.VISIBLE);
                            tvClassifyHintAndResult.setText("签名提交失败，请重新签名");
                        }

                        @Override
                        public void onSuccess(String msg) {
                            closeLoadingDialog();
                            showClassifySuccessToast("签名完成", new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View v) {

                                }

                                @Override
                                public void onViewDetachedFromWindow(View v) {
                                    // Dropping the helper makes the next electronic signing in
                                    // showCaDialog build a new one.
                                    mCaHelper = null;
                                    simulateClickButtonOfNextStep(uniqueIdentifier);
                                }
                            });
                        }

                        @Override
                        public void onLoginTimeout() {
                            closeLoadingDialog();
                            handleLoginTimeout();
                        }
                    });
        }

        @Override
        public void onFailure(String msg) {
            isSigning = false;
            unBindFloatViewService();
            CLog.e("签字失败，原因：" + msg);
            StToastUtil.showShort(RemoteVideoRoomActivity.this, "签字失败，原因：" + msg);
        }

        @Override
        public void onCancel() {
            isSigning = false;
            unBindFloatViewService();
            CLog.e("签字已取消");
            StToastUtil.showShort(RemoteVideoRoomActivity.this, "签字已取消");
        }
    };
    /**
     * Wall-clock times of the local room entry and of the first remote user entry, each set only
     * once. stopRecordVideo stores the recording start minus each of them, in whole seconds.
     */
    private long aEnterRoomTime;
    private long bEnterRoomTime;
    /**
     * Every view bound in bindListeners shares this listener, and the branches tell the views
     * apart by id.
     */
    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {

        @Override
        public void onNonDoubleClick(View v) {
            int vId = v.getId();
            if (vId == R.id.iv_title_left) {//退出
                showDialogWhenGestureDownOrExit();

            } else if (vId == com.galravo.zxbc.R.id.tv_record) {//开始/结束录制
                // The record control toggles. While the room manager is recording it stops
                // recording; otherwise it starts the sign-init and recording preparation.
                if (mRemoteVideoRoomManager.isTakingVideo()) {
                    stopRecordVideo();
                } else {
                    initSign();
                }
            } else if (vId == com.galravo.zxbc.R.id.btn_nextStep) {//下一步
                simulateClickButtonOfNextStep(uniqueIdentifier);

            } else if (vId == com.galravo.zxbc.R.id.iv_switchCamera) {
                //此处不做处理
            } else if (vId == com.galravo.zxbc.R.id.iv_share) {//保存
                downLoadWeChatImage();
            } else if (vId == com.galravo.zxbc.R.id.btn_reTry) {//重新人脸比对
                btnReTry.setVisibility(View.INVISIBLE);
                tvClassifyHintAndResult.setVisibility(View.INVISIBLE);
                // Clearing msgMap forgets every echo count and every seen control-transfer key, so
                // the restart message is counted from scratch.
                msgMap.clear();
                String facePairMsg = MsgFactory.createMsgWhenRestartFacePair(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, 3);
                addMsgQueue(facePairMsg);
            } else if (vId == com.galravo.zxbc.R.id.iv_sign) {
                showCaBoard();
            } else if (vId == com.galravo.zxbc.R.id.iv_showHideControl) {
                if (null != viewControl) {
                    viewControl.change();
                }
            }
        }
    };
    /**
     * Non-null only between bindFloatViewService and unBindFloatViewService. onRemoteVideoFrame
     * pushes frames to the service only while this field and the binder are both set.
     */
    private MyFloatViewServiceConnection myFloatViewServiceConnection;
    private FloatViewService.MyFloatViewServiceBinder myFloatViewServiceBinder;
    //记录双人识别结果
    private final List<String> doubleFaceDetectionList = new ArrayList<>();
    /**
     * Number of consecutive positive card or file results a step needs before it passes, as
     * counted in dealWith3SecondEvent.
     */
    private final int needSuccessCount = 3;
    /**
     * Holds only true values. Its size is the current run of consecutive positive results, and any
     * negative result empties it.
     */
    private final List<Boolean> recognitionResultList = new ArrayList<>();
    /**
     * Volatile because the message loop flag is read and written from different threads.
     * <p>
     * Written from timer callbacks and read elsewhere, so it is volatile.
     */
    private volatile boolean msgLoopFree = true;
    /**
     * 唯一操作标识符
     */
    long msgUniqueIdentifier = 0;
    /**
     * Guards msgQueue, msgMap, role updates coming from messages and changes to msgLoopFree.
     * addMsgQueue, the loop ticks and onRecvGroupTextMessage all run under it.
     */
    private final byte[] msgLock = new byte[0];
    /**
     * A blocking queue, so it may be read by the loop while addMsgQueue adds to it under msgLock.
     * <p>
     * 消息队列
     */
    private final LinkedBlockingQueue<String> msgQueue = new LinkedBlockingQueue<>();
    /**
     * Maps each message text to the set of remote sender ids that have echoed it. Control-transfer
     * keys are stored with a null set and only mark that message as handled.
     */
    private final Map<String, Set<String>> msgMap = new HashMap<>();
    /**
     * Signing label chosen by role in showCaDialog and passed to the signing UI.
     */
    private String keyword = "";
    /**
     * 双人脸验证的时候用到的参数集合,key为用户角色
     */
    private final Map<Integer, FaceHash> roleFaceHashMap = new HashMap<>();
    /**
     * Set when a remote sign step starts. Until then downloadCaImageAndShow ignores incoming image
     * URLs.
     */
    private boolean isGettingRemoteCa = false;
    /**
     * Volatile because download callbacks set it and downloadCaImageAndShow reads it. It keeps to
     * one CA image download at a time.
     */
    private volatile boolean isDownloadingCaImage = false;
    /**
     * Users who left during recording, in leave order. The timeout dialog names the first one.
     */
    private final ArrayList<String> leavedUserIdList = new ArrayList<>();
    /**
     * Remote user ids now in the room, added on enter and removed on exit. Its size is compared
     * with roleMap's size to detect departures.
     */
    private final ArrayList<String> presentUserIdList = new ArrayList<>();
    /**
     * Recording second of the last re-entry and of the first departure. updateUsersStatus reads
     * the pair to decide whether the leave timer is armed.
     */
    private int mLastUserEnter = 0;
    private int mFirstUserLeave = 0;
    /**
     * Held in a field so the scan callbacks can reach the connection created in refreshAlbum.
     */
    MediaScannerConnection mediaScannerConnection;

    /**
     * Holds the FloatViewService binder while the service is bound. onRemoteVideoFrame copies the
     * binder into a local variable before it pushes frames.
     */
    private class MyFloatViewServiceConnection implements ServiceConnection {

        @Override     // 成功建立与Service的连接
        public void onServiceConnected(ComponentName name, IBinder service) {
            CLog.e("onServiceConnected");
            myFloatViewServiceBinder = (FloatViewService.MyFloatViewServiceBinder) service;
        }

        @Override // 失去与Service的连接，在Service异常终止时会调用，手动unbind时不会调用
        public void onServiceDisconnected(ComponentName name) {
            CLog.e("onServiceDisconnected");
            myFloatViewServiceBinder = null;
        }
    }

    // 用户与Service的连接，与Service建立了连接，获取到了Service的返回值
    public class MyServiceConnection implements ServiceConnection {

        @Override     // 成功建立与Service的连接
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIService = (ScreenRecordService.IService) service;
        }

        @Override // 失去与Service的连接，在Service异常终止时会调用，手动unbind时不会调用
        public void onServiceDisconnected(ComponentName name) {
            mIService = null;
        }
    }

    /**
     * Keeps the codec service callback, which recordScreenShot and stopRecordScreen use on the
     * newer recording path.
     */
    public class MyCodecServiceConnection implements ServiceConnection {

        @Override     // 成功建立与Service的连接
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCodecServiceCallback = (STCodecRecordService.STCodecRecordCallback) service;
        }

        @Override // 失去与Service的连接，在Service异常终止时会调用，手动unbind时不会调用
        public void onServiceDisconnected(ComponentName name) {
            mCodecServiceCallback = null;
        }
    }

    /**
     * Small forwarders that serve as the next link of a speech chain. Each playBGM completion
     * calls one of them with the next clip index.
     */
    private void playFileShowSound(int uniqueIndex) {
        playNativeSoundInFileShowLittlePhase(uniqueIndex);
    }

    private void playImageShowSound(int uniqueIndex) {
        playNativeSoundInImageShowLittlePhase(uniqueIndex);
    }

    private void playSignSound(int uniqueIndex) {
        playNativeSoundInSignLittlePhase(uniqueIndex);
    }

    private void playStateSound(int uniqueIndex) {
        playNativeSoundInStateLittlePhase(uniqueIndex);
    }

    /**
     * Adds an outgoing message for the resend loop. Only a message equal to the current head is
     * skipped, so the same text can still appear twice further back. When the loop is idle this
     * call starts it; otherwise the message waits until the ones ahead of it are echoed and
     * polled.
     */
    final void addMsgQueue(String msg) {
        synchronized (msgLock) {
            //与队首相同的消息不重复入队
            if (!msg.equals(msgQueue.peek())) {
                msgQueue.add(msg);
            }
            if (msgLoopFree) {
                startLoop();
            }
        }
    }

    /**
     * Called on each heartbeat tick with the role types of every user in roleMap. A reply of true
     * stops screen recording, leaves the room and closes the screen. Failures and timeouts are
     * ignored, so the next tick simply reports again.
     */
    private void agentAlive() {
        ArrayList<Integer> roleTypeList = new ArrayList<>();
        for (RoleInfo info : roleMap.values()) {
            roleTypeList.add(info.getRoleType());
        }
        AgentAliveHelper.config(this).addListener(new IAgentAliveListener() {
            @Override
            public void onSuccess(boolean alive) {
                if (alive) {
                    stopRecordScreen();
                    exitRoom();
                    finish();
                }
            }

            @Override
            public void onFailure(long code, String msg) {

            }

            @Override
            public void onLoginTimeout() {

            }

            @Override
            public void onStart() {

            }
        }).agentAlive(remoteRoomInfo.getRciId(), orderRecordId, roleTypeList, remoteRoomInfo.getRoomId());
    }

    /**
     * Reached when the end-phase message has been echoed. Setting uniqueIdentifier to 0 and
     * clearing the classifier types stops frame classification. The record control becomes a stop
     * control, and the next button and phase panels are hidden.
     */
    private void allBigPhaseCompleted() {
        uniqueIdentifier = 0;
        initClassifierType();
        tvWarnInfo.setVisibility(View.VISIBLE);
        tvWarnInfo.setText("此单录音录像已完成，\n感谢您投保我司保险产品");
        tvRecord.setVisibility(View.VISIBLE);
        tvRecord.setText("结束录制");
        tvRecord.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                getDrawable(com.galravo.zxbc.R.drawable.ic_record_video_stop), null, null);
        btnNextStep.setVisibility(View.INVISIBLE);
        hideAllLittlePhaseView();
    }

    /**
     * Runs on every onResume. On Android 6.0 and later without overlay permission, it offers to
     * open this package's overlay settings page, so the dialog comes back on each resume until the
     * permission is granted.
     */
    private void askForFloatPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            showConfirmDialog("需要打开悬浮窗权限以确保系统正常使用", new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The user's answer comes back to onActivityResult under REQUEST_CODE_RECORD.
     */
    private void askScreenRecordPermission() {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE_RECORD);
        isAskingScreenRecordPermission = true;
    }

    /**
     * Returns null when the text is not valid Base64, because decode throws, and also when
     * BitmapFactory cannot decode the bytes.
     */
    private Bitmap base642Bitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Binds through a new connection each time. unBindFloatViewService releases the connection
     * stored here.
     */
    private void bindFloatViewService() {
        myFloatViewServiceConnection = new MyFloatViewServiceConnection();
        bindService(new Intent(this, FloatViewService.class), myFloatViewServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Counts consecutive positive card or file results. A miss empties the run and reopens
     * classification. A positive below three reopens classification for the next frame. The third
     * in a row reports code 1 and keeps classification closed; after the toast it marks the phase
     * positive, clears the classifier types, records the machine pass and advances with stepId.
     * Example: results +,+,-,+,+,+ pass on the sixth result.
     */
    private void dealWith3SecondEvent(final int stepId, boolean isClassifySuccess) {
        if (!isClassifySuccess) {
            // 如果板没有检测出任何类型，则分类开关重新打开
            recognitionResultList.clear();
            classifyCompleted = true;
        } else {
            recognitionResultList.add(true);
            if (recognitionResultList.size() == needSuccessCount) {
                // The value 1 is also sent after a face pair success, and 2 after a face pair
                // failure.
                addMsgQueue(MsgFactory.createMsgWhenAiHasAResult(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, 1, " "));

                View.OnAttachStateChangeListener onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        CLog.e("证件识别成功 toast出现");
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        classifyCompleted = true;
                        CLog.e("证件识别成功 toast消失");
                        curLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_POSITIVE);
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
        // Acts on a message after every remote user has echoed it. Start-record asks for capture
        // consent. A phase action jumps only when it names a later step. A show-answer message
        // shows the answer only on the matching step. End, restart-face, signature-params and
        // stop-phase messages end the script, restart face capture or advance. PDF show, hide and
        // page messages do nothing here.
        if (MsgFactory.isMsgStartRecord(msg)) {
            askScreenRecordPermission();
        } else if (MsgFactory.isMsgPhaseAction(msg)) {
            int bigPhaseStep = MsgFactory.getBigPhaseStep(msg);
            int littlePhaseStep = MsgFactory.getLittlePhaseStep(msg);
            // Steps in messages are one-based. Example: at big step 0 and little step 2, sent as 1
            // and 3, a message for (1,3) or (1,2) is ignored, while (1,4) or (2,1) moves on.
            if (curBigPhaseStep + 1 > bigPhaseStep) {
                return;
            }
            if (curBigPhaseStep + 1 == bigPhaseStep && curLittlePhaseStep + 1 >= littlePhaseStep) {
                return;
            }
            // The target step comes from preCalculateNextPhaseStep, not from the message.
            jumpToNextStep();
        } else if (MsgFactory.isMsgPhaseShowAsrAnswer(msg)) {
            int bigPhaseStep = MsgFactory.getBigPhaseStep(msg);
            int littlePhaseStep = MsgFactory.getLittlePhaseStep(msg);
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
                pdfBoardView.setVisibility(View.INVISIBLE);
                pdfBoardView.resetView();
                simulateClickButtonOfNextStep(uniqueIdentifier);
            } else if (!MsgFactory.isMsgStartPhase(msg) && MsgFactory.isMsgShowConfirm(msg)) {
                CLog.e("小程序已正确显示提交按钮");
            }
        }
    }

    private void destroyRoomManager() {
        if (mRemoteVideoRoomManager != null) {
            mRemoteVideoRoomManager.onDestroy();
        }
    }

    /**
     * Confirms the stored signature for every role that got a face hash, with one request per
     * envId. The results are only logged.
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


    /**
     * The card box turns green when a card is recognised. Red is its starting state for each card
     * step.
     */
    private void cardShowRecognitionBoxWhenPassed() {
        tvCardShowRecognitionBox.setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_green);
    }

    private void cardShowRecognitionBoxWhenRejected() {
        tvCardShowRecognitionBox.setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_red);
    }

    /**
     * Saves the room's invite image, from remoteRoomInfo's URL, into the public Pictures folder
     * under SeekTruth. Old files there are deleted and rescanned so the gallery drops them. The
     * new name uses elapsedRealtime, so each save gets a fresh name.
     */
    private void downLoadWeChatImage() {
        if (isDownloadingWeChatImage) {
            return;
        }
        isDownloadingWeChatImage = true;
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File saveFile = new File(path.getAbsoluteFile(), "SeekTruth");
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        } else {
            //删除历史文件及文件夹
            File[] children = saveFile.listFiles();
            // The children were listed before the delete, so each removed file can be rescanned
            // afterwards.
            StFileUtil.deleteDir(saveFile, false);
            if (children != null && children.length > 0) {
                for (File child : children) {
                    StFileUtil.scanMediaFile(this, child);
                }
            }
        }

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
                        isDownloadingWeChatImage = false;
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onSuccess() {
                        StToastUtil.showShort(RemoteVideoRoomActivity.this, "邀请二维码图片保存相册成功，请进入相册分享");
                        StFileUtil.scanMediaFile(RemoteVideoRoomActivity.this, downLoadFile);
                        isDownloadingWeChatImage = false;
                    }
                })
                .download(downLoadFile.getAbsolutePath(), remoteRoomInfo.getWeChatUrl());
    }


    /**
     * Sets up the panel for curLittlePhase by its type. With TTS on, a speech chain plays the
     * phase's clips and its end moves the step on (next button, classifier types or answer hint).
     * With TTS off, start5sCountdown does the same after five seconds. Face-pair, sign and
     * sign-show steps wait instead for a face match, a signature or a board confirmation.
     */
    private void dispatchLittlePhaseEvent() {
        if (LittlePhase.PHASE_TYPE.ASK.getValue() == curLittlePhase.getLittlePhaseType()) {// 询问
            clAskLittlePhase.setVisibility(View.VISIBLE);
            tvAskLittlePhaseTitle.setText(curLittlePhase.getLittlePhaseTitle());
            svAskLittlePhaseTtsContent.scrollTo(0, 0);
            tvAskLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            tvAskLittlePhaseHint.setVisibility(View.GONE);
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

            // Without a remote file, the document is to be shown to the camera, and the blinking
            // box guides that. With a remote file, the board shows its pages, usable only when the
            // reading role is local, and a show-confirm message is queued.
            if (curLittlePhase.getRemoteFileInfo() == null) {
                tvFileShowRecognitionBox.setVisibility(View.VISIBLE);
                viewControl = RecordViewControl.createStartBlink(tvFileShowRecognitionBox);
            } else {
                tvFileShowRecognitionBox.setVisibility(View.GONE);

                pdfBoardView.setVisibility(View.VISIBLE);
                pdfBoardView.setEnable(isRoleInLocal(curLittlePhase.getUserRole()));
                pdfBoardView.addPdfImageFiles(curLittlePhase.getRemoteFileInfo().getTotalPages(), curLittlePhase.getRemoteFileInfo().getUrl(), false);
                pdfBoardView.setIfShowReadNoteView(isRoleInLocal(curLittlePhase.getUserRole()));
                addMsgQueue(MsgFactory.createMsgShowConfirm(uniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
            }

            // Speech starts here whether or not TTS is on, and this chain has no isTtsOpened check
            // of its own.
            playNativeSoundInFileShowLittlePhase(0);
        } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {
            // 展示证件
            clCardShowLittlePhase.setVisibility(View.VISIBLE);
            tvCardShowLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
            cardShowRecognitionBoxWhenRejected();
            tvCardShowRecognitionBox.setVisibility(View.VISIBLE);

            // Each card type sets the box shape, landscape for ID cards and portrait for licences,
            // and then its classifier type. Without TTS the type is set now; with TTS it is set at
            // the end of the speech chain.
            if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                turnCardShowRecognitionBoxToHorizontal();
                if (mVideo.isTtsOpened()) {
                    playNativeSoundInCardShowLittlePhase(0, ClassifierType.ID_CARD_FRONT);
                } else {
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
            // Face capture is armed at once. A face is looked for only after the classifier types
            // include face recognition.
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
            // Each sign-show step gets a new confirm manager tied to the activity lifecycle. The
            // step starts marked as not passed by machine and with a negative result.
            mSignConfirmManager = new SignConfirmManager(this);
            getLifecycle().addObserver(mSignConfirmManager);
            curLittlePhase.setPassedByMachine(1);
            curLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_NEGATIVE);
            downloadCaPicture();
        }

        // Every branch that created a viewControl gets the show/hide icon attached here.
        if (viewControl != null) {
            viewControl.setShowHideControl(showHideControl);
        }
    }

    private void createCaHelper() {
        CaParams caParams = new CaParams();
        // Example: order id A1 gives A1_01.
        caParams.orderId = String.format("%s_01", order.getOrderId());
        caParams.certEncAlgc = "SM2";
        caParams.chanelNo = "100003";
        mCaHelper = new CaHelper(this, caParams);
        mCaHelper.addCallback(iCaCallback);
    }


    /**
     * Runs only while a remote sign step accepts images, and only for a non-empty URL that differs
     * from the last one. The image is saved as remoteCa.txt in the order's picture folder and
     * shown if it decodes.
     */
    private void downloadCaImageAndShow(String url) {
        if (isGettingRemoteCa && !TextUtils.isEmpty(url) && !url.equals(caImageUrl)) {
            if (isDownloadingCaImage) {
                CLog.e("CA 图片正在下载中");
                return;
            }

            long startDownLoadTime = System.currentTimeMillis();

            final File caPic = AiOrderFileManager
                    .getInstance()
                    .addPicFileInAiPicDir(this, String.valueOf(orderRecordId), videoIndex, "remoteCa.txt");
            if (caPic == null) {
                return;
            }

            // The URL is recorded before the download finishes, so calling again with it returns
            // early at the check above; a failed download forgets it, so it can be tried again.
            this.caImageUrl = url;
            CLog.e("远程ca图片下载下载链接为" + caImageUrl);

            StFileDownloadHelper.config(this)
                    .addListener(new IStFileDownloadListener() {
                        @Override
                        public void onStart() {
                            CLog.e("远程签名图片开始下载");
                            isDownloadingCaImage = true;
                        }

                        @Override
                        public void onSuccess() {
                            isDownloadingCaImage = false;
                            Bitmap bitmap = StImageUtil.imagePath2Bitmap(caPic.getAbsolutePath());
                            CLog.e("远程签名图片下载完成,耗时：" + (System.currentTimeMillis() - startDownLoadTime) + "ms");
                            if (bitmap != null) {
                                ivRemoteCa.setImageBitmap(bitmap);
                            } else {
                                CLog.e("远程签名图片下载完成,解析bitmap失败");
                            }
                        }

                        @Override
                        public void onFailure(long errorCode, String errorMsg) {
                            CLog.e("远程签名图片下载失败，失败原因：" + errorMsg);
                            caImageUrl = null;
                            isDownloadingCaImage = false;
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    })
                    .download(caPic.getAbsolutePath(), caImageUrl);
        }
    }

    /**
     * 获取合同签署确认文件并展示
     */
    private void downloadCaPicture() {
        // Asks the server for the combined signature confirmation document. A usable result is
        // shown on the board and a start-phase message is queued. Any failure or empty result
        // offers a retry that runs this method again.
        showLoadingDialog(getString(R.string.msg_loading_sign_confirm));
        SignReShowHelper.config(this).addListener(new IGetSignReShowListener() {
            @Override
            public void onStart() {
                showLoadingDialog("合同文件合成中，请稍后...");
            }

            @Override
            public void onFailure(long errorCode, String msg) {
                closeLoadingDialog();
                showSingleButtonDialog("合同文件合成失败，请点击重试", "重试", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        downloadCaPicture();
                    }
                });
            }

            @Override
            public void onSuccess(RemoteGetSignConfirmResult result) {
                closeLoadingDialog();
                // The file path and the remote file info must both be present for the document to
                // be shown.
                if (result != null && result.getFilePath() != null && result.getRemoteFileInfo() != null) {
                    showCaFileInBoardContainer(result, isRoleInLocal(curLittlePhase.getUserRole()));
                    String startPhaseMsg = MsgFactory.createMsgStartPhase(msgUniqueIdentifier,
                            curBigPhaseStep + 1, curLittlePhaseStep + 1);
                    addMsgQueue(startPhaseMsg);
                } else {
                    showSingleButtonDialog("合同文件合成失败，请点击重试", "重试", new OnNonDoubleClickListener() {
                        @Override
                        public void onNonDoubleClick(View v) {
                            downloadCaPicture();
                        }
                    });
                }
            }

            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }
        }).getSignConfirm(curLittlePhase.getUserRole(),
                curLittlePhase.getRemoteCAInfo().getSignatureTarget(),
                curLittlePhase.getRemoteCAInfo().getSignatureType(), String.valueOf(orderRecordId),
                curLittlePhase.getIdCardNum(), curLittlePhase.getProductCode());
    }

    /**
     * 下载服务器合成的语音包
     *
     * @param mTaskId 语音合成任务id
     */
    final void downloadMp3Zip(final long mTaskId) {
        // Creates the zip and output folder for this order, then asks for synthesis at ttsSpeed,
        // and TtsDownloadListener receives the result. queryAiOrderRecordDetail passes its own
        // start time as the task id.
        final File mp3ZipFile = AiOrderFileManager.getInstance()
                .addMp3ZipFile(this, String.valueOf(orderRecordId));
        final File mp3Dir = AiOrderFileManager.getInstance()
                .addMp3Dir(this, String.valueOf(orderRecordId));
        TextToSpeechHelper.config(this).addListener(new TtsDownloadListener(this, mp3ZipFile, mp3Dir, mTaskId))
                .textToSpeech(orderRecordId, mTaskId, ttsSpeed, mp3ZipFile);
    }

    /**
     * 下载模型资源文件
     */
    private void downloadResourceZipFile() {
        // Skips the download when the model and speech files both exist and their MD5 sums equal
        // the values stored under aiFileMd5 and asrFileMd5. Each failure shows a retry dialog that
        // runs this method again from the check.
        File modelFile = StAiResourceFileManager.getInstance().queryModelFileInFileDir();
        File asrFile = StAiResourceFileManager.getInstance().queryAsrFileInFileDir();
        String aiFileMd5 =
                StSharedPreferenceUtil.getInstance(this).getString("aiFileMd5", "");
        String asrFileMd5 =
                StSharedPreferenceUtil.getInstance(RemoteVideoRoomActivity.this)
                        .getString("asrFileMd5", "");
        if (modelFile != null && modelFile.exists() && TextUtils.equals(aiFileMd5,
                StMd5Util.getFileMd5(modelFile)) && asrFile != null && asrFile.exists()
                && TextUtils.equals(asrFileMd5, StMd5Util.getFileMd5(asrFile))) {
            initAsrService();
            return;
        }
        // The resource folder is emptied before a fresh zip is fetched, so old and new files are
        // not mixed.
        StAiResourceFileManager.getInstance().deleteResourceDir();

        final File resourceZipFile =
                StAiResourceFileManager.getInstance().addResourceZipFileInFileDir();
        if (resourceZipFile == null) {
            showRetryDialog("资源包文件创建失败", new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    downloadResourceZipFile();
                }
            });
            return;
        }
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
                // The dialog is not closed here; unzipping goes to the zip's own folder through
                // unZipResourceFile.
                unZipResourceFile(resourceZipFile.getAbsolutePath());
            }

            @Override
            public void onFailure(long errorCode, String msg) {
                closeUploadOrDownloadDialog();
                showRetryDialog(msg, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        downloadResourceZipFile();
                    }
                });
            }
        }).downloadResourceZipFile(resourceZipFile.getAbsolutePath());
    }

    /**
     * 上报进入房间成功，成功后开始心跳计时
     */
    private void enterRoomSuccess() {
        EnterRoomSuccessHelper.config(this).addListener(new IEnterRoomSuccessListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // The heartbeat starts only after the report succeeds. A failed report is offered
                // again to the user.
                startHeartBeatTimer();
            }

            @Override
            public void onFailure(long errorCode, String msg) {
                showRetryDialog(msg, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        enterRoomSuccess();
                    }
                });
            }

            @Override
            public void onLoginTimeout() {
                handleLoginTimeout();
            }
        }).enterRoomSuccess(remoteRoomInfo.getRciId());
    }

    final void initAsrService() {
        // Loading runs through the listener. Progress updates the shared dialog, success moves on
        // to classifier setup and the script query, and failure offers a retry of this method.
        mAsrHelper = AsrHelper.config(this,
                StAiResourceFileManager.getInstance().queryAsrFileInFileDir())
                .addAsrLoadListener(new IAsrLoadListener() {
                    @Override
                    public void isAsrLoadStart() {
                        showUploadOrDownloadDialog("语音模型加载中...");
                    }

                    @Override
                    public void asrLoadingProgress(int percent) {
                        updateUploadOrDownloadDialog(percent);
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
                            public void onNonDoubleClick(View v) {
                                initAsrService();
                            }
                        });
                    }
                });
    }

    private void initClassifier() {
        // Results of the local classifier go to parseClassifierResult. onError only reopens the
        // frame gate, so the next frame is tried.
        mMnnHelperManager = new MnnHelperManager(this, false);
        initClassifierType();
        mMnnHelperManager.setClassifierListener(new IClassifierListener() {
            @Override
            public void onRecognizeTimeCost(long timeCost) {
                // The timing is shown only when EnvironmentHelper reports a non-online
                // environment.
                if (!EnvironmentHelper.isOnline()) {
                    tvTimeCost.setText(timeCost + "ms");
                }
            }

            @Override
            public void onError() {
                classifyCompleted = true;
            }

            @Override
            public void onResult(final ClassifierResult result) {
                parseClassifierResult(result);
            }
        });

        // The remote helper's verdict updates the same-frame badge and is recorded by recording
        // second in doubleFaceDetectionList.
        mRemoteMnnClassifierHelper = new RemoteMnnClassifierHelper(this);
        mRemoteMnnClassifierHelper.setClassifierListener(new IRemoteClassifierListener() {
            @Override
            public void onError() {

            }

            @Override
            public void onResult(final boolean isSameFrame) {
                tvDoubleFaceDetectionResult.setText(isSameFrame ? "同框中" : "未同框");
                tvDoubleFaceDetectionResult.setTextColor(
                        getResources().getColor(isSameFrame ? com.galravo.zxbc.R.color.color12
                                : com.galravo.zxbc.R.color.color10));
                tvDoubleFaceDetectionResult.setCompoundDrawablesWithIntrinsicBounds(
                        isSameFrame ? com.galravo.zxbc.R.drawable.ic_faces_status_green
                                : com.galravo.zxbc.R.drawable.ic_faces_status_red, 0, 0,
                        0);

                saveDoubleFaceDetectionResult(curVideoRecordingTime, isSameFrame);
            }
        });
    }

    private void initClassifierType() {
        // Called with no types; this is how classification is paused between steps and at the end.
        this.mMnnHelperManager.setClassifierType();
    }

    /**
     * 退出房间
     */
    private void exitRoom() {
        // Reports 1 while recording and 2 otherwise; stopRecordVideo reports 3 after a finished
        // recording. Nothing happens before the room manager exists.
        if (mRemoteVideoRoomManager != null) {
            mRemoteVideoRoomManager.exitRoom();
            quitRoomSuccess(mRemoteVideoRoomManager.isTakingVideo() ? 1 : 2);
        }
    }

    /**
     * 文件展示识别框警告状态
     */
    private void fileShowRecognitionBoxWhenRejected() {
        tvFileShowRecognitionBox
                .setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_red);
    }

    /**
     * 文件展示识别框普通状态
     */
    private void fileShowRecognitionBoxWhenPassed() {
        tvFileShowRecognitionBox
                .setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_green);
    }

    /**
     * Number of remote users expected: 2 for situation 4 and 1 otherwise. roleMap also holds the
     * local user, so it is complete at this value plus one, which matches the sizes checked in
     * updateView.
     */
    private int getAllBNums() {
        return situation == 4 ? 2 : 1;
    }

    /**
     * 以识别框为中心向外扩展裁剪原图，裁剪起点过于靠近边缘时返回null
     */
    private Bitmap getCroppedBitmap(Bitmap bitmap, Map<Integer, ClassifierBox> boxMap) {
        // Each box comes as fractions of the frame. The crop adds a quarter of the box size on
        // each side, 1.5 times the box, clamped to the frame. It is used only when its top-left
        // corner lies strictly inside the 1/8 to 7/8 band. Example: a 1000x800 frame with a box at
        // 0.3/0.25 sized 0.2/0.25 gives box 300,200 at 200x200 and crop 250,150 at 300x300,
        // accepted since 250 > 125 and 150 > 100.
        if (bitmap == null) {
            return null;
        }
        for (ClassifierBox box : boxMap.values()) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int boxLeft = (int) (box.getLeftX() * width);
            int boxTop = (int) (box.getLeftY() * height);
            int boxWidth = (int) (width * box.getWidth());
            int boxHeight = (int) (height * box.getHeight());
            int expandedLeft = boxLeft - boxWidth / 4;
            int expandedTop = boxTop - boxHeight / 4;
            int x = Math.max(expandedLeft, 0);
            int y = Math.max(expandedTop, 0);
            int cropWidth = boxWidth + boxWidth * 2 / 4;
            int cropHeight = boxHeight + boxHeight * 2 / 4;
            if (x + cropWidth > width) {
                cropWidth = width - x;
            }
            if (y + cropHeight > height) {
                cropHeight = height - y;
            }
            CLog.e("原图宽：" + width + " 高：" + height);
            CLog.e("裁剪图宽：" + cropWidth + " 高：" + cropHeight + " x=" + x + " y=" + y);
            // The first box that passes this band check wins; when none passes the result is null.
            if (x > width / 8 && x < width * 7 / 8 && y > height / 8 && y < height * 7 / 8) {
                return Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight);
            }
        }
        return null;
    }

    /**
     * Returns the first user, in HashMap order, whose role list contains the role, and the local
     * user id when none does. Matching is by substring of the comma-joined list, so role 2 matches
     * "1,2".
     */
    private String getUserIdByRole(int role) {
        for (String userId : roleMap.keySet()) {
            if (roleMap.get(userId).getSituation().contains(String.valueOf(role))) {
                return userId;
            }
        }

        return mRemoteVideoRoomManager.getLocalUserId();
    }

    /**
     * Reads the face picture that the face pair success path saved for this role. A hash already
     * in roleFaceHashMap is reused; otherwise one is fetched and stored with its envId. A local
     * role then advances at once, while a remote role's hash goes out in a signature-params
     * message whose echo advances the step.
     */
    private void getFaceAuthHash() {
        int role = curLittlePhase.getUserRole();
        String picName = String.format("face%d.png", role);
        File faceImage = AiOrderFileManager.getInstance()
                .addPicFileInAiPicDir(this, String.valueOf(orderRecordId), videoIndex, picName);
        // A null file object stops here with a toast.
        if (faceImage == null) {
            StToastUtil.showShort(this, "未找到该角色对应的人脸数据");
            return;
        }

        if (roleFaceHashMap.containsKey(role)) {
            if (isRoleInLocal(role)) {
                simulateClickButtonOfNextStep(uniqueIdentifier);
            } else {
                addMsgQueue(MsgFactory
                        .createMsgSignatureParams(uniqueIdentifier, curBigPhaseStep + 1,
                                curLittlePhaseStep + 1, role, envId, roleFaceHashMap.get(role).getFaceHash()));
            }
        } else {
            GetFaceAuthHashHelper.config(this).addListener(new IGetFaceAuthHashListener() {
                @Override
                public void onStart() {
                    showLoadingDialog(getString(R.string.msg_loading));
                }

                @Override
                public void onFailure(long errorCode, final String msg) {
                    closeLoadingDialog();
                    StToastUtil.showShort(RemoteVideoRoomActivity.this, msg);
                    // A failed hash fetch sends the user back to face capture.
                    restartFacePair();
                }

                @Override
                public void onSuccess(String envId, String faceHash) {
                    RemoteVideoRoomActivity.this.envId = envId;
                    roleFaceHashMap.put(role, new FaceHash().setEnvId(envId)
                            .setFaceHash(faceHash));
                    closeLoadingDialog();
                    if (isRoleInLocal(role)) {
                        simulateClickButtonOfNextStep(uniqueIdentifier);
                    } else {
                        addMsgQueue(MsgFactory
                                .createMsgSignatureParams(uniqueIdentifier, curBigPhaseStep + 1,
                                        curLittlePhaseStep + 1, role, RemoteVideoRoomActivity.this.envId, faceHash));
                    }
                }

                @Override
                public void onLoginTimeout() {
                    closeLoadingDialog();
                    handleLoginTimeout();
                }
            })
                    .getFaceAuthHash(role, StBase64Util.file2Base64(faceImage),
                            String.valueOf(orderRecordId));
        }
    }

    /**
     * 获取签名图片并展示
     */
    private void getSignImageAndShow() {
        // Shows the default picture first, then loads the server's signature image URL with Glide.
        // A failure only closes the loading dialog.
        ivImageShowLittlePhaseImage.setImageDrawable(getResources()
                .getDrawable(com.galravo.zxbc.R.drawable.ic_iamge_show_default));
        RemoteGetSignHelper.config(this).addListener(new IRemoteGetSignListener() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.msg_loading));
            }

            @Override
            public void onFailure(long errorCode, String msg) {
                closeLoadingDialog();
            }

            @Override
            public void onSuccess(String imageUrl) {
                closeLoadingDialog();
                Glide.with(RemoteVideoRoomActivity.this).load(imageUrl).into(ivImageShowLittlePhaseImage);
            }

            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }
        }).getSign(orderRecordId);
    }

    /**
     * Called at every step change. The card panel becomes INVISIBLE rather than GONE, so it keeps
     * its layout space. The result hint and the sign icon are hidden as well.
     */
    private void hideAllLittlePhaseView() {
        if (viewControl != null) {
            viewControl.destroy();
            viewControl = null;
        }
        clAskLittlePhase.setVisibility(View.GONE);
        clStateLittlePhase.setVisibility(View.GONE);
        clFileShowLittlePhase.setVisibility(View.GONE);
        clCardShowLittlePhase.setVisibility(View.INVISIBLE);
        clCommonLittlePhase.setVisibility(View.GONE);
        tvClassifyHintAndResult.setVisibility(View.INVISIBLE);
        clFacePairLittlePhase.setVisibility(View.GONE);
        clImageShowLittlePhase.setVisibility(View.GONE);
        ivSign.setVisibility(View.GONE);
    }

    /**
     * Registers the rendering and room callbacks before enterRoom is called. The layout holds 3
     * tiles for situation 4 and 2 otherwise, which is getAllBNums plus the local user.
     */
    private void initRemoteVideoRoom() {
        mRemoteVideoRoomManager = RemoteVideoRoomManager.getInstance();
        mRemoteVideoRoomManager.openAClientAsr(true);
        mTRTCVideoLayoutManager = findViewById(com.galravo.zxbc.R.id.trtc_video_view_layout);
        mTRTCVideoLayoutManager.setMaxUserNum(this, (situation == 4) ? 3 : 2, com.galravo.zxbc.R.drawable.ic_logo);
        mTRTCVideoLayoutManager.setUserSelectedListener(selected -> {
        });
        surfaceView.setListener(new MyTextureView.IFrameBitmapListener() {

            @Override
            public void onBitmapCallback(Bitmap bitmap) {
                // Frames here come from the rendered current speaker. A frame is classified only
                // while recording, after the previous result has been handled, and when some
                // classifier type is set. The gate is closed before identify, so frames that
                // arrive in the meantime are skipped.
                if (mRemoteVideoRoomManager == null) {
                    return;
                }
                if (!mRemoteVideoRoomManager.isTakingVideo()) {
                    return;
                }
                if (!classifyCompleted) { //分类未完成
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                if (mMnnHelperManager.getClassifierTypes() == null || mMnnHelperManager.getClassifierTypes().length <= 0) {
                    return;
                }
                classifyCompleted = false;
                mMnnHelperManager.identify(uniqueIdentifier, bitmap, curVideoRecordingTime);
                // Black-frame check, run only for frames sent to classification. Each black frame
                // counts up. The 31st consecutive black frame (count already 30) shows the warning
                // once and pushes the count to 31, which turns the check off. Continue sets the
                // count back to 0, and a non-black frame resets it too.
                if (mRemoteViewBlackCount <= 30) {
                    if (StImageUtil.isBlackBitmap(bitmap)) {
                        if (mRemoteViewBlackCount == 30) {
                            mRemoteViewBlackCount += 1;
                            showConfirmDialog(getString(R.string.tip), "检测到客户手机端黑屏，继续录制可能导致视频审核不通过，建议重新开始双录", "重新录制", "继续录制", new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    exitRoom();
                                }
                            }, new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    mRemoteViewBlackCount = 0;
                                }
                            });
                        } else {
                            mRemoteViewBlackCount += 1;
                        }
                    } else {
                        mRemoteViewBlackCount = 0;
                    }
                }
            }


            // Restarts the local view, or the remote view of currentUserId, after the texture view
            // reports an invalid frame.
            private void handleGreenScreen(boolean isLocal) {
                StToastUtil.showShort(RemoteVideoRoomActivity.this, "貌似绿屏了，正在重试");
                CLog.e("貌似绿屏了，正在重试");
                if (isLocal) {
                    mRemoteVideoRoomManager.restartLocalView();
                } else {
                    mRemoteVideoRoomManager.restartRemoteView(currentUserId);
                }
            }

            @Override
            public void onFrameInvalid(boolean isLocal) {
                // Posted to the UI thread because the handler shows a toast and restarts a view.
                runOnUiThread(()->{handleGreenScreen(isLocal);});
            }
        });
        mRemoteVideoRoomManager.setVideoRenderListener((isLocal, userId, streamType, frame) -> onRemoteVideoFrame(isLocal, userId, streamType, frame));
        mRemoteVideoRoomManager.initRemoteVideoRoom(this, true, remoteRoomInfo, true, findViewById(com.galravo.zxbc.R.id.trtc_video_view_layout), new IRemoteVideoRoomListener() {
            @Override
            public void onEnterRoom(long elapsed) {
                // The first entry time is kept even if onEnterRoom fires again.
                if (0 == aEnterRoomTime) {
                    aEnterRoomTime = System.currentTimeMillis();
                }
                String name = StSharedPreferenceUtil.getInstance(RemoteVideoRoomActivity.this).getString("name", "");
                String addr = StSharedPreferenceUtil.getInstance(RemoteVideoRoomActivity.this).getString("address", "");
                // The local user registers itself with role 1 and the name and address stored in
                // preferences. isRoleInLocal depends on this entry.
                updateRoleMap(true, mRemoteVideoRoomManager.getLocalUserId(), 1, name, addr);
                enterRoomSuccess();
            }

            @Override
            public void onBoardInit() {
                initPdfBoard();
            }

            @Override
            public void onGoToPage(int currentPage, int totalPage) {
                CLog.e(String.format("白板文件当前页为%d，总页数为%d", currentPage, totalPage));
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                Toast.makeText(RemoteVideoRoomActivity.this, "onError: " + errMsg + "[" + errorCode + "]", Toast.LENGTH_SHORT).show();
                exitRoom();
                finish();
            }

            @Override
            public void onExitRoom(int reason) {
                StToastUtil.showShort(RemoteVideoRoomActivity.this, "已退出房间");
            }

            @Override
            public void onUserEnter(String userId) {
                CLog.e(userId + "已进入房间");
                AsyncLogger.getInstance().Log("", userId + "已进入房间");
                // Only the first remote entry is timed; later entries, re-entries during recording
                // included, leave the value unchanged.
                if (0 == bEnterRoomTime) {
                    bEnterRoomTime = System.currentTimeMillis();
                }
                presentUserIdList.add(userId);
                // During recording an arrival only updates the leave tracking. Before recording, a
                // role-info message with role 0 and blank name and address is queued.
                if (isRecording) {
                    updateUsersWhenUserEnter(userId);
                } else {
                    addMsgQueue(MsgFactory.createMsgRoleInfo(uniqueIdentifier, 0, " ", " "));
                }
            }

            @Override
            public void onUserExit(String userId, int reason) {
                CLog.e(userId + "已退出房间");
                presentUserIdList.remove(userId);
                // During recording a departure is tracked for the 10-second rule and the layout
                // shows a waiting hint. Before recording the user's role and frames are dropped
                // and the record control is updated.
                if (isRecording) {
                    updateUsersWhenUserLeave(userId);
                    mTRTCVideoLayoutManager.showReLoading("下个环节准备中，请您稍等");
                } else {
                    roleMap.remove(userId);
                    roleFrameDataMap.remove(userId);
                    updateView();
                }
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                CLog.e(userId + (available ? "开始渲染流" : "结束渲染流"));
                // Stream changes matter only during recording, where they toggle the waiting
                // overlay for that user.
                if (!isRecording) {
                    return;
                }
                if (available) {
                    mTRTCVideoLayoutManager.dismissReLoading(userId);
                } else {
                    mTRTCVideoLayoutManager.showReLoading("下个环节准备中，请您稍等");
                }
            }

            @Override
            public void onRecvGroupTextMessage(String senderId, String text) {
                // The whole handler runs under msgLock, so echo counting, queue polling and
                // roleMap changes do not interleave with addMsgQueue or a loop tick.
                synchronized (msgLock) {
                    String id = senderId;
                    // A sender id like u1_2 is cut to u1 for counting and roleMap lookups.
                    if (senderId.contains("_")) {
                        id = senderId.substring(0, senderId.indexOf("_"));
                    }

                    // From such suffixed senders, phase-action and end-phase messages are dropped
                    // without being counted.
                    if (senderId.contains("_")) {
                        if (MsgFactory.isMsgPhaseAction(text) || MsgFactory.isMsgEndPhaseAction(text)) {
                            return;
                        }
                    }

                    // Role info is accepted once per user id, and repeats are only logged. When
                    // roleMap reaches the expected size, the head message counts as answered: the
                    // loop stops, the head is polled and the loop restarts with the next message.
                    if (MsgFactory.isMsgRoleInfo(text)) {
                        if (roleMap.containsKey(id)) {
                            CLog.e("收到 " + id + " 作废角色信息：" + text);
                            AsyncLogger.getInstance().Log("", "收到 " + id + " 作废角色信息：" + text);
                            return;
                        } else {
                            CLog.e("收到 " + id + " 角色信息：" + text);
                            AsyncLogger.getInstance().Log(" ", "收到 " + id + " 角色信息：" + text);
                        }
                        String role = MsgFactory.getUserRole(text);
                        String name = MsgFactory.getUserName(text);
                        String address = TextUtils.isEmpty(MsgFactory.getAddress(text)) ? "" : MsgFactory.getAddress(text);
                        updateRoleMap(false, id, Integer.parseInt(role), name, address);
                        if (roleMap.size() == getAllBNums() + 1) {
                            stopLoop();
                            //收到放下一条
                            msgQueue.poll();
                            startLoop();
                        }
                        return;
                    }

                    // Page jumps are applied directly and not counted as echoes. On a local
                    // sign-show step the confirm manager is also told whether the last page is now
                    // shown.
                    if (MsgFactory.isMsgJumpToPageInPdfFile(text)) { //跳转指定页
                        int page = MsgFactory.getPdfPage(text);
                        pdfBoardView.gotoPage(page);
                        onNextPageSignConfirmProcess();
                        return;
                    }

                    // A control-transfer message is handled once per inner message and then sent
                    // back to the group. On a file or sign-show step it advances after a toast; on
                    // a sign step it advances at once after clearing the remote signature image.
                    if (MsgFactory.isMsgTransferController(text)) { //角色转换消息
                        String msg = MsgFactory.getTransferControllerMsg(text);
                        if (msgMap.containsKey(msg)) { //防收到多次
                            return;
                        }
                        CLog.e("收到" + id + "角色控制权转换消息：" + text);
                        msgMap.put(msg, null);
                        mRemoteVideoRoomManager.sendGroupMessage(text);
                        if (curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.FILE_SHOW.getValue()) {
                            showClassifySuccessToast("已阅读完成", new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View view) {
                                    //do nothing
                                }

                                @Override
                                public void onViewDetachedFromWindow(View view) {
                                    pdfBoardView.setVisibility(View.INVISIBLE);
                                    pdfBoardView.resetView();
                                    simulateClickButtonOfNextStep(uniqueIdentifier);
                                }
                            });
                        } else if (curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.SIGN.getValue()) {
                            ivRemoteCa.setVisibility(View.GONE);
                            ivRemoteCa.setImageBitmap(null);
                            simulateClickButtonOfNextStep(uniqueIdentifier);
                        } else if (curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.SIGN_SHOW.getValue()) {
                            showClassifySuccessToast("已确认为本人签字", new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View view) {
                                    //do nothing
                                }

                                @Override
                                public void onViewDetachedFromWindow(View view) {
                                    pdfBoardView.setVisibility(View.INVISIBLE);
                                    pdfBoardView.resetView();
                                    simulateClickButtonOfNextStep(uniqueIdentifier);
                                }
                            });
                        }
                        return;
                    }

                    // Echo counting adds each distinct sender of the same text to its set. Once
                    // the set reaches roleMap.size() minus the local user, the head is polled, the
                    // loop moves on and the text is acted on. Example: with 3 users in roleMap the
                    // second distinct echo triggers it, and later echoes of that text are logged
                    // as stale.
                    if (msgMap.containsKey(text)) {
                        if (msgMap.get(text).size() == roleMap.size() - 1) {
                            CLog.e("A端收到已作废消息：" + text);
                            AsyncLogger.getInstance().Log("", "A端收到已作废消息：" + text);
                            return;
                        }
                        msgMap.get(text).add(id);
                        CLog.e("收到群消息: from " + id + " text:" + text + " 当前得到回应的个数为" + msgMap.get(text).size());
                        AsyncLogger.getInstance().Log("", "收到群消息: from " + id + " text:" + text + " 当前得到回应的个数为" + msgMap.get(text).size());
                    } else {
                        Set<String> userSet = new HashSet<>();
                        userSet.add(id);
                        msgMap.put(text, userSet);
                        CLog.e("收到群消息: from " + id + " text:" + text + " 当前得到回应的个数为" + msgMap.get(text).size());
                        AsyncLogger.getInstance().Log("", "收到群消息: from " + id + " text:" + text + " 当前得到回应的个数为" + msgMap.get(text).size());
                    }
                    boolean next = msgMap.get(text).size() == roleMap.size() - 1;
                    if (next) {
                        stopLoop();
                        //收到放下一条
                        msgQueue.poll();
                        startLoop();
                        dealWithReceivedMsg(text);
                    }
                }
            }

            @Override
            public void onRecvSEIMsg(String userId, String message) {

            }

            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, String message) {

            }

            @Override
            public void onSnapshotRemoteView(Bitmap bitmap) {

            }

            @Override
            public void onSnapshotLocalView(Bitmap bitmap) {
                CLog.e("截图");
                // Two consecutive black local snapshots show the warning. The count keeps rising
                // after that, so the dialog returns only after a non-black snapshot resets it.
                if (StImageUtil.isBlackBitmap(bitmap)) {
                    mLocalViewBlackCount++;
                    if (mLocalViewBlackCount == 2) {
                        showConfirmDialog(getString(R.string.tip), "检测到手机端黑屏，继续录制可能导致视频审核不通过，建议重新开始双录", "重新录制", "继续录制", new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View v) {
                                exitRoom();
                            }
                        }, null);
                    }
                } else {
                    mLocalViewBlackCount = 0;
                }

            }

            @Override
            public void onTICRecvMessage(TIMMessage message) {
                // For each image element only the first thumbnail URL is used, as the remote
                // signature image.
                for (int i = 0; i < message.getElementCount(); i++) {
                    if (TIMElemType.Image == message.getElement(i).getType()) {
                        TIMImageElem elem = (TIMImageElem) message.getElement(i);
                        for (TIMImage image : elem.getImageList()) {
                            CLog.e("TIMImage width = " + image.getWidth() + " height = " + image.getHeight()
                                    + " size = " + image.getSize() + " url = " + image.getUrl() + " type = " + image.getType());
                            if (image.getType() == TIMImageType.Thumb) {
                                // 只取第一张缩略图
                                downloadCaImageAndShow(image.getUrl());
                                break;
                            }
                        }
                    }
                }
            }
        });
        mRemoteVideoRoomManager.enterRoom();
    }

    /**
     * Sign init runs on the server only when the script has an electronic sign step; otherwise
     * recording preparation starts at once. A failed or timed-out init leaves the user on the
     * waiting screen.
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
     * The local user must already be in roleMap, which onEnterRoom ensures. Example: situation 3
     * gives the local user "1,3", so roles 1 and 3 are local and role 2 is remote.
     */
    private boolean isRoleInLocal(int userRole) {
        return roleMap.get(mRemoteVideoRoomManager.getLocalUserId())
                .getSituation().contains(String.valueOf(userRole));
    }

    /**
     * Applies the step worked out by preCalculateNextPhaseStep. The pass status of the previous
     * phase is saved first, while curLittlePhase still points at it. Otherwise the new phase is
     * loaded, its speaker becomes the rendered user, its result is reset, classification is
     * paused, old panels are hidden, and the phase is dispatched before its begin time is stored.
     */
    private void jumpToNextStep() {
        saveAiOrFaceDistinguishPassStatus();

        curBigPhaseStep = calculatedNextBigPhaseStep;
        curLittlePhaseStep = calculatedNextLittlePhaseStep;

        // A big step equal to the list size means the script is done, and only the end-phase
        // message is queued. Example: with 4 big phases, leaving the last little phase of big
        // phase 3 gives step 4.
        if (curBigPhaseStep == mVideo.getBigPhaseList().size()) {
            addMsgQueue(MsgFactory.createMsgWhenJumpToEndPhase(msgUniqueIdentifier));
        } else {
            curBigPhase = mVideo.getBigPhaseList().get(curBigPhaseStep);
            curLittlePhase = curBigPhase.getLittlePhaseList().get(curLittlePhaseStep);
            currentUserId = getUserIdByRole(curLittlePhase.getUserRole());
            mRemoteVideoRoomManager.setCurrentUserId(currentUserId);
            curLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_UNDO);
            initClassifierType();
            hideAllLittlePhaseView();

            btnNextStep.setVisibility(View.INVISIBLE);
            dispatchLittlePhaseEvent();
            saveBeginTimeOfCurrentStep();
        }
    }

    /**
     * Frames of every user arrive here. Only the current speaker's frames are drawn and mirrored
     * to the floating window, while every user's latest frame is stored. During recording,
     * double-face detection runs over all stored frames once more than 3000 ms have passed since
     * the last run.
     */
    private void onRemoteVideoFrame(boolean isLocal, String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        // 用户过滤
        if (currentUserId.equals(userId)) {
            surfaceView.render(isLocal, frame);
            // The binder is copied into a local first, so the null check and the call use the same
            // reference.
            FloatViewService.MyFloatViewServiceBinder serviceBinder = myFloatViewServiceBinder;
            if (myFloatViewServiceConnection != null && serviceBinder != null) {
                serviceBinder.updateSurface(isLocal, frame);
            }
        }
        roleFrameDataMap.put(userId, new SurfaceViewData(isLocal, frame.data, frame.width, frame.height, frame.rotation, streamType));
        if (isRecording && System.currentTimeMillis() - lastFaceDetectTime > 3000) {
            lastFaceDetectTime = System.currentTimeMillis();
            mRemoteMnnClassifierHelper.classifyBitmap(situation, roleMap, roleFrameDataMap);
        }
    }


    /**
     * Only a sign-show step whose reader is local informs the confirm manager whether the board is
     * on its last page.
     */
    private void onNextPageSignConfirmProcess() {
        boolean isSignShowLittlePhase = curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.SIGN_SHOW.getValue();
        if (isSignShowLittlePhase && isRoleInLocal(curLittlePhase.getUserRole())) {
            boolean lastPage = pdfBoardView.isLastPage();
            mSignConfirmManager.onNextPage(lastPage);
        }
    }

    /**
     * Handles one local classifier result. On a face-pair step it first tries to crop a face from
     * any box and sends the first usable crop to startFacePair. After that, results tagged with
     * the current uniqueIdentifier are matched by code: gesture up passes the step, gesture down
     * opens the exit dialog, a card or file match saves a mirrored picture once per phase and
     * counts towards three in a row, and anything else counts as a miss on file or card steps.
     */
    private void parseClassifierResult(ClassifierResult classifierResult) {
        if (isGettingFace && LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == curLittlePhase.getLittlePhaseType()) {
            Map<Integer, ClassifierBox> hashMap = classifierResult.getClassifierBoxHashMap();
            if (hashMap != null && hashMap.size() >= 1) {
                Bitmap croppedBitmap = getCroppedBitmap(classifierResult.getBitmap(), hashMap);
                if (croppedBitmap != null) {
                    CLog.e("正确截取到人脸");
                    if (isGettingFace) {
                        startFacePair(uniqueIdentifier, croppedBitmap);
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
            // Kept as the step's latest frame; saveBitmapOfCurrentStep may save it when the step
            // ends.
            mBitmap = classifierResult.getBitmap();
            int resultCode = classifierResult.getResultCode();
            // Gesture up reports code 3 to the remote side and, after the toast, advances with the
            // result's own identifier. Classification stays closed until then.
            if (ClassifierCode.GESTURE_UP.getValue() == resultCode) {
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
                        simulateClickButtonOfNextStep(classifierResult.getUniqueIdentifier());
                    }
                });

            } else if (ClassifierCode.GESTURE_DOWN.getValue() == resultCode) {
                classifyCompleted = true;
                showDialogWhenGestureDownOrExit();
            } else if (ClassifierCode.ID_CARD_FRONT.getValue() == resultCode) {
                // A front ID card result counts only on a front-ID-card step; on other steps it
                // just reopens the gate. The crop uses the box-based overload, which has no edge
                // band, and falls back to the whole mirrored frame.
                if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                    cardShowRecognitionBoxWhenPassed();

                    // 裁剪照片
                    ClassifierBox classifierBox = classifierResult.getClassifierBox();
                    if (classifierBox != null) {
                        Bitmap croppedBitmap = getCroppedBitmap(mBitmap, classifierBox);
                        if (croppedBitmap != null) {
                            // A picture is saved only when the phase has no image name yet, so
                            // each little phase keeps at most one.
                            if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                                saveBitmapToVideoDir(BitmapUtil.turnBitmapByHorizontalMirror(croppedBitmap), fileNameCache.putIdCardFrontPhotoNameInList());
                            }
                        } else {
                            // 没有正确裁剪到证件照
                            if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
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
                if (curLittlePhase == null) {
                    curBigPhase = mVideo.getBigPhaseList().get(curBigPhaseStep);
                    curLittlePhase = curBigPhase.getLittlePhaseList().get(curLittlePhaseStep);
                }
                // A miss on a file or card step turns the box red and breaks the run of positive
                // results.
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
        // The intro clip plays first, and its completion calls startRecordOrRequestPermission, so
        // recording starts only after the clip ends.
        mAudioPlayer.play(this, com.galravo.zxbc.R.raw.speech_remote, this::startRecordOrRequestPermission);
    }



    // 陈述题逐条播放原生tts
    private void playNativeSoundInAskLittlePhase(int uniqueIndex) {
        // ***播放 tts
        if (mVideo.isTtsOpened()) {
            // Plays clips named mp3Name_0, mp3Name_1 and so on, one per call, and each playBGM
            // completion calls back with the next index. The first index whose file is missing or
            // empty ends the chain. Example: with clips _0 and _1 present, the call with index 2
            // does the end-of-speech work.
            String ttsName = curLittlePhase.getLittlePhaseMp3Name();
            String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndex);
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                // 自己来显示答案
                if (comeFromApp) {
                    // With the app on the other side, the answer is shown only when the
                    // show-answer message is echoed; otherwise it is shown now.
                    addMsgQueue(MsgFactory.createMsgWhenShowAsrAnswer(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
                } else {
                    showAsrAnswer();
                }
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
            // At the end of the chain the next button appears and card classification starts
            // beside double-face detection, as the no-TTS countdown also does.
            String pathOfTts = AiOrderFileManager.getInstance().getMp3FilePath(mContext, String.valueOf(orderRecordId), ttsName + "_" + uniqueIndex);
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                // 自己来更改状态
                btnNextStep.setVisibility(View.VISIBLE);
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
            // At the end of the chain the next button appears and only double-face detection runs.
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

    private void playNativeSoundInFacePairLittlePhase(int uniqueIndexBefore, int uniqueIndexAfter) {
        // ***播放 tts
        if (mVideo.isTtsOpened()) {
            String ttsName = curLittlePhase.getLittlePhaseMp3Name();
            // uniqueIndexBefore is passed through unchanged, and only uniqueIndexAfter picks the
            // clip. At the end face recognition starts beside double-face detection, with no next
            // button.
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
        // At the end of the chain the next button appears and file classification starts beside
        // double-face detection.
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
            // At the end the show-answer message is queued. Its echo makes dealWithReceivedMsg
            // show the answer on the sign-show panel.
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
            // At the end the next button stays hidden, because the step ends through signing.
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
            // At the end the step advances straight away; simulateClickButtonOfNextStep hides
            // again the next button shown just before.
            if (pathOfTts == null || StFileUtil.getInstance().getFileSize(new File(pathOfTts)) <= 0) {
                // 自己来更改按钮状态
                btnNextStep.setVisibility(View.VISIBLE);
                initClassifierType();
                curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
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
        // Example: big phase 1 holds 3 little phases. From (1,1) the next step is (1,2), and from
        // (1,2), the last index, it is (2,0). A big step equal to the list size is handled in
        // jumpToNextStep.
        if (curBigPhaseStep == DEFAULT_PHASE_STEP || curLittlePhaseStep == DEFAULT_PHASE_STEP) {
            calculatedNextBigPhaseStep = 0;
            calculatedNextLittlePhaseStep = 0;
        } else {
            List<LittlePhase> littlePhaseList = mVideo.getBigPhaseList().get(curBigPhaseStep).getLittlePhaseList();
            if (curLittlePhaseStep == littlePhaseList.size() - 1) {
                calculatedNextBigPhaseStep = curBigPhaseStep + 1;
                calculatedNextLittlePhaseStep = 0;
            } else {
                // Increments the stored value, not curLittlePhaseStep; after each jump the two are
                // equal.
                calculatedNextLittlePhaseStep++;
            }
        }
    }

    /**
     * Last stage of preparation: it enters the room and asks for every participant to be in frame.
     */
    final void prepareCompletedBeforeRecord() {
        initRemoteVideoRoom();
        tvWarnInfo.setVisibility(View.VISIBLE);
        tvWarnInfo.setText("请确保销售人员、投保人和被保人均在框内");
    }

    private void startRecordOrRequestPermission() {
        tvWarnInfo.setVisibility(View.GONE);
        // msgUniqueIdentifier restarts at 0 for this recording's messages.
        msgUniqueIdentifier = 0;
        if (comeFromApp) {
            // With the app on the other side, consent is asked only after the start-record message
            // has been echoed; otherwise it is asked now.
            addMsgQueue(MsgFactory.createMsgWhenStartRecord(msgUniqueIdentifier));
        } else {
            askScreenRecordPermission();
        }
    }

    private void queryAiOrderRecordDetail() {
        // The query's start time is taken before the request and later handed to downloadMp3Zip.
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
                // Codes 9001 and 9004 and the login timeout retry with source set to 2; other
                // errors retry with source unchanged.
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

    /**
     * Report with no listener. The type comes from exitRoom (1 or 2) or from stopRecordVideo (3).
     */
    private void quitRoomSuccess(int type) {
        //成功离开通知
        QuitRoomSuccessHelper.config(this).addListener(null)
                .quitRoomSuccess(remoteRoomInfo.getRciId(), type, remoteRoomInfo.getRoomId());
    }

    /**
     * Does nothing while the room manager is already recording. The server reply says whether the
     * other side is the app (open true), and that flag decides later whether each step change
     * waits for an echo.
     */
    private void readyToRecordVideo() {
        if (!mRemoteVideoRoomManager.isTakingVideo()) {
            StartRecordHelper.config(this).addListener(new IStartRecordListener() {
                @Override
                public void onStart() {
                    showLoadingDialog(getString(R.string.msg_loading));
                }

                @Override
                public void onSuccess(boolean open) {
                    closeLoadingDialog();

                    comeFromApp = open;

                    if (!comeFromApp) {
                        StToastUtil.showShort(RemoteVideoRoomActivity.this, "对方为小程序");
                    }

                    tvRecord.setVisibility(View.GONE);
                    // Step identifiers restart at 0, so the first simulateClickButtonOfNextStep
                    // after recording starts passes its check.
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
        // On newer systems the codec service callback takes the screenshot when it is connected;
        // otherwise ScreenRecordService is used. With neither connected, no screenshot is taken.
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

    /**
     * Scans one file into the media store as image/jpeg and disconnects once the scan completes.
     */
    private void refreshAlbum(final String imagePath) {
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
            public void onScanCompleted(String path, Uri uri) {
                CLog.e("扫描完毕：" + path);
                mediaScannerConnection.disconnect();
            }
        });
        mediaScannerConnection.connect();
    }

    private void registerScreenRecordBroadcastReceiver() {
        // Registered only once per activity; onDestroy unregisters it.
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
        // Puts the screen into its pre-recording state: phase panels, timers, record control,
        // countdown, warnings and the double-face badge are hidden, and any playing audio is
        // stopped.
        hideAllLittlePhaseView();
        tvTimer.setVisibility(View.GONE);
        tvRecord.setVisibility(View.GONE);
        btnNextStep.setVisibility(View.INVISIBLE);
        tvCountdown.setVisibility(View.GONE);
        mAudioPlayer.stop();
        tvWarnInfo.setVisibility(View.GONE);
        tvClassifyHintAndResult.setVisibility(View.INVISIBLE);
        tvDoubleFaceDetectionResult.setVisibility(View.GONE);
    }

    //重走人脸配对流程
    private void restartFacePair() {
        // Shows the face-pair panel again and re-arms isGettingFace, so the next usable face crop
        // starts a new pairing. Classifier types are not changed here.
        clFacePairLittlePhase.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, com.galravo.zxbc.R.anim.anim_head_box);
        ivFacePairHeadBoxLine.startAnimation(animation);
        String ttsContent = curLittlePhase.getLittlePhaseTtsContent();
        tvFacePairLittlePhaseTtsContent.setText(ttsContent);
        isGettingFace = true;
    }

    private void playAskPhaseSound(int uniqueIndex) {
        playNativeSoundInAskLittlePhase(uniqueIndex);
    }

    private void saveAiOrFaceDistinguishPassStatus() {
        if (curLittlePhase == null) {
            return;
        }
        // The null check and the first three types form one group, and ASK is or-ed outside it;
        // the early return above already covers null.
        if (curLittlePhase != null && (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == curLittlePhase.getLittlePhaseType())
                || LittlePhase.PHASE_TYPE.ASK.getValue() == curLittlePhase.getLittlePhaseType()) {
            // Stored as 0 when a machine check passed during the step and 1 otherwise. The flag is
            // then reset for the next step.
            curLittlePhase.setPassedByMachine(isAiOrFaceDistinguishPassed ? 0 : 1);
            isAiOrFaceDistinguishPassed = false;
        }
    }

    private void saveBeginTimeOfCurrentStep() {

        // The big phase begin time is set only on its first little phase. Without TTS, the speech
        // finish time equals the begin time.
        if (curLittlePhaseStep == 0) {
            curBigPhase.setBigPhaseBeginTime(curVideoRecordingTime);
        }
        curLittlePhase.setLittlePhaseBeginTime(curVideoRecordingTime);

        //如果不播放tts就直接设置该字段值
        if (!mVideo.isTtsOpened()) {
            curLittlePhase.setLittlePhaseTTsFinishTime(curVideoRecordingTime);
        }

    }

    /**
     * Saves the last classifier frame of a file or card step, mirrored, as that step's picture,
     * unless one was already saved. Other step types save nothing here.
     */
    private void saveBitmapOfCurrentStep() {
        if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType() && mBitmap != null) {
            mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
            //每个小阶段至多保存一张照片
            if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                String commonPhotoNameInList = fileNameCache.putCommonPhotoNameInList();
                saveBitmapToVideoDir(mBitmap, commonPhotoNameInList);
            }
        } else if (LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType() && mBitmap != null) {
            mBitmap = BitmapUtil.turnBitmapByHorizontalMirror(mBitmap);
            //每个小阶段至多保存一张照片
            if (LittlePhase.ID_TYPE.ID_CARD_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                    String idCardNamePhoto = fileNameCache.putIdCardFrontPhotoNameInList();
                    saveBitmapToVideoDir(mBitmap, idCardNamePhoto);
                }
            } else if (LittlePhase.ID_TYPE.ID_CARD_BACK.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                    String idCardNamePhoto = fileNameCache.putIdCardBackPhotoNameInList();
                    saveBitmapToVideoDir(mBitmap, idCardNamePhoto);
                }
            } else if (LittlePhase.ID_TYPE.LICENSE_FRONT.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                    String idCardNamePhoto = fileNameCache.putAgentLicenseFrontPhotoNameInList();
                    saveBitmapToVideoDir(mBitmap, idCardNamePhoto);
                }
            } else if (LittlePhase.ID_TYPE.LICENSE_BACK.getValue() == curLittlePhase.getLittlePhaseIdCardType()) {
                if (TextUtils.isEmpty(curLittlePhase.getLittlePhaseImageNameArray())) {
                    String idCardNamePhoto = fileNameCache.putAgentLicenseBackPhotoNameInList();
                    saveBitmapToVideoDir(mBitmap, idCardNamePhoto);
                }
            }
        }
    }

    private void saveBitmapToVideoDir(Bitmap bitmap, String fileName) {
        File photoFile = AiOrderFileManager.getInstance().addPicFileInAiPicDir(mContext, String.valueOf(orderRecordId), videoIndex, fileName);
        // Any existing file is replaced by an empty one. The bitmap is then written only while the
        // file is under 10 KB, and on success the name and the recording second are recorded on
        // the current little phase.
        if (photoFile != null && !photoFile.isDirectory() && photoFile.exists()) {
            photoFile.delete();
            try {
                photoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (photoFile != null && StFileUtil.getInstance().getFileSize(photoFile) < 1024 * 10
                && StFileUtil.getInstance().saveBitmap2File(bitmap, photoFile.getAbsolutePath())) {
            curLittlePhase.addLittlePhaseImageNameToArray(fileName);
            //拍照保存时间
            curLittlePhase.setLittlePhasePhotoSaveTime(curVideoRecordingTime);
        }
    }

    /***********************************************签字****************************************************/
    //通用ca
    private void saveCommonSignData(final int role, final int type, final String orderRecordId, String envId, String signatureBase64, String signEncryptData, String idCard, String productCode, final ISaveSignDataListener listener) {
        // Thin wrapper: every SaveSignDataHelper callback is passed unchanged to the caller's
        // listener.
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
        }).saveSignData(role, type, orderRecordId, envId, signatureBase64, signEncryptData, idCard, productCode);
    }

    //记录双人识别结果
    private void saveDoubleFaceDetectionResult(int recordingTime, boolean existOrNot) {
        // Entries are kept as "time-result". The first entry always uses time 0, whatever time
        // is passed. After that, a new entry is added only when both the recording time and the
        // result differ from the last entry, so the list records changes of result. For example,
        // calls (3, exist), (4, exist), (5, non-exist) leave "0-exist" and "5-non-exist".
        int result = existOrNot ? DoubleFaceDetectionResult.RESULT_EXIST.getValue() : DoubleFaceDetectionResult.RESULT_NON_EXIST.getValue();

        if (!doubleFaceDetectionList.isEmpty()) {
            int size = doubleFaceDetectionList.size();
            String lastEntry = doubleFaceDetectionList.get(size - 1);
            if (TextUtils.equals(lastEntry.split("-")[0], String.valueOf(recordingTime)) || TextUtils.equals(lastEntry.split("-")[1], String.valueOf(result))) {
                return;
            } else {
                doubleFaceDetectionList.add(recordingTime + "-" + result);
            }
        } else {
            doubleFaceDetectionList.add("0" + "-" + result);
        }
    }

    private void saveEndTimeOfCurrentStep() {
        // The big phase end time is written only when its last little phase ends.
        List<LittlePhase> littlePhaseList = curBigPhase.getLittlePhaseList();
        curLittlePhase.setLittlePhaseEndTime(curVideoRecordingTime);
        if (curLittlePhaseStep == littlePhaseList.size() - 1) {
            curBigPhase.setBigPhaseEndTime(curVideoRecordingTime);
        }
    }

    private void saveSignShowScreenShot() {
        // One screenshot per step identifier: the name comes from uniqueIdentifier, and it is
        // skipped when the phase already lists that name. setAiOrFaceDistinguishPassed then marks
        // only file, card, face and ask steps.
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
                setAiOrFaceDistinguishPassed();
                curLittlePhase.addLittlePhaseImageNameToArray(signShowScreenShotFilename);
            }
        }
    }

    /**
     * Sets the pass flag only for file, card, face and ask steps; other types leave it as it is.
     * saveAiOrFaceDistinguishPassStatus consumes it at the next step change.
     */
    final void setAiOrFaceDistinguishPassed() {
        if (curLittlePhase == null) {
            return;
        }
        if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.CARD_SHOW.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.RECOGNIZE.getValue() == curLittlePhase.getLittlePhaseType()
                || LittlePhase.PHASE_TYPE.ASK.getValue() == curLittlePhase.getLittlePhaseType()) {
            isAiOrFaceDistinguishPassed = true;
        }
    }

    private void showAsrAnswer() {
        tvAskLittlePhaseHint.setVisibility(View.VISIBLE);
        // The answer text must hold two choices split by '/', so A/B gives A and B, and both go to
        // the speech recognizer. The speech end time is taken now, and double-face detection stays
        // on while the recognizer listens.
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
        // Same as showAsrAnswer for the sign-show panel, but it first takes the confirmation
        // screenshot.
        saveSignShowScreenShot();
        tvImageShowLittlePhaseAskHint.setVisibility(View.VISIBLE);
        String[] answerStr = curLittlePhase.getLittlePhaseAnswer().split("/");
        tvImageShowLittlePhaseAskHint.setText(Html.fromHtml("请回复<font><big>“" + answerStr[0] + "”</big></font>" + "或" + "<font><big>“" + answerStr[1] + "”</big></font>"));
        startAsrService(uniqueIdentifier, answerStr);
        btnNextStep.setVisibility(View.VISIBLE);
        //说完上述话术后将开启双人识别，故而tts播放完后设置其结束时间
        curLittlePhase.setLittlePhaseTtsEndTime(curVideoRecordingTime);
        //tts播放完并在语音识别期间可能进入双人识别
        mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
    }

    /**
     * A local signer gets the signing UI only when the role already has a face hash from face
     * pairing. For a remote signer, the remote signature view is shown, thumbnails are accepted
     * and a start-phase message is queued.
     */
    private void showCaBoard() {
        int userRole = curLittlePhase.getUserRole();
        if (isRoleInLocal(userRole)) {
            //本地
            ivSign.setVisibility(View.VISIBLE);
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
            addMsgQueue(MsgFactory.createMsgStartPhase(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
        }
    }

    final void simulateClickButtonOfNextStep(final int stepId) {
        synchronized (stepLock) {
            // Each step's async callbacks capture the value of uniqueIdentifier as stepId, so any
            // result that arrives after the step has moved on is dropped here under the lock.
            if (stepId != uniqueIdentifier) {
                CLog.e("上一步的结果返回，判定为无效");
                return;
            }
            btnNextStep.setVisibility(View.INVISIBLE);
            // A stepId of 0 skips saving the bitmap and end time, so nothing is stored for the step
            // that carries identifier 0.
            if (stepId != 0) {
                saveBitmapOfCurrentStep();
                saveEndTimeOfCurrentStep();
            }
            // The finished step's countdown, speech recognition and audio are stopped before the
            // next position is computed, so none of them carries over into the new step.
            stopCountdown();
            stopAsrService();
            mAudioPlayer.stop();
            preCalculateNextPhaseStep();
            if (comeFromApp) {
                // The identifier is bumped before the jump message is queued, so any callback
                // still holding the old stepId is ignored from now on.
                uniqueIdentifier++;
                addMsgQueue(MsgFactory.createMsgWhenJumpToSpecifiedPhase(msgUniqueIdentifier, calculatedNextBigPhaseStep + 1, calculatedNextLittlePhaseStep + 1));
            } else {
                // Without the app on the other side, the jump happens at once on this thread while
                // stepLock is still held.
                jumpToNextStep();
            }

        }
    }

    /**
     * Role 1 signs with an empty face hash, while other roles keep the hash set in showCaBoard.
     * Electronic signatures reuse one helper; other signature types get a new helper each time.
     * The floating video service is bound, and onRemoteVideoFrame then sends the current speaker's
     * frames to it.
     */
    private void showCaDialog() {
        tvClassifyHintAndResult.setVisibility(View.INVISIBLE);
        caInfo = curLittlePhase.getRemoteCAInfo();
        int userRole = curLittlePhase.getUserRole();
        if (userRole == 1) {
            keyword = "营销员签名";
            faceHash = "";
        } else if (userRole == 2) {
            keyword = "投保人签名";
        } else {
            keyword = "被保险人签名";
        }
        isSigning = true;
        if (caInfo.getSignatureType() == Constant.SIGNATURE_TYPE_ELECTRONIC) {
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

    /**
     * Visible 3-second countdown before recording, whose callbacks return early once the activity
     * is finishing. At the end the recording clocks and the double-face badge appear and screen
     * recording starts.
     */
    private void start3sCountdown() {
        (mCountdownHelper = StCountdownHelper.config(RemoteVideoRoomActivity.this).setMaxTime(3).addListener(new IStCountdownListener() {
            @Override
            public void onStart() {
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
                startRecordScreen();
            }

        })).start();
    }

    /**
     * Silent 5-second wait used when TTS is off, and always for read steps. At the end the next
     * button appears and the classifier types are set by step type; a sign-show step takes its
     * confirmation screenshot instead.
     */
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
                btnNextStep.setVisibility(View.VISIBLE);
                if (LittlePhase.PHASE_TYPE.ASK.getValue() == curLittlePhase.getLittlePhaseType()) {// 问话环节
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.STATE.getValue() == curLittlePhase.getLittlePhaseType()) {// 陈述
                    mMnnHelperManager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION);
                } else if (LittlePhase.PHASE_TYPE.FILE_SHOW.getValue() == curLittlePhase.getLittlePhaseType()) {// 文件展示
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
                    saveSignShowScreenShot();
                }
            }

        })).start();
    }

    /**
     * onCreate reads the extras back under the same keys. order and remoteRoomInfo are read with
     * getSerializableExtra, so both must be Serializable.
     */
    public static void startActivity(Context currentContext, Order order, int rate, RemoteRoomInfo remoteRoomInfo, int situation) {
        // NEW_TASK lets this be called from a non-activity context.
        currentContext.startActivity(new Intent(currentContext, RemoteVideoRoomActivity.class).putExtra("order", order).putExtra("rate", rate).putExtra("remoteRoomInfo", remoteRoomInfo).putExtra("situation", situation).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void startAsrService(final int stepId, String[] words) {
        // words[0] and words[1] are the two accepted answers. Both callbacks drop a result whose
        // stepId no longer matches uniqueIdentifier.
        mAsrHelper.startAsrService(words[0], words[1], new AsrTaskMessageCallback() {
            @Override
            public void onSuccess(final String message) {
                // The ASR callbacks post to the main looper, and the stepId check runs there, after
                // the post, against the current identifier.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (stepId != uniqueIdentifier) {
                            CLog.e("已进入下个环节，不处理上个环节的结果");
                            return;
                        }
                        tvClassifyHintAndResult.setVisibility(View.GONE);
                        tvTime.append(String.format("读错字或读漏字：%s", message));
                        // The result is "1" when the recognizer returned text and "2" when it
                        // returned nothing; the text is also appended to the time label.
                        String result = "1";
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
                        if (stepId != uniqueIdentifier) {
                            CLog.e("已进入下个环节，不处理上个环节的结果");
                            return;
                        }
                        tvClassifyHintAndResult.setVisibility(View.GONE);
                        // A failure is reported with result "2" and the error text, and the retry
                        // button appears.
                        addMsgQueue(MsgFactory.createMsgWhenAsrServiceHasAResult(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, "2", message + "(asr报错)", "2", message));
                        btnReTry.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Sends one cropped face for this step's role, and results are ignored once uniqueIdentifier
     * has moved past stepId. Success waits for its toast, then saves the mirrored face as
     * face<role>.png, marks the step passed and fetches the face hash. Failure reports code 2 with
     * the reason and offers a retry.
     */
    private void startFacePair(final int stepId, final Bitmap faceBitmap) {
        RemoteFacePairHelper.config(this).addListener(new IRemoteFacePairListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onStart() {
                // onStart is not checked against stepId, so it always swaps the face pair panel for
                // the progress hint.
                clFacePairLittlePhase.setVisibility(View.GONE);
                tvClassifyHintAndResult.setVisibility(View.VISIBLE);
                tvClassifyHintAndResult.setText("正在进行人脸识别，\n请稍后...");
                tvClassifyHintAndResult.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(com.galravo.zxbc.R.drawable.ic_ai_record_face_pair), null, null);
            }

            @Override
            public void onFailure(long errCode, String errMsg) {
                if (stepId != uniqueIdentifier) {
                    CLog.e("已进入下个环节，不处理上个环节的结果");
                    return;
                }
                addMsgQueue(MsgFactory.createMsgWhenAiHasAResult(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, 2, errMsg));
                CLog.e("人脸识别失败");
                curLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_UNKNOWN);
                tvClassifyHintAndResult.setVisibility(View.VISIBLE);
                tvClassifyHintAndResult.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(com.galravo.zxbc.R.drawable.ic_ai_record_classify_failure), null, null);
                tvClassifyHintAndResult.setText(String.format("%s：%s", "人脸识别不通过", errMsg));
                btnReTry.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                if (stepId != uniqueIdentifier) {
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
                        Bitmap bitmap = BitmapUtil.turnBitmapByHorizontalMirror(faceBitmap);
                        saveBitmapToVideoDir(bitmap, String.format("face%d.png", curLittlePhase.getUserRole()));
                        curLittlePhase.setLittlePhaseResultCode(LittlePhase.LITTLE_PHASE_RESULT_CODE_POSITIVE);
                        setAiOrFaceDistinguishPassed();
                        getFaceAuthHash();
                    }
                });
            }

            @Override
            public void onLoginTimeout() {
                if (stepId != uniqueIdentifier) {
                    CLog.e("已进入下个环节，不处理上个环节的结果");
                    return;
                }
                handleLoginTimeout();
            }
        }).facePair(faceBitmap, curLittlePhase.getUserRole(), orderRecordId);
    }

    private void showCaFileInBoardContainer(RemoteGetSignConfirmResult remoteGetSignConfirmResult, boolean roleInLocal) {
        // 显示ca
        clFileShowLittlePhase.setVisibility(View.VISIBLE);
        tvFileShowLittlePhaseTtsContent.setText(curLittlePhase.getLittlePhaseTtsContent());
        fileShowRecognitionBoxWhenRejected();
        tvFileShowRecognitionBox.setVisibility(View.GONE);
        pdfBoardView.setVisibility(View.VISIBLE);
        // Sign-show mode on the board. This path passes true as the last addPdfImageFiles flag,
        // where file steps pass false.
        pdfBoardView.setSignShowOperation(true);
        // roleInLocal drives both whether the board can be used and whether the read note view is shown.
        pdfBoardView.setEnable(roleInLocal);
        pdfBoardView.addPdfImageFiles(remoteGetSignConfirmResult.getRemoteFileInfo().getTotalPages(), remoteGetSignConfirmResult.getRemoteFileInfo().getUrl(), true);
        pdfBoardView.setIfShowReadNoteView(roleInLocal);
        // Queues the show-confirm message, then starts the file-show speech chain at clip 0.
        addMsgQueue(MsgFactory.createMsgShowConfirm(uniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
        playNativeSoundInFileShowLittlePhase(0);
    }

    /**
     * The text depends on isRecording. Confirming always leaves the room and closes the screen,
     * and cancel does nothing.
     */
    private void showDialogWhenGestureDownOrExit() {
        showConfirmDialog(getString(R.string.tip), isRecording ? "当前录制还未完成，退出后视频将不会保存，您确定要终止视频录制吗？" : "退出房间会导致邀请二维码失效，如再次进入房间，请重新生成和发送二维码", getString(R.string.cancel), getString(R.string.confirm), null, new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                exitRoom();
                finish();
            }
        });
    }

    // 每5秒上报一次心跳
    private void startHeartBeatTimer() {
        (mHeartBeatTimer = StTimerHelper.config(RemoteVideoRoomActivity.this).setMaxTime(Integer.MAX_VALUE).setUnit(5000L).addListener(new IStTimerListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int elapsedTime) {
                // Each tick reports liveness through agentAlive. With Integer.MAX_VALUE as its
                // limit, the timer runs until stopHeartBeatTimer cancels it.
                agentAlive();
            }

            @Override
            public void onCompletion() {
            }

        })).start();
    }

    /**
     * With nothing queued the loop is marked free and no timer is built. Otherwise a timer resends
     * the head every 3000 ms, and the head stays until its echo handler polls it.
     */
    private void startLoop() {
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
                        // An empty queue stops the timer and frees the loop, so the next
                        // addMsgQueue starts it again.
                        if (msgQueue.isEmpty()) {
                            stopLoop();
                            msgLoopFree = true;
                        } else {
                            // The head is rebuilt with the current msgUniqueIdentifier before each
                            // send.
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

    /**
     * videoIndex keys the folder of this recording, and five files are created there. A missing
     * file or missing consent data offers a retry that asks for consent again. Binding picks the
     * codec service on newer systems and ScreenRecordService otherwise. Audio recording, the step
     * timer and the first step then start, and isRecording becomes true.
     */
    private void startRecordScreen() {
        videoIndex = System.currentTimeMillis();
        recordVideoStartTime = System.currentTimeMillis();
        File screenMp4File = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                mContext,
                String.valueOf(orderRecordId), videoIndex,
                "screen.mp4");

        File screenAac1File = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                mContext,
                String.valueOf(orderRecordId), videoIndex,
                "screen1.aac");

        File screenAac2File = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                mContext,
                String.valueOf(orderRecordId), videoIndex,
                "screen2.aac");

        File screenAACFile = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                mContext,
                String.valueOf(orderRecordId), videoIndex,
                "screen.aac");

        File myMp4File = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                mContext,
                String.valueOf(orderRecordId), videoIndex,
                "video.mp4");

        if (screenMp4File == null || screenAac1File == null || screenAac2File == null || screenAACFile == null || myMp4File == null) {
            showRetryDialog("录屏相关文件创建失败", new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    askScreenRecordPermission();
                }
            });
        } else {
            screenVideoPath = screenMp4File.getAbsolutePath();
            screenAac1Path = screenAac1File.getAbsolutePath();
            screenAac2Path = screenAac2File.getAbsolutePath();
            audioFilePath = screenAACFile.getAbsolutePath();
            videoFilePath = myMp4File.getAbsolutePath();
            if (data != null) {
                if (StScreenUtil.getSystemVersion()) {
                    myCodecServiceConnection = new MyCodecServiceConnection();
                    mIsServiceBinded = bindService(STIntentHelper.getSTCodecRecordService(this, resultCode, data, screenMp4File.getAbsolutePath(), screenVideoPath,
                            false, false
                    ), myCodecServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    myServiceConnection = new MyServiceConnection();
                    mIsServiceBinded = bindService(ScreenRecordService.newScreenRecordService(
                            this, resultCode, data,
                            screenVideoPath, true), myServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                startRecordAudio();
                startRecordVideo();
                isRecording = true;
            } else {
                showRetryDialog("录屏启动失败,请重试", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        askScreenRecordPermission();
                    }
                });
            }
        }
    }

    /**
     * Called by startRecordScreen and again on the record.screen.start broadcast. It resets
     * picture names, restarts the recording timer and enters the first step.
     */
    private void startRecordVideo() {
        fileNameCache.reset();
        startTimer();
        //进入下一环节
        simulateClickButtonOfNextStep(uniqueIdentifier);
    }

    /**
     * 定时器
     */
    private void startTimer() {
        // stopTimer runs first, so only one recording timer runs at a time.
        stopTimer();
        (mTimerHelper = StTimerHelper.config(RemoteVideoRoomActivity.this)
                .setMaxTime(MAX_RECORD_TIME)
                .addListener(new IStTimerListener() {

                    // Each tick stores the elapsed seconds in curVideoRecordingTime, which every
                    // stored phase time uses. Example: 125 shows 02:05, and minutes are not
                    // capped, so 6000 shows 100:00. Each tick also runs the participant leave
                    // check.
                    private void updateDuration(int duration) {
                        curVideoRecordingTime = duration;
                        tvTimer.setText(String.format(Locale.getDefault(), "%02d:%02d",
                                duration / 60, duration % 60));
                        tvTime.setText(StDateUtil.getCurrentTime());
                        updateUsersStatus();
                    }

                    @Override
                    public void onStart() {
                        //do nothing
                    }

                    @Override
                    public void onProgress(int progress) {
                        //更新直播时间
                        updateDuration(progress);
                    }

                    @Override
                    public void onCompletion() {
                        //更新直播时间
                        updateDuration(MAX_RECORD_TIME);
                        // Reaching the maximum stops recording the same way the stop control does.
                        stopRecordVideo();
                    }
                }))
                .start();
    }

    private void stopAsrService() {
        // Recognition is stopped only when TTS is on and the recognizer is running.
        if (mVideo.isTtsOpened() && mAsrHelper.isAsring()) {
            mAsrHelper.stopAsrService();
        }
    }

    private void stopCountdown() {
        if (mCountdownHelper != null) {
            mCountdownHelper.cancel();
        }
    }

    private void stopHeartBeatTimer() {
        if (mHeartBeatTimer != null && mHeartBeatTimer.isRunning()) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }
    }

    /**
     * Does not touch msgLoopFree. Callers either call startLoop right after or set the flag
     * themselves.
     */
    private void stopLoop() {
        if (msgLooperHelper != null) {
            msgLooperHelper.cancel();
        }
    }

    private void stopRecordScreen() {
        // The flag is cleared on both paths, so a second call does nothing. On the codec path
        // recording is stopped through the callback and the connection is then unbound; the
        // service ends a recording that it starts after an early unbind. On the older path,
        // unbinding from ScreenRecordService is what ends the recording.
        if (mIsServiceBinded) {
            if (StScreenUtil.getSystemVersion()) {
                if (mCodecServiceCallback != null && isRecording) {
                    mCodecServiceCallback.stopRecording();
                }
                unbindService(myCodecServiceConnection);
            } else {
                unbindService(myServiceConnection);
            }
            mIsServiceBinded = false;
        }
    }

    /**
     * Asks the server to stop. On success screen recording stops, the stop message is queued, the
     * metadata file is written, the room is left, timers end and each role's signature is
     * confirmed. On newer systems the finish screen opens on the record.screen.success broadcast
     * instead of here.
     */
    private void stopRecordVideo() {
        if (mRemoteVideoRoomManager.isTakingVideo()) {
            StopRecordHelper.config(RemoteVideoRoomActivity.this)
                    .addListener(new IStopRecordListener() {
                        @Override
                        public void onStart() {
                            showLoadingDialog(getString(R.string.msg_loading));
                        }

                        @Override
                        public void onSuccess() {
                            closeLoadingDialog();
                            stopRecordScreen();
                            addMsgQueue(MsgFactory.createMsgWhenStopRecord(msgUniqueIdentifier));
                            // Example of the offsets: a recording that starts 12,500 ms after the
                            // local entry gives aStartTime 12.
                            AiOrderFileManager.getInstance().write2AiVideoTxtFile(mContext,
                                    String.valueOf(orderRecordId), videoIndex,
                                    mVideo.setDoubleFaceDetectionList(doubleFaceDetectionList)
                                            .setOrderRecordId(orderRecordId)
                                            .setVideoDuration(curVideoRecordingTime)
                                            .setVideoBeginTime(recordVideoStartTime)
                                            .setVideoCompleted(true)
                                            .setVideoIndex(videoIndex)
                                            .setRciId(remoteRoomInfo.getRciId())
                                            .setRemoteVideo(true)
                                            .setaStartTime((int) ((recordVideoStartTime - aEnterRoomTime) / 1000L))
                                            .setbStartTime((int) ((recordVideoStartTime - bEnterRoomTime) / 1000L))
                            );

                            mRemoteVideoRoomManager.exitRoom();
                            // Cleared before the timers stop, so onRemoteVideoFrame stops running
                            // double-face detection.
                            isRecording = false;
                            quitRoomSuccess(3);
                            stopTimer();
                            stopCountdown();
                            commitAllSignatureData();
                            if (!StScreenUtil.getSystemVersion()) {
                                toFinishActivity();
                            }
                        }

                        @Override
                        public void onFailure(long code, String msg) {
                            closeLoadingDialog();
                            showRetryDialog(msg, new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    stopRecordVideo();
                                }
                            });
                        }

                        @Override
                        public void onLoginTimeout() {
                            closeLoadingDialog();
                            handleLoginTimeout();
                        }
                    })
                    .stopRecord(remoteRoomInfo.getRciId());
        }
    }

    private void stopTimer() {
        if (mTimerHelper != null && mTimerHelper.isRunning()) {
            mTimerHelper.cancel();
            mTimerHelper = null;
        }
    }

    /**
     * 跳转到录制完成界面
     */
    private void toFinishActivity() {
        // Hands the script with its stored times and the three media paths to the finish screen,
        // then closes this one.
        AiOrderRemoteFinishActivity.startActivity(this, mVideo, screenVideoPath, audioFilePath, videoFilePath);
        finish();
    }

    /**
     * Landscape-shaped box (257:161) with a 90 dp bottom margin for ID card steps, reset to red.
     */
    private void turnCardShowRecognitionBoxToHorizontal() {
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) tvCardShowRecognitionBox.getLayoutParams();

        layoutParams.bottomMargin = StDeviceInfoUtil.dip2px(this, 90.f);
        layoutParams.dimensionRatio = "257:161";
        tvCardShowRecognitionBox.setLayoutParams(layoutParams);
        tvCardShowRecognitionBox
                .setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_red);
    }

    /**
     * Portrait-shaped box (152:188) with a 65 dp bottom margin for licence steps, reset to red.
     */
    private void turnCardShowRecognitionBoxToVertical() {
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) tvCardShowRecognitionBox.getLayoutParams();

        layoutParams.bottomMargin = StDeviceInfoUtil.dip2px(this, 65.f);
        layoutParams.dimensionRatio = "152:188";
        tvCardShowRecognitionBox.setLayoutParams(layoutParams);
        tvCardShowRecognitionBox
                .setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_red);
    }

    private void playCardShowSound(int uniqueIndex, ClassifierType classifierType) {
        playNativeSoundInCardShowLittlePhase(uniqueIndex, classifierType);
    }

    private void unBindFloatViewService() {
        // The connection is cleared after unbinding, so a second call does nothing.
        if (myFloatViewServiceConnection != null) {
            unbindService(myFloatViewServiceConnection);
            myFloatViewServiceConnection = null;
        }
    }

    /**
     * 解压mp3文件
     */
    final void unZipMp3File(String mp3FileFullPath, String outputDir) {
        //解压本地zip
        UnZippingFileHelper.config(RemoteVideoRoomActivity.this)
                .addListener(new Mp3UnzipListener(this, mp3FileFullPath, outputDir))
                .unZipFile(mp3FileFullPath, outputDir);
    }

    /**
     * 解压资源文件
     */
    final void unZipResourceFile(String localResourceZipFileFullPath) {
        // Output goes to the zip's own folder; a path without a parent throws.
        File parentFile = new File(localResourceZipFileFullPath).getParentFile();
        Objects.requireNonNull(parentFile);
        String outputDir = parentFile.getAbsolutePath();
        //解压本地zip
        UnZippingFileHelper.config(RemoteVideoRoomActivity.this)
                .addListener(new ResourceUnzipListener(this, localResourceZipFileFullPath))
                .unZipFile(localResourceZipFileFullPath, outputDir);
    }

    /**
     * Builds the user's RoleInfo, with the order's locate flag, stores it, pushes it to the room
     * manager and refreshes the record control.
     */
    private void updateRoleMap(boolean isMyself, String userId, int role, String roleName, String address) {
        RoleInfo info = new RoleInfo();
        info.setRoleType(role).setRoleName(roleName).setAddress(address).setNeed2Locate(order.isNeed2Locate());
        // Each situation lists, as comma-joined role numbers, the roles a user covers. For
        // situation 1 the local user covers 1 and 2 and a remote user covers 3; in situation 4
        // each remote user covers only the role it reported. Any other situation value sets no
        // list.
        if (situation == 0) {
            info.setSituation(isMyself ? "1" : "2,3");
        } else if (situation == 1) {
            info.setSituation(isMyself ? "1,2" : "3");
        } else if (situation == 2) {
            info.setSituation(isMyself ? "1" : "2,3");
        } else if (situation == 3) {
            info.setSituation(isMyself ? "1,3" : "2");
        } else if (situation == 4) {
            info.setSituation(isMyself ? "1" : String.valueOf(role));
        }
        // A later call for the same id replaces the entry.
        roleMap.put(userId, info);
        CLog.e("得到 " + userId + " 的角色信息，当前map长度为:" + roleMap.size());
        AsyncLogger.getInstance().Log(" ", "得到 " + userId + " 的角色信息，当前map长度为:" + roleMap.size());
        mRemoteVideoRoomManager.setRoleInfo(userId, info);
        updateView();
    }

    private void updateUsersStatus() {
        // Armed only after a departure with no re-entry since. Once 10 or more recording seconds
        // have passed, a dialog names the first user who left, and clearing the list keeps the
        // dialog from showing on the next tick.
        if (mFirstUserLeave != 0 && mLastUserEnter == 0) {
            //如果第一个用户离开超过10S，直接提示“XXX退出双录，双录终止，请重新录制”
            if ((curVideoRecordingTime - mFirstUserLeave) >= TIME_OUT && !leavedUserIdList.isEmpty()) {
                String userId = leavedUserIdList.get(0);
                RoleInfo roleInfo = roleMap.get(userId);
                showConfirmDialog("温馨提示", String.format("%s%s退出双录，双录终止，请重新录制", roleInfo.getRoleTypeName(), roleInfo.getRoleName()), "取消", "确定", null, new OnNonDoubleClickListener() {

                    @Override
                    public void onNonDoubleClick(View v) {
                        exitRoom();
                        finish();
                    }
                });
                leavedUserIdList.clear();
            }
        }
    }

    private void updateUsersWhenUserEnter(String userId) {
        leavedUserIdList.remove(userId);
        // Matches when exactly one mapped role is missing from presentUserIdList, e.g. 3 roles and 2
        // in the list. Storing the current second makes mLastUserEnter non-zero, which disarms the
        // leave check.
        if (roleMap.size() - presentUserIdList.size() == 1) {
            mLastUserEnter = curVideoRecordingTime;
        }
    }

    private void updateUsersWhenUserLeave(String userId) {
        leavedUserIdList.add(userId);
        // Same as presentUserIdList.size() == roleMap.size() - 2. With 3 roles mapped, this matches
        // when 1 user is in presentUserIdList. The leave time is kept in recording seconds to match
        // curVideoRecordingTime. Resetting mLastUserEnter to 0 arms the 10-second check in
        // updateUsersStatus.
        if (presentUserIdList.size() == roleMap.size() - 1 - 1) {
            mFirstUserLeave = curVideoRecordingTime;
            mLastUserEnter = 0;
        }
    }

    private void updateView() {
        // The record control shows only when roleMap holds all expected users, 3 for situation 4
        // and 2 otherwise; in every other case the invite share button shows instead.
        int size = roleMap.size();
        if (situation == 4) {
            if (size == 3) {
                tvRecord.setVisibility(View.VISIBLE);
                tvRecord
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                                getDrawable(com.galravo.zxbc.R.drawable.ic_record_video_start), null,
                                null);
                ivShare.setVisibility(View.GONE);
            } else {
                tvRecord.setVisibility(View.GONE);
                ivShare.setVisibility(View.VISIBLE);
            }
        } else {
            if (size == 2) {
                tvRecord.setVisibility(View.VISIBLE);
                tvRecord
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                                getDrawable(com.galravo.zxbc.R.drawable.ic_record_video_start), null,
                                null);
                ivShare.setVisibility(View.GONE);
            } else {
                tvRecord.setVisibility(View.GONE);
                ivShare.setVisibility(View.VISIBLE);
            }
        }
    }

    private void playCommonSound(int uniqueIndex) {
        playNativeSoundInCommonLittlePhase(uniqueIndex);
    }

    private void playFacePairSound(int uniqueIndexBefore, int uniqueIndexAfter) {
        playNativeSoundInFacePairLittlePhase(uniqueIndexBefore, uniqueIndexAfter);
    }


    public boolean existSignPhase() {
        // True when any little phase is a sign step with the electronic signature type; this
        // decides whether initSign calls the server.
        for (BigPhase bigPhase : mVideo.getBigPhaseList()) {
            for (LittlePhase littlePhase : bigPhase.getLittlePhaseList()) {
                if (LittlePhase.PHASE_TYPE.SIGN.getValue() == littlePhase.getLittlePhaseType()
                        && littlePhase.getRemoteCAInfo().getSignatureType() == Constant.SIGNATURE_TYPE_ELECTRONIC) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void bindListeners() {
        ivTitleLeft.setOnClickListener(mOnNonDoubleClickListener);
        btnNextStep.setOnClickListener(mOnNonDoubleClickListener);
        tvRecord.setOnClickListener(mOnNonDoubleClickListener);
        ivShare.setOnClickListener(mOnNonDoubleClickListener);
        btnReTry.setOnClickListener(mOnNonDoubleClickListener);
        ivSign.setOnClickListener(mOnNonDoubleClickListener);
        showHideControl.setOnClickListener(mOnNonDoubleClickListener);
    }

    /**
     * Called when the room reports the board ready. Page turns are sent straight to the group
     * without queuing. A read confirmation takes a screenshot, then after the toast hides the
     * board and queues a stop-phase message, and the step ends when that message's echo reaches
     * dealWithReceivedMsg.
     */
    void initPdfBoard() {
        pdfBoardView = findViewById(com.galravo.zxbc.R.id.board_view_container);
        pdfBoardView.setVisibility(View.INVISIBLE);
        pdfBoardView.setCallBack(new PdfBoardView.IPageCallBack() {
            @Override
            public void onNextPageClick(int totalPage) {
                String msg = MsgFactory.createMsgWhenJumpToPageInPdfFile(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, totalPage);
                CLog.e("A端:" + remoteRoomInfo.getUserId() + " 发送消息：" + msg);
                mRemoteVideoRoomManager.sendGroupMessage(msg);
            }

            @Override
            public void onPrePageClick(int totalPage) {
                String msg = MsgFactory.createMsgWhenJumpToPageInPdfFile(msgUniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1, totalPage);
                CLog.e("A端:" + remoteRoomInfo.getUserId() + " 发送消息：" + msg);
                mRemoteVideoRoomManager.sendGroupMessage(msg);
            }

            @Override
            public void onReadClick() {
                String content;
                if (curLittlePhase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.SIGN_SHOW.getValue()) {
                    saveSignShowScreenShot();
                    content = "已确认为本人签字";
                } else {
                    pdfFileShowScreenShot();
                    content = "已阅读完成";
                }
                showClassifySuccessToast(content, new View.OnAttachStateChangeListener() {

                    @Override
                    public void onViewAttachedToWindow(View v) {
                        CLog.e("已阅读完成 toast出现");
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        CLog.e("已阅读完成 toast消失");
                        pdfBoardView.setVisibility(View.INVISIBLE);
                        pdfBoardView.resetView();
                        btnNextStep.setVisibility(View.INVISIBLE);
                        addMsgQueue(MsgFactory.createMsgStopPhase(uniqueIdentifier, curBigPhaseStep + 1, curLittlePhaseStep + 1));
                    }
                });
            }
        });
        CLog.e("正在使用白板：" + TEduBoardController.getVersion());
    }

    @Override
    protected void initViews() {
        // Binds every view field; the board view is bound later, in initPdfBoard.
        ivTitleLeft = findViewById(R.id.iv_title_left);
        tvTimeCost = findViewById(com.galravo.zxbc.R.id.tv_timeCost);
        tvTimer = findViewById(com.galravo.zxbc.R.id.tv_timer);
        tvRecord = findViewById(com.galravo.zxbc.R.id.tv_record);
        clAskLittlePhase = findViewById(com.galravo.zxbc.R.id.cl_askLittlePhase);
        llAskLittlePhase = findViewById(com.galravo.zxbc.R.id.ll_askLittlePhase);
        tvAskLittlePhaseTitle = findViewById(com.galravo.zxbc.R.id.tv_askLittlePhaseTitle);
        svAskLittlePhaseTtsContent = findViewById(com.galravo.zxbc.R.id.sv_askLittlePhaseTtsContent);
        tvAskLittlePhaseTtsContent = findViewById(com.galravo.zxbc.R.id.tv_askLittlePhaseTtsContent);
        tvAskLittlePhaseHint = findViewById(com.galravo.zxbc.R.id.tv_askLittlePhaseHint);
        clStateLittlePhase = findViewById(com.galravo.zxbc.R.id.cl_stateLittlePhase);
        tvStateLittlePhaseTitle = findViewById(com.galravo.zxbc.R.id.tv_stateLittlePhaseTitle);
        svStateLittlePhaseTtsContent = findViewById(com.galravo.zxbc.R.id.sv_stateLittlePhaseTtsContent);
        tvStateLittlePhaseTtsContent = findViewById(com.galravo.zxbc.R.id.tv_stateLittlePhaseTtsContent);

        clFileShowLittlePhase = findViewById(com.galravo.zxbc.R.id.cl_fileShowLittlePhase);
        tvFileShowLittlePhaseTtsContent = findViewById(com.galravo.zxbc.R.id.tv_fileShowLittlePhaseTtsContent);
        tvFileShowRecognitionBox = findViewById(com.galravo.zxbc.R.id.tv_fileShowRecognitionBox);

        clCardShowLittlePhase = findViewById(com.galravo.zxbc.R.id.cl_cardShowLittlePhase);
        tvCardShowLittlePhaseTtsContent = findViewById(com.galravo.zxbc.R.id.tv_cardShowLittlePhaseTtsContent);
        tvCardShowRecognitionBox = findViewById(com.galravo.zxbc.R.id.tv_cardShowRecognitionBox);

        clFacePairLittlePhase = findViewById(com.galravo.zxbc.R.id.cl_facePairLittlePhase);
        flFacePairLittlePhase = findViewById(com.galravo.zxbc.R.id.fl_facePairLittlePhase);
        tvFacePairLittlePhaseTtsContent = findViewById(com.galravo.zxbc.R.id.tv_facePairLittlePhaseTtsContent);
        btnReTry = findViewById(com.galravo.zxbc.R.id.btn_reTry);
        ivFacePairHeadBoxLine = findViewById(com.galravo.zxbc.R.id.iv_facePairRecognitionBoxLine);

        clCommonLittlePhase = findViewById(com.galravo.zxbc.R.id.cl_commonLittlePhase);
        tvCommonLittlePhaseTtsContent = findViewById(com.galravo.zxbc.R.id.tv_commonLittlePhaseTtsContent);
        ivSign = findViewById(com.galravo.zxbc.R.id.iv_sign);
        ivRemoteCa = findViewById(com.galravo.zxbc.R.id.iv_remote_ca);
        tvWarnInfo = findViewById(com.galravo.zxbc.R.id.tv_warnInfo);

        tvCountdown = findViewById(com.galravo.zxbc.R.id.tv_countdown);

        btnNextStep = findViewById(com.galravo.zxbc.R.id.btn_nextStep);
        tvClassifyHintAndResult = findViewById(com.galravo.zxbc.R.id.tv_classifyHintAndResult);

        surfaceView = findViewById(com.galravo.zxbc.R.id.surfaceView);

        tvDoubleFaceDetectionResult = findViewById(com.galravo.zxbc.R.id.tv_doubleFaceDetectionResult);

        ivShare = findViewById(com.galravo.zxbc.R.id.iv_share);

        tvTime = findViewById(com.galravo.zxbc.R.id.tv_time);

        clImageShowLittlePhase = findViewById(com.galravo.zxbc.R.id.cl_imageShowLittlePhase);
        tvImageShowLittlePhaseTitle = findViewById(com.galravo.zxbc.R.id.tv_imageShowLittlePhaseTitle);
        ivImageShowLittlePhaseImage = findViewById(com.galravo.zxbc.R.id.iv_imageShowLittlePhaseImage);
        tvImageShowLittlePhaseAskHint = findViewById(com.galravo.zxbc.R.id.tv_imageShowLittlePhaseHint);

        showHideControl = findViewById(com.galravo.zxbc.R.id.iv_showHideControl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Consent stores resultCode and data for startRecordScreen and starts the 3-second
        // countdown; a refusal asks again at once.
        if (requestCode == REQUEST_CODE_RECORD) {
            if (resultCode == Activity.RESULT_OK) {
                isAskingScreenRecordPermission = false;
                this.resultCode = resultCode;
                this.data = data;
                start3sCountdown();
            } else {
                StToastUtil.showShort(RemoteVideoRoomActivity.this, "录屏权限未打开");
                askScreenRecordPermission();
            }
        }
    }



    /**
     * Listens for the recording service's broadcasts. Success unbinds the codec connection if it
     * is bound and opens the finish screen, error shows the reason with an exit button, and start
     * resets the start time and enters the step flow.
     */
    private class MyScreenRecordBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("record.screen.success")) {
                isRecording = false;
                if (mIsServiceBinded && myCodecServiceConnection != null) {
                    unbindService(myCodecServiceConnection);
                    mIsServiceBinded = false;
                }
                toFinishActivity();
            } else if (action.equals("record.screen.error")) {
                String errorMsg = intent.getStringExtra("errorMsg");
                showTipDialog("录屏初始化失败，原因：" + errorMsg + "请重新录制", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        exitRoom();
                    }
                });
            } else if (action.equals("record.screen.start")) {
                recordVideoStartTime = System.currentTimeMillis();
                startRecordVideo();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same exit confirmation as the title bar button.
        showDialogWhenGestureDownOrExit();
    }

    /**
     * 保存阅读的局部截图
     */
    public void pdfFileShowScreenShot() {
        // One screenshot per step identifier; it is skipped when the phase already lists the name
        // or when no file object can be made.
        String fileName = fileNameCache.putFileShowScreenShotPhotoNameInList(uniqueIdentifier);
        if (!curLittlePhase.getLittlePhaseImageNameArray().contains(fileName)) {
            File czFile = AiOrderFileManager.getInstance().addPicFileInAiPicDir(mContext, String.valueOf(orderRecordId), videoIndex, fileName);
            //czFile有可能会空指针，暂时这样解决吧
            String fileAbsolutePath = null;
            if (czFile != null) {
                fileAbsolutePath = czFile.getAbsolutePath();
            }
            if (czFile != null) {
                recordScreenShot(fileAbsolutePath);
                setAiOrFaceDistinguishPassed();
                curLittlePhase.addLittlePhaseImageNameToArray(fileName);
            }
        }
    }

    /**
     * 显示检测成功的弹框
     *
     * @param content            toast显示的文字
     * @param attachStateChangeListener 弹框监听
     */
    protected void showClassifySuccessToast(CharSequence content, View.OnAttachStateChangeListener attachStateChangeListener) {
        // Runs only on the main thread. From any other thread nothing is shown and the listener
        // never runs, so a caller that advances on detach would not advance. The detach callback
        // is how callers learn that the toast is gone.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            TextView textView = (TextView) View.inflate(RemoteVideoRoomActivity.this, com.galravo.zxbc.R.layout.toast_classifier_success, null);

            int height = StScreenUtil.getScreenHeight(RemoteVideoRoomActivity.this);
            // The horizontal offset comes from the screen height. Example: height 1080 gives
            // 1080*16/9/3 = 640, and the toast moves 320 px right of centre.
            int widthPx = height * 16 / 9 / 3;
            if (textView != null) {
                Toast toast = new Toast(RemoteVideoRoomActivity.this);
                toast.setView(textView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, widthPx / 2, 0);
                textView.setText(content);
                textView.addOnAttachStateChangeListener(attachStateChangeListener);
                toast.show();
            } else {
                StToastUtil.showShort(RemoteVideoRoomActivity.this, content);
            }
        }
    }

    /**
     * Box-based crop without the edge band check: 1.5 times the box, clamped to the frame.
     * Example: a 640x480 frame with a box at 0.5/0.5 sized 0.5/0.5 gives box 320,240 at 320x240,
     * start 240,180 and size 480x360, clipped to 400x300.
     */
    private Bitmap getCroppedBitmap(Bitmap originalBitmap, ClassifierBox classifierBox) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        int boxLeft = (int) (classifierBox.getLeftX() * originalWidth);
        int boxTop = (int) (classifierBox.getLeftY() * originalHeight);
        int boxWidth = (int) (classifierBox.getWidth() * originalWidth);
        int boxHeight = (int) (classifierBox.getHeight() * originalHeight);

        int croppedWidth = boxWidth + boxWidth * 2 / 4;
        int croppedHeight = boxHeight + boxHeight * 2 / 4;

        int croppedLeft = Math.max(boxLeft - boxWidth / 4, 0);
        int croppedTop = Math.max(boxTop - boxHeight / 4, 0);

        if (croppedLeft + croppedWidth > originalWidth) {
            croppedWidth = originalWidth - croppedLeft;
        }

        if (croppedTop + croppedHeight > originalHeight) {
            croppedHeight = originalHeight - croppedTop;
        }

        return Bitmap.createBitmap(originalBitmap, croppedLeft, croppedTop, croppedWidth, croppedHeight);
    }

    @Override
    protected int getLayoutId() {
        return com.galravo.zxbc.R.layout.activity_remote_video_room;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Startup order: the receiver, the launch extras, the window flags, super.onCreate, the
        // hidden pre-recording UI, and then the resource check that starts the preparation chain.
        registerScreenRecordBroadcastReceiver();
        source = 1;
        order = (Order) getIntent().getSerializableExtra("order");
        // A launch without an order fails here.
        Objects.requireNonNull(order);
        orderRecordId = order.getOrderRecordId();
        ttsSpeed = getIntent().getIntExtra("rate", -1);
        remoteRoomInfo = (RemoteRoomInfo) getIntent().getSerializableExtra("remoteRoomInfo");
        situation = getIntent().getIntExtra("situation", 0);
        currentUserId = remoteRoomInfo.getUserId();
        // Android requires requestWindowFeature before the content view is set, so these calls run
        // ahead of super.onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        reset2PrepareState();
        downloadResourceZipFile();

        AsyncLogger.getInstance().deleteFile();
    }

    @Override
    protected void onDestroy() {
        // Releases the room, the timers, the resend loop, the receiver, both classifiers and any
        // signing helper that is left.
        super.onDestroy();
        destroyRoomManager();
        stopHeartBeatTimer();
        stopTimer();
        stopCountdown();
        stopLoop();
        if (myScreenRecordBroadcastReceiver != null) {
            unregisterReceiver(myScreenRecordBroadcastReceiver);
        }
        if (mMnnHelperManager != null) {
            try {
                mMnnHelperManager.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mRemoteMnnClassifierHelper != null) {
            mRemoteMnnClassifierHelper.close();
        }
        if (mCaHelper != null) {
            mCaHelper.finalizeAPI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen while a recording service is bound ends the session. isSigning is
        // true between showCaDialog and a signing callback, so a pause during signing leaves
        // recording running.
        if (mIsServiceBinded && !isSigning) {
            mAudioPlayer.pause();
            stopRecordScreen();
            exitRoom();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for overlay permission on every resume.
        askForFloatPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops audio, the heartbeat and the countdown whenever the screen stops being visible.
        mAudioPlayer.stop();

        stopHeartBeatTimer();
        stopCountdown();
    }
}
