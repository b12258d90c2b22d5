package com.galravo.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.galreza.cv.R;
import com.galreza.cv.classifier.ClassifierBox;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.app.mnn.RemoteMnnClassifierHelper;
import com.galravo.app.service.FloatViewService;
import com.galravo.app.view.PdfBoardView;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StAudioPlayer;
import com.galravo.base.util.StScreenUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.ca.CaHelper;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.render.MyTextureView;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.screen.service.STCodecRecordService;
import com.galravo.sdk.screen.service.ScreenRecordService;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.sdk.util.AsyncLogger;
import com.galravo.sdk.util.FileNameCache;
import com.tencent.teduboard.TEduBoardController;
import java.io.File;
import java.util.Objects;

public class RemoteVideoRoomActivity extends BaseActivity {
    private final StAudioPlayer mAudioPlayer = new StAudioPlayer();
    private final FileNameCache fileNameCache = new FileNameCache();
    PdfBoardView pdfBoardView;
    /**
     * -1 means no phase has started yet. Messages send these values plus one.
     */
    int curBigPhaseStep = -1;
    int curLittlePhaseStep = -1;
    private String currentUserId;
    private ScreenRecordService.IService mIService;
    private boolean mIsServiceBinded;

    private MyCodecServiceConnection myCodecServiceConnection;
    private STCodecRecordService.STCodecRecordCallback mCodecServiceCallback;

    private FloatViewService.MyFloatViewServiceBinder myFloatViewServiceBinder;

    //用户正在签字
    private boolean isSigning;

    private View llAskLittlePhase;
    private TextView tvAskLittlePhaseTitle;
    private ScrollView svAskLittlePhaseTtsContent;
    private TextView tvAskLittlePhaseTtsContent;
    private TextView tvAskLittlePhaseHint;

    private TextView tvStateLittlePhaseTitle;
    private TextView tvStateLittlePhaseTtsContent;
    private ScrollView svStateLittlePhaseTtsContent;

    private TextView tvFileShowLittlePhaseTtsContent;
    private TextView tvFileShowRecognitionBox;

    private TextView tvCardShowLittlePhaseTtsContent;
    private TextView tvCardShowRecognitionBox;

    private FrameLayout flFacePairLittlePhase;
    private TextView tvFacePairLittlePhaseTtsContent;
    private Button btnReTry;
    private ImageView ivFacePairHeadBoxLine;

    private TextView tvCommonLittlePhaseTtsContent;
    private ImageView ivSign;
    private ImageView ivRemoteCa;

    private TextView tvImageShowLittlePhaseTitle;
    private ImageView ivImageShowLittlePhaseImage;
    private TextView tvImageShowLittlePhaseAskHint;


    private ConstraintLayout clAskLittlePhase;
    private ConstraintLayout clStateLittlePhase;
    private ConstraintLayout clFileShowLittlePhase;
    private ConstraintLayout clCardShowLittlePhase;
    private ConstraintLayout clFacePairLittlePhase;
    private ConstraintLayout clCommonLittlePhase;
    private ConstraintLayout clImageShowLittlePhase;


    TextView tvClassifyHintAndResult;
    private TextView tvWarnInfo;
    private TextView tvTime;
    private Button btnNextStep;
    private TextView tvCountdown;
    private MyTextureView surfaceView;
    private TextView tvDoubleFaceDetectionResult;

    private ImageView ivTitleLeft;
    private ImageView showHideControl;
    private ImageView ivShare;

    private TextView tvTimeCost;
    private TextView tvRecord;
    private TextView tvTimer;

    LittlePhase curLittlePhase;

    private int uniqueIdentifier = 0;

    private CaHelper mCaHelper;

    private RemoteVideoRoomManager mRemoteVideoRoomManager;

    private RemoteRoomInfo remoteRoomInfo;
    private MnnHelperManager mMnnHelperManager;
    private RemoteMnnClassifierHelper mRemoteMnnClassifierHelper;

    private Intent data;

    private int resultCode;

    private Order order;

    private int source;
    private long videoIndex;

    private long orderRecordId;

    private boolean isRecording = false;

    private int ttsSpeed;

    private long recordVideoStartTime;

    private int situation;
    long msgUniqueIdentifier;
    private boolean isAskingScreenRecordPermission;

    void initPdfBoard() {
        pdfBoardView = (PdfBoardView) findViewById(com.galravo.zxbc.R.id.board_view_container);
        // The board stays hidden until a phase shows it, and it is hidden again after reading is
        // confirmed.
        pdfBoardView.setVisibility(View.INVISIBLE);
        pdfBoardView.setCallBack(new PdfBoardView.IPageCallBack() {
            @Override
            public void onNextPageClick(int totalPage) {
                // Step indexes are zero-based here and sent one-based. Both start at -1, so a
                // message built before any step has begun carries 0.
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

                    // Hiding the board, resetting it and queueing the stop message wait until the
                    // toast is gone, so the user sees the confirmation first.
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
        CLog.e("正在使用白板：" + TEduBoardController.getVersion(), true);
    }

    @Override
    protected void initViews() {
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

    public class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mIService = (ScreenRecordService.IService) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service drops, so any use after this must check for null.
            mIService = null;
        }
    }

    public class MyCodecServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mCodecServiceCallback = (STCodecRecordService.STCodecRecordCallback) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mCodecServiceCallback = null;
        }
    }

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the screen recording permission request. A denial shows a toast and
        // asks again, so the flow cannot go on until it is granted.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                isAskingScreenRecordPermission = false;
                // The grant's result code and intent are kept so recording can start once the
                // 3-second countdown ends.
                this.resultCode = resultCode;
                this.data = data;
                start3sCountdown();
            } else {
                StToastUtil.showShort(RemoteVideoRoomActivity.this, "录屏权限未打开");
                askScreenRecordPermission();
            }
        }
    }



    private class MyScreenRecordBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("record.screen.success")) {
                isRecording = false;
                // The bound flag is cleared right after unbinding, so a second success broadcast
                // does not unbind twice, which unbindService would reject.
                if (mIsServiceBinded && myCodecServiceConnection != null) {
                    unbindService(myCodecServiceConnection);
                    mIsServiceBinded = false;
                }
                toFinishActivity();
            } else if (action.equals("record.screen.error")) {
                String errorMsg = intent.getStringExtra("errorMsg");
                showErrorDialog("录屏初始化失败，原因：" + errorMsg + "请重新录制", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        exitRoom();
                    }
                });
            } else if (action.equals("record.screen.start")) {
                // The start time is taken before recording begins, so the timestamp is not pushed
                // back by startRecordVideo's own work.
                recordVideoStartTime = System.currentTimeMillis();
                startRecordVideo();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly. It goes through the exit dialog, so a session is not
        // dropped by accident.
        showDialogWhenGestureDownOrExit();
    }

    /**
     * 保存阅读的局部截图
     */
    public void pdfFileShowScreenShot() {
        // The name comes from the cache keyed by uniqueIdentifier. If the phase already lists it,
        // the screenshot is not saved again, so repeated read clicks store one image.
        String fileName = fileNameCache.putFileShowScreenShotPhotoNameInList(uniqueIdentifier);
        if (!curLittlePhase.getLittlePhaseImageNameArray().contains(fileName)) {
            File czFile = AiOrderFileManager.getInstance().addPicFileInAiPicDir(mContext, String.valueOf(orderRecordId), videoIndex, fileName);
            //czFile有可能会空指针，暂时这样解决吧
            String fileAbsolutePath = null;
            if (czFile != null) {
                fileAbsolutePath = czFile.getAbsolutePath();
            }
            // The shot is recorded and the phase marked passed only when the file could be
            // created. Otherwise the name is not added, and a later click tries again.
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
        // The toast is only built on the main thread. Called from any other thread, nothing is
        // shown and the listener is never attached.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            TextView textView = (TextView) View.inflate(RemoteVideoRoomActivity.this, com.galravo.zxbc.R.layout.toast_classifier_success, null);

            int height = StScreenUtil.getScreenHeight(RemoteVideoRoomActivity.this);
            // Integer arithmetic in this order, for a screen 1080 px high: 1080 * 16 = 17280, / 9
            // = 1920, / 3 = 640. The toast is then shifted right from the centre by half of that,
            // 320 px.
            int widthPx = height * 16 / 9 / 3;
            if (textView != null) {
                Toast toast = new Toast(RemoteVideoRoomActivity.this);
                toast.setView(textView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, widthPx / 2, 0);
                textView.setText(content);
                // onReadClick moves to the next phase from the detach callback, so the listener
                // must be attached before show().
                textView.addOnAttachStateChangeListener(attachStateChangeListener);
                toast.show();
            } else {
                // On this path the listener is never attached, so detach-driven steps such as
                // sending the stop message never run.
                StToastUtil.showShort(RemoteVideoRoomActivity.this, content);
            }
        }
    }

    /**
     * The classifier box holds fractions of the bitmap size, not pixels, so each value is scaled
     * by the bitmap's width or height.
     */
    private Bitmap getCroppedBitmap(Bitmap originalBitmap, ClassifierBox classifierBox) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        int boxLeft = (int) (classifierBox.getLeftX() * originalWidth);
        int boxTop = (int) (classifierBox.getLeftY() * originalHeight);
        int boxWidth = (int) (classifierBox.getWidth() * originalWidth);
        int boxHeight = (int) (classifierBox.getHeight() * originalHeight);

        // The crop is the box grown by a quarter of its size on each side, 1.5 times in all. With
        // a 1000 px wide bitmap, leftX 0.2 and width 0.1, boxLeft is 200 and boxWidth is 100, so
        // the crop is 150 px wide and starts at 175.
        int croppedWidth = boxWidth + boxWidth * 2 / 4;
        int croppedHeight = boxHeight + boxHeight * 2 / 4;

        // Near the left or top edge the start is clamped to 0 without shrinking the size, so the
        // missing margin is added on the far side instead.
        int croppedLeft = Math.max(boxLeft - boxWidth / 4, 0);
        int croppedTop = Math.max(boxTop - boxHeight / 4, 0);

        // Keeps the crop inside the bitmap, because Bitmap.createBitmap throws when the region
        // runs past an edge. A box of zero size gives a zero-size crop, which createBitmap also
        // rejects.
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
        // The receiver is registered first, so broadcasts from the recording service are not
        // missed while the rest of setup runs.
        registerScreenRecordBroadcastReceiver();
        source = 1;
        order = (Order) getIntent().getSerializableExtra("order");
        // Throws if the "order" extra is missing, which stops creation before orderRecordId is
        // read.
        Objects.requireNonNull(order);
        orderRecordId = order.getOrderRecordId();
        // Set to -1 when no "rate" extra is given.
        ttsSpeed = getIntent().getIntExtra("rate", -1);
        remoteRoomInfo = (RemoteRoomInfo) getIntent().getSerializableExtra("remoteRoomInfo");
        situation = getIntent().getIntExtra("situation", 0);
        // Needs the "remoteRoomInfo" extra. Without it, this call throws.
        currentUserId = remoteRoomInfo.getUserId();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The window features are requested before super.onCreate, because requestWindowFeature
        // must be called before the content view is set.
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
        super.onDestroy();
        // The same timers and countdown are also stopped in onStop, so these stop methods must be
        // safe to call twice.
        destroyRoomManager();
        stopHeartBeatTimer();
        stopTimer();
        stopCountdown();
        stopLoop();
        if (mMnnHelperManager != null) {
            try {
                // close() may throw. The failure is only logged, so the helpers below are still
                // released.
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
        // Leaving the screen while the service is bound ends the session: audio pauses, recording
        // stops, the room is left and the activity finishes. The one exception is while the user
        // is signing.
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
        // Runs on every resume, so the overlay permission is checked again after the user comes
        // back from settings.
        askForFloatPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAudioPlayer.stop();

        // Timers stop on every onStop, even when the activity is not destroyed, so they have to be
        // started again when the user returns.
        stopHeartBeatTimer();
        stopCountdown();
    }
}
