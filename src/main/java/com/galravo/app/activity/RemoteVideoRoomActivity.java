package com.galravo.app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.galreza.asr.AsrHelper;
import com.galreza.cv.R;
import com.galravo.app.manager.SignConfirmManager;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.app.mnn.RemoteMnnClassifierHelper;
import com.galravo.app.service.FloatViewService;
import com.galravo.app.utils.RecordViewControl;
import com.galravo.app.view.PdfBoardView;
import com.galravo.base.business.helper.StCountdownHelper;
import com.galravo.base.business.helper.StTimerHelper;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StAudioPlayer;
import com.galravo.base.util.StToastUtil;
import com.galravo.ca.CaHelper;
import com.galravo.rtc2.SurfaceViewData;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.entity.RoleInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.render.MyTextureView;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.rtc2.widget.videolayout.TRTCVideoLayoutManager;
import com.galravo.sdk.business.entity.BigPhase;
import com.galravo.sdk.business.entity.FaceHash;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.RemoteCAInfo;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.AgentAliveHelper;
import com.galravo.sdk.business.listener.IAgentAliveListener;
import com.galravo.sdk.business.listener.ISaveSignDataListener;
import com.galravo.sdk.screen.service.STCodecRecordService;
import com.galravo.sdk.screen.service.ScreenRecordService;
import com.galravo.sdk.util.FileNameCache;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class RemoteVideoRoomActivity extends BaseActivity {
    private static final int DEFAULT_PHASE_STEP = -1;
    private static final int REQUEST_CODE_RECORD = 1;
    private static final int TIME_OUT = 10;
    private Order order;//订单
    private Video mVideo;
    private String faceHash;//人脸hash
    private int source;
    private int situation;
    private boolean comeFromApp;
    private RemoteRoomInfo remoteRoomInfo;
    private RemoteCAInfo caInfo;
    //下一大阶段
    private int calculatedNextBigPhaseStep = 0;
    //下一小阶段
    private int calculatedNextLittlePhaseStep = 0;
    PdfBoardView pdfBoardView;
    //当前用户id
    private String currentUserId;
    private String audioFilePath;
    private String videoFilePath;
    private boolean classifyCompleted = true;
    //大阶段step
    int curBigPhaseStep = -1;
    //小阶段step
    int curLittlePhaseStep = -1;
    //录屏最大时长
    private final static int MAX_RECORD_TIME = Integer.MAX_VALUE;
    //当前已录制的时长
    private int curVideoRecordingTime;
    private int uniqueIdentifier = 0;
    private RemoteVideoRoomManager mRemoteVideoRoomManager;
    private Intent data;
    private int resultCode;
    private boolean isAskingScreenRecordPermission;
    private MyScreenRecordBroadcastReceiver myScreenRecordBroadcastReceiver;
    //CA图片地址
    private String caImageUrl;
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
    private long videoIndex;
    private String envId;
    private long recordVideoStartTime;

    private TRTCVideoLayoutManager mTRTCVideoLayoutManager;

    private boolean isAiOrFaceDistinguishPassed = false;
    private RecordViewControl viewControl;
    private CaHelper mCaHelper;

    private AsrHelper mAsrHelper;
    private String screenVideoPath;
    private String screenAac1Path;
    private String screenAac2Path;
    private int ttsSpeed;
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
    private ImageView ivRemoteCa;
    private ImageView ivShare;
    private ImageView ivSign;
    private ImageView ivTitleLeft;
    private View llAskLittlePhase;
    private ImageView showHideControl;
    private MyTextureView surfaceView;
    private ScrollView svAskLittlePhaseTtsContent;
    private ScrollView svStateLittlePhaseTtsContent;
    private TextView tvAskLittlePhaseHint;
    private TextView tvAskLittlePhaseTitle;
    private TextView tvAskLittlePhaseTtsContent;
    private TextView tvCardShowLittlePhaseTtsContent;
    private TextView tvCardShowRecognitionBox;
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

    private Bitmap mBitmap;
    private StCountdownHelper mCountdownHelper;
    private StTimerHelper mHeartBeatTimer;
    private StTimerHelper mTimerHelper;
    private StTimerHelper msgLooperHelper;
    private MnnHelperManager mMnnHelperManager;
    private RemoteMnnClassifierHelper mRemoteMnnClassifierHelper;
    private SignConfirmManager mSignConfirmManager;
    private final StAudioPlayer mAudioPlayer = new StAudioPlayer();
    private final FileNameCache fileNameCache = new FileNameCache();
    private final Map<String, RoleInfo> roleMap = new HashMap<>();
    private long lastFaceDectTime = 0L;
    private final Map<String, SurfaceViewData> roleFrameDataMap = new HashMap<>();
    private boolean isRecording = false;
    private boolean isGettingFace = false;
    private int mLocalViewBlackCount = 0;
    private int mRemoteViewBlackCount = 0;
    private boolean downLoadWechatImage = false;
    private final byte[] object = new byte[0];

    /**
     * Every callback path clears isSigning and unbinds the float view service, so after success,
     * failure or cancel the signing overlay is released and a new signature can start.
     */
    private final CaHelper.ICaCallback iCaCallback = new CaHelper.ICaCallback() {

        @Override
        public void onCommentSuccess(Bitmap bitmap, String comment) {
            isSigning = false;
            unBindFloatViewService();
            saveBitmapToVideoDir(bitmap, "commentBitmap.png");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT inserts line
            // breaks into the encoded text.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String strResult = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            // The comment upload passes a fixed signature target of 6, while onSignSuccess takes
            // the target from the little phase's remoteCAInfo.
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
                                    // mCaHelper is cleared only after a successful signature, not
                                    // after a comment or a failure, so the next showCaBoard works
                                    // with a fresh helper only in that case.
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
    private long aEnterRoomTime;
    private long bEnterRoomTime;
    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {

        @Override
        public void onNonDoubleClick(View v) {
            int vId = v.getId();
            if (vId == R.id.iv_title_left) {//退出
                showDialogWhenGestureDownOrExit();

            } else if (vId == com.galravo.zxbc.R.id.tv_record) {//开始/结束录制
                // Start and stop follow the manager's isTakingVideo state, not the button text set
                // in allBigPhaseCompleted.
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
                // Pending message bookkeeping is dropped before the restart message is queued, so
                // entries from the failed face pair do not carry over.
                msgMap.clear();
                // Step values are sent as current index plus one; with both indexes still at their
                // -1 default this sends 0.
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
    private MyFloatViewServiceConnection myFloatViewServiceConnection;
    private FloatViewService.MyFloatViewServiceBinder myFloatViewServiceBinder;
    private final List<String> doubleFaceDetectionList = new ArrayList<>();
    private final int needSuccessCount = 3;
    private final List<Boolean> recognitionResultList = new ArrayList<>();
    /**
     * Volatile because the message loop flag is read and written from different threads.
     */
    private volatile boolean msgLoopFree = true;
    long msgUniqueIdentifier = 0;
    private final byte[] msgLock = new byte[0];
    /**
     * A blocking queue, so it may be read by the loop while addMsgQueue adds to it under msgLock.
     */
    private final LinkedBlockingQueue<String> msgQueue = new LinkedBlockingQueue<>();
    private final Map<String, Set<String>> msgMap = new HashMap<>();
    private String keyword = "";
    private final Map<Integer, FaceHash> roleFaceHashMap = new HashMap<>();
    private boolean isGettingRemoteCa = false;
    private volatile boolean isDownloadingCaImage = false;
    private final ArrayList<String> leavedUserIdList = new ArrayList<>();
    private final ArrayList<String> usersTempList = new ArrayList<>();
    private int mLastUserEnter = 0;
    private int mFirstUserLeave = 0;
    MediaScannerConnection mediaScannerConnection;

    /**
     * myFloatViewServiceBinder is null until the service connects and again after a disconnect, so
     * users of it must check for null.
     */
    private class MyFloatViewServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CLog.e("onServiceConnected");
            myFloatViewServiceBinder = (FloatViewService.MyFloatViewServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CLog.e("onServiceDisconnected");
            myFloatViewServiceBinder = null;
        }
    }

    public class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only while ScreenRecordService returns an IService binder; mIService
            // stays null until connected.
            mIService = (ScreenRecordService.IService) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIService = null;
        }
    }

    public class MyCodecServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mCodecServiceCallback is set from the binder and is null before connection and after
            // disconnect.
            mCodecServiceCallback = (STCodecRecordService.STCodecRecordCallback) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCodecServiceCallback = null;
        }
    }

    private void playFileShowLittlePhaseSound(int i) {
        playNativeSoundInFileShowLittlePhase(i);
    }

    private void playImageShowLittlePhaseSound(int i) {
        playNativeSoundInImageShowLittlePhase(i);
    }

    private void playSignLittlePhaseSound(int i) {
        playNativeSoundInSignLittlePhase(i);
    }

    private void playStateLittlePhaseSound(int i) {
        playNativeSoundInStateLittlePhase(i);
    }

    /**
     * Enqueue and the loop-start check share msgLock, so callers on different threads see a
     * consistent queue head and msgLoopFree flag; startLoop is only reached while msgLoopFree is
     * set.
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
     * One role type is collected per roleMap entry, so two roles with the same type send that type
     * twice, and the order follows HashMap iteration, which is unspecified. remoteRoomInfo must be
     * non-null before this runs.
     */
    private void agentAlive() {
        ArrayList<Integer> roleTypeList = new ArrayList<>();
        for (RoleInfo info : roleMap.values()) {
            roleTypeList.add(info.getRoleType());
        }
        AgentAliveHelper.config(this).addListener(new IAgentAliveListener() {
            @Override
            public void onSuccess(boolean alive) {
                // Only a true result ends the session: screen recording stops, the room is left,
                // then the activity finishes. Failure, timeout and a false result leave the
                // activity running.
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
     * uniqueIdentifier goes back to 0 and all little phase views and the next button are hidden,
     * leaving only the stop-recording control and the closing notice on screen.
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

    private void askForFloatPermission() {
        // Settings.canDrawOverlays exists from API 23, so older devices skip the check. The
        // settings page is opened without waiting for its result; the permission is not re-checked
        // here.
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

    private void askScreenRecordPermission() {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE_RECORD);
        // The flag is set right after launching the system capture prompt; the user's answer
        // arrives later through onActivityResult with REQUEST_CODE_RECORD.
        isAskingScreenRecordPermission = true;
    }

    /**
     * Returns null both for malformed Base64 and for bytes that BitmapFactory cannot decode, so
     * callers must handle null.
     */
    private Bitmap base642Bitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    private void bindFloatViewService() {
        // Each call creates a new connection and replaces the stored one; the binder field is
        // filled asynchronously in onServiceConnected, not on return from bindService.
        myFloatViewServiceConnection = new MyFloatViewServiceConnection();
        bindService(new Intent(this, FloatViewService.class), myFloatViewServiceConnection, Context.BIND_AUTO_CREATE);
    }
}
