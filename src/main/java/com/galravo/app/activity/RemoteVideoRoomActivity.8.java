package com.galravo.app.activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.galreza.asr.AsrHelper;
import com.galreza.cv.R;
import com.galravo.app.mnn.ClassifierType;
import com.galravo.app.service.FloatViewService;
import com.galravo.app.utils.STIntentHelper;
import com.galravo.base.business.helper.StCountdownHelper;
import com.galravo.base.business.helper.StTimerHelper;
import com.galravo.base.business.listener.IStTimerListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StDateUtil;
import com.galravo.base.util.StDeviceInfoUtil;
import com.galravo.base.util.StScreenUtil;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.entity.RoleInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.sdk.business.constant.Constant;
import com.galravo.sdk.business.entity.BigPhase;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.StopRecordHelper;
import com.galravo.sdk.business.helper.UnZippingFileHelper;
import com.galravo.sdk.business.listener.IStopRecordListener;
import com.galravo.sdk.business.listener.IUnZippingFileListener;
import com.galravo.sdk.screen.service.STCodecRecordService;
import com.galravo.sdk.screen.service.ScreenRecordService;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.sdk.util.AsyncLogger;
import com.galravo.sdk.util.FileNameCache;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class RemoteVideoRoomActivity extends BaseActivity {

    private ImageView ivTitleLeft;
    private Button btnNextStep;
    private TextView tvRecord;
    private ImageView ivShare;
    private Button btnReTry;
    private ImageView ivSign;
    private ImageView showHideControl;
    private TextView tvCardShowRecognitionBox;
    private TextView tvTime;
    private TextView tvTimer;

    private STCodecRecordService.STCodecRecordCallback mCodecServiceCallback;
    private MyCodecServiceConnection myCodecServiceConnection;
    private StCountdownHelper mCountdownHelper;
    private AsrHelper mAsrHelper;
    private int uniqueIdentifier = 0;
    private boolean mIsServiceBinded;
    private String screenVideoPath;
    private String screenAac1Path;
    private String screenAac2Path;
    private String audioFilePath;
    private String videoFilePath;
    private Intent data;
    private int resultCode;
    private Video mVideo;
    private Order order;
    private long orderRecordId;
    private long videoIndex;
    private long recordVideoStartTime;
    private RemoteVideoRoomManager mRemoteVideoRoomManager;
    private int curVideoRecordingTime;
    long msgUniqueIdentifier;
    private final FileNameCache fileNameCache = new FileNameCache();
    private StTimerHelper mTimerHelper;
    private StTimerHelper mHeartBeatTimer;
    private StTimerHelper msgLooperHelper;
    private final Map<String, RoleInfo> roleMap = new HashMap<>();
    private boolean isRecording = false;
    private MyServiceConnection myServiceConnection;
    private MyFloatViewServiceConnection myFloatViewServiceConnection;
    private RemoteRoomInfo remoteRoomInfo;

    private final List<String> doubleFaceDetectionList = new ArrayList<>();
    private int situation;
    private final ArrayList<String> leavedUserIdList = new ArrayList<>();
    private final ArrayList<String> usersTempList = new ArrayList<>();
    private int mLastUserEnter;
    private int mFirstUserLeave;
    private long aEnterRoomTime;
    private long bEnterRoomTime;

    private class MyFloatViewServiceConnection implements ServiceConnection {

        @Override     // 成功建立与Service的连接  
        public void onServiceConnected(ComponentName name, IBinder service) {
            CLog.e("onServiceConnected");
            myFloatViewServiceBinder = (FloatViewService.MyFloatViewServiceBinder) service;
        }

        @Override // 失去与Service的连接，在Service异常终止时会调用，手动unbind时不会调用
        public void onServiceDisconnected(ComponentName name) {
            CLog.e("onServiceDisconnected");
            // Cleared so later code can test for null after the service dies.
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

    private void startRecordScreen() {
        // videoIndex names the per-recording folder that holds the five files created below.
        // recordVideoStartTime is read separately, so it can trail it by a few milliseconds.
        videoIndex = System.currentTimeMillis();
        recordVideoStartTime = System.currentTimeMillis();
        File screenMp4File = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                context,
                String.valueOf(orderRecordId), videoIndex,
                "screen.mp4");

        File screenAac1File = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                context,
                String.valueOf(orderRecordId), videoIndex,
                "screen1.aac");

        File screenAac2File = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                context,
                String.valueOf(orderRecordId), videoIndex,
                "screen2.aac");

        File screenAACFile = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                context,
                String.valueOf(orderRecordId), videoIndex,
                "screen.aac");

        File myMp4File = AiOrderFileManager.getInstance().addFileInAiVideoDir(
                context,
                String.valueOf(orderRecordId), videoIndex,
                "video.mp4");

        // If any file can't be created, nothing is bound. The dialog starts again from the
        // screen-capture permission request.
        if (screenMp4File == null || screenAac1File == null || screenAac2File == null || screenAACFile == null || myMp4File == null) {
            showOneButtonDialog("录屏相关文件创建失败", new OnNonDoubleClickListener() {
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
            // data is the permission result passed to the recording service. Without it, recording
            // can't start, so the user is sent back to the permission request.
            if (data != null) {
                if (StScreenUtil.getSystemVersion()) {
                    myCodecServiceConnection = new MyCodecServiceConnection();
                    // The codec service gets the same mp4 path in both path arguments.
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
                // Audio, video and the timer start right after the bind request and don't wait for
                // onServiceConnected.
                startRecordAudio();
                startRecordVideo();
                isRecording = true;
            } else {
                showOneButtonDialog("录屏启动失败,请重试", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        askScreenRecordPermission();
                    }
                });
            }
        }
    }

    private void startRecordVideo() {
        // File names are cached per recording, so the cache is cleared before a new one starts.
        fileNameCache.reset();
        startTimer();
        //进入下一环节
        simulateClickButtonOfNextStep(uniqueIdentifier);
    }

    /**
     * 定时器
     */
    private void startTimer() {
        // Cancels any running timer first, so only one timer drives the duration display.
        stopTimer();
        (mTimerHelper = StTimerHelper.config(RemoteVideoRoomActivity.this)
                .setMaxTime(Integer.MAX_VALUE)
                .addListener(new IStTimerListener() {

                    private void updateDuration(int duration) {
                        curVideoRecordingTime = duration;
                        // Seconds as mm:ss, e.g. 125 gives "02:05". Minutes are not capped at 59,
                        // so 3725 gives "62:05".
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
                        updateDuration(Integer.MAX_VALUE);
                        stopRecordVideo();
                    }
                }))
                .start();
    }

    private void stopAsrService() {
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
        // A timer that has already stopped is kept as it is and not nulled.
        if (mHeartBeatTimer != null && mHeartBeatTimer.isRunning()) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }
    }

    private void stopLoop() {
        if (msgLooperHelper != null) {
            msgLooperHelper.cancel();
        }
    }

    private void stopRecordScreen() {
        // The flag is cleared on both paths, so a second call does nothing. On the codec path
        // recording is stopped through the callback and the connection stays bound. On the older
        // path, unbinding from ScreenRecordService is what ends the recording.
        if (mIsServiceBinded) {
            if (StScreenUtil.getSystemVersion()) {
                // The callback is null until onServiceConnected has run. isRecording is only set
                // after a successful bind request.
                if (mCodecServiceCallback != null && isRecording) {
                    mCodecServiceCallback.stopRecording();
                }
            } else {
                unbindService(myServiceConnection);
            }
            mIsServiceBinded = false;
        }
    }

    private void stopRecordVideo() {
        // Guard for retries: once the manager no longer reports taking video, calling again does
        // nothing.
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
                            // The screen recording is stopped before the video txt file is
                            // written, and before the room is exited.
                            stopRecordScreen();
                            addMsgQueue(MsgFactory.createMsgWhenStopRecord(msgUniqueIdentifier));
                            AiOrderFileManager.getInstance().write2AiVideoTxtFile(context,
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
                            isRecording = false;
                            quitRoomSuccess(3);
                            stopTimer();
                            stopCountdown();
                            commitAllSignatureData();
                            // The finish screen is opened here only on the older recording path.
                            // On the codec path the activity stays open after a successful stop.
                            if (!StScreenUtil.getSystemVersion()) {
                                toFinishActivity();
                            }
                        }

                        @Override
                        public void onFailure(long code, String msg) {
                            closeLoadingDialog();
                            showOneButtonDialog(msg, new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    // Retrying just re-enters stopRecordVideo. The isTakingVideo
                                    // check decides whether another stop request is sent.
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
        // Like the heartbeat timer, the reference is only dropped when the timer was still
        // running.
        if (mTimerHelper != null && mTimerHelper.isRunning()) {
            mTimerHelper.cancel();
            mTimerHelper = null;
        }
    }

    /**
     * 跳转到录制完成界面
     */
    private void toFinishActivity() {
        AiOrderRemoteFinishActivity.startActivity(this, mVideo, screenVideoPath, audioFilePath, videoFilePath);
        finish();
    }

    private void turnCardShowRecognitionBoxToHorizontal() {
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) tvCardShowRecognitionBox.getLayoutParams();

        layoutParams.bottomMargin = StDeviceInfoUtil.dip2px(this, 90.f);
        // Landscape box: width to height is 257:161, sitting 90dp above the bottom.
        layoutParams.dimensionRatio = "257:161";
        tvCardShowRecognitionBox.setLayoutParams(layoutParams);
        tvCardShowRecognitionBox
                .setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_red);
    }

    private void turnCardShowRecognitionBoxToVertical() {
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) tvCardShowRecognitionBox.getLayoutParams();

        layoutParams.bottomMargin = StDeviceInfoUtil.dip2px(this, 65.f);
        // Portrait box: width to height is 152:188, sitting 65dp above the bottom.
        layoutParams.dimensionRatio = "152:188";
        tvCardShowRecognitionBox.setLayoutParams(layoutParams);
        tvCardShowRecognitionBox
                .setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_red);
    }

    private void playCardShowSound(int currentQualifiedCount, ClassifierType classifierType) {
        playNativeSoundInCardShowLittlePhase(currentQualifiedCount, classifierType);
    }

    private void unBindFloatViewService() {
        if (myFloatViewServiceConnection != null) {
            // Nulling the connection stops a second call from unbinding again. Android throws if
            // unbindService gets a connection that isn't bound.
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
                .addListener(new IUnZippingFileListener() {
                    @Override
                    public void onStart() {
                        //do nothing
                    }

                    @Override
                    public void onSuccess() {
                        // Last step of the resource chain: the dialog opened earlier is closed,
                        // then the live room is prepared.
                        closeLoadingDialog();
                        //准备直播间
                        startLive();
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        //解压文件失败
                        CLog.e("解压文件失败 code=" + code + ",msg=" + msg);
                    }
                })
                .unZipFile(mp3FileFullPath, outputDir);
    }

    /**
     * 解压资源文件
     */
    final void unZipResourceFile(String localResourceZipFileFullPath) {
        // The zip is extracted next to itself. A path with no parent directory throws a
        // NullPointerException here.
        File parentFile = new File(localResourceZipFileFullPath).getParentFile();
        Objects.requireNonNull(parentFile);
        String outputDir = parentFile.getAbsolutePath();
        //解压本地zip
        UnZippingFileHelper.config(RemoteVideoRoomActivity.this)
                .addListener(new IUnZippingFileListener() {
                    @Override
                    public void onStart() {
                        //do nothing
                    }

                    // The loading dialog stays open on success. The chain continues with the mp3
                    // download, then unZipMp3File, which closes it before startLive.
                    @Override
                    public void onSuccess() {
                        //下载mp3文件
                        downloadMp3File(localResourceZipFileFullPath, outputDir);
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        //解压文件失败
                        CLog.e("解压文件失败 code=" + code + ",msg=" + msg);
                    }
                })
                .unZipFile(localResourceZipFileFullPath, outputDir);
    }

    private void updateRoleMap(boolean isMyself, String userId, int role, String roleName, String address) {
        RoleInfo info = new RoleInfo();
        info.setRoleType(role).setRoleName(roleName).setAddress(address).setNeed2Locate(order.isNeed2Locate());
        // situation selects how the numbered situations are split between this user and the remote
        // side. For situation 4 the remote side gets its own role number as text. Situations
        // outside 0 to 4 leave the field unset.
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
        // A repeated userId replaces its earlier entry, so the map size counts distinct users.
        roleMap.put(userId, info);
        CLog.e("得到 " + userId + " 的角色信息，当前map长度为:" + roleMap.size());
        AsyncLogger.getInstance().Log(" ", "得到 " + userId + " 的角色信息，当前map长度为:" + roleMap.size());
        mRemoteVideoRoomManager.setRoleInfo(userId, info);
        updateView();
    }

    private void updateUsersStatus() {
        // Fires only while a first leave is on record and nobody has come back since. Ten
        // recording seconds after the leave, it shows the termination dialog once; clearing
        // leavedUserIdList stops it repeating on every later tick. The cancel button has no
        // listener, so it only closes the dialog.
        if (mFirstUserLeave != 0 && mLastUserEnter == 0) {
            //如果第一个用户离开超过10S，直接提示“XXX退出双录，双录终止，请重新录制”
            if ((curVideoRecordingTime - mFirstUserLeave) >= 10 && !leavedUserIdList.isEmpty()) {
                String userId = leavedUserIdList.get(0);
                RoleInfo roleInfo = roleMap.get(userId);
                showTwoButtonDialog("温馨提示", String.format("%s%s退出双录，双录终止，请重新录制", roleInfo.getRoleTypeName(), roleInfo.getRoleName()), "取消", "确定", null, new OnNonDoubleClickListener() {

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
        // A returning user is no longer counted as left, so the dialog can't name them.
        leavedUserIdList.remove(userId);
        // Matches when exactly one mapped role is missing from usersTempList, e.g. 3 roles and 2
        // in the list. Storing the current second makes mLastUserEnter non-zero, which disarms the
        // leave check.
        if (roleMap.size() - usersTempList.size() == 1) {
            mLastUserEnter = curVideoRecordingTime;
        }
    }

    private void updateUsersWhenUserLeave(String userId) {
        leavedUserIdList.add(userId);
        // Same as usersTempList.size() == roleMap.size() - 2. With 3 roles mapped, this matches
        // when 1 user is in the temp list. The leave time is kept in recording seconds to match
        // curVideoRecordingTime. Resetting mLastUserEnter to 0 arms the 10-second check in
        // updateUsersStatus.
        if (usersTempList.size() == roleMap.size() - 1 - 1) {
            mFirstUserLeave = curVideoRecordingTime;
            mLastUserEnter = 0;
        }
    }

    private void updateView() {
        int size = roleMap.size();
        // Situation 4 needs three mapped roles before recording can start; every other situation
        // needs two. Until then, the share button is shown instead.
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

    private void playCommonSound(int currentQualifiedCount) {
        playNativeSoundInCommonLittlePhase(currentQualifiedCount);
    }

    private void playFacePairSound(int currentQualifiedCount, int littlePhaseIndex) {
        playNativeSoundInFacePairLittlePhase(currentQualifiedCount, littlePhaseIndex);
    }


    public boolean existSignPhase() {
        for (BigPhase bigPhase : mVideo.getBigPhaseList()) {
            for (LittlePhase littlePhase : bigPhase.getLittlePhaseList()) {
                // True only for a signing phase whose remote signature is electronic. Other
                // signature types in a signing phase don't count.
                if (LittlePhase.PHASE_TYPE.SIGN.getValue() == littlePhase.getLittlePhaseType()
                        && littlePhase.getRemoteCAInfo().getSignatureType() == Constant.SIGNATURE_TYPE_ELECTRONIC) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void setClickListeners() {
        ivTitleLeft.setOnClickListener(mOnNonDoubleClickListener);
        btnNextStep.setOnClickListener(mOnNonDoubleClickListener);
        tvRecord.setOnClickListener(mOnNonDoubleClickListener);
        ivShare.setOnClickListener(mOnNonDoubleClickListener);
        btnReTry.setOnClickListener(mOnNonDoubleClickListener);
        ivSign.setOnClickListener(mOnNonDoubleClickListener);
        showHideControl.setOnClickListener(mOnNonDoubleClickListener);
    }
}
