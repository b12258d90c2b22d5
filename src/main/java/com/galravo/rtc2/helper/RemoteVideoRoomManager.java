/*
 * Runs a single video-room session that ties a TRTC audio/video room to an optional IM classroom
 * with a whiteboard, and reports events to one IRemoteVideoRoomListener. initRemoteVideoRoom must
 * run first: it builds the SDK parameters, managers and audio hooks that every other method reads.
 * enterRoom then starts media by role, and onEnterRoom may chain IM login, classroom creation and
 * joinRoom, which is the only place the board controller is set. On an A client, audio is routed
 * to speech recognition while isTakingVideo is on: either local capture directly, or mixed
 * playback through a resampler, chosen by comparing mCurrentUserId with the local user id.
 */
package com.galravo.rtc2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.galreza.ffmpeg.resample.AudioResampleProcessor;
import com.galreza.ffmpeg.resample.IAudioResampleListener;
import com.galravo.base.log.CLog;
import com.galravo.rtc2.IVideoRenderListener;
import com.galravo.rtc2.asr.AudioAsrProcessor;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.entity.RoleInfo;
import com.galravo.rtc2.im.IMManager;
import com.galravo.rtc2.im.TICClassroomOption;
import com.galravo.rtc2.listener.IRemoteVideoRoomListener;
import com.galravo.rtc2.sdkadapter.ConfigHelper;
import com.galravo.rtc2.sdkadapter.TRTCCloudManager;
import com.galravo.rtc2.sdkadapter.TRTCCloudManagerListener;
import com.galravo.rtc2.sdkadapter.bgm.TRTCBgmManager;
import com.galravo.rtc2.sdkadapter.feature.AudioConfig;
import com.galravo.rtc2.sdkadapter.feature.VideoConfig;
import com.galravo.rtc2.sdkadapter.remoteuser.RemoteUserConfigHelper;
import com.galravo.rtc2.sdkadapter.remoteuser.TRTCRemoteUserManager;
import com.galravo.rtc2.widget.videolayout.TRTCVideoLayoutManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.teduboard.TEduBoardController;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * desc   : TRTC管理类
 * </pre>
 */
public class RemoteVideoRoomManager implements TRTCCloudManagerListener, TRTCCloudManager.IView, TRTCRemoteUserManager.IView {

    /**
     * Log tag used only by the whiteboard callbacks; the rest log through CLog or fixed tags.
     */
    private static final String TAG = "RemoteVideoRoomManager";
    //TRTC SDK
    private TRTCCloud                 mTRTCCloud;                    // SDK 核心类，用到了享元模式
    //TRTC SDK 接口类管理
    private TRTCCloudManager          mTRTCCloudManager;
    /**
     * Binds and unbinds remote users' streams to views; it calls back into getRemoteUserViewById
     * through its IView.
     */
    private TRTCRemoteUserManager     mTRTCRemoteUserManager;
    //视频渲染相关
    private IVideoRenderListener      mVideoRenderListener;
    //房间布局管理
    private TRTCVideoLayoutManager    mTRTCVideoLayout;
    //音频管理类
    private TRTCBgmManager            mBgmManager;
    /**
     * Set only by initIM, so every IM and board call needs onEnterRoom to have run with openIM on.
     */
    private IMManager                 imManager;
    /**
     * Kept so the deferred IM login can read the same user id, signature and room id used for the
     * TRTC room.
     */
    private RemoteRoomInfo            remoteRoomInfo;
    /**
     * Application id passed both to the TRTC room parameters and to IM init, so one value serves
     * both services.
     */
    private int                       sdkAppId         = 1400091889;
    /**
     * Receives room, board and message events; most call sites check it for null first.
     */
    private IRemoteVideoRoomListener  mRemoteVideoRoomListener;
    /**
     * Which user's audio goes to recognition. When it equals the local id, captured microphone
     * frames are used; otherwise mixed playback is resampled and used. Volatile because the audio
     * callbacks read it on SDK threads.
     */
    private volatile String           mCurrentUserId;
    /**
     * Total page count handed to onGoToPage; set by addPdfImageFiles and zeroed by resetBoard.
     */
    private int                       totalPages;//pdf时的文档页数
    /**
     * Held weakly so the singleton does not keep the caller's Context alive; init steps that need
     * it return early if it has gone.
     */
    private WeakReference<Context>    contextWeakReference;
    /**
     * Scene value handed to TRTCCloudManager when it is built.
     */
    private int                       mAppScene        = 0;
    /**
     * Applied to the manager both at init and again on every enterRoom.
     */
    private int                       mVolumeType      = 0;
    private boolean                   mIsAudioHandFreeMode         = true;
    private boolean                   isAClient;
    /**
     * Gate for feeding audio to the processors. startAudioRecording turns it on; stopRecord and
     * onDestroy turn it off. Volatile for the SDK audio threads.
     */
    private volatile boolean          isTakingVideo;
    private TEduBoardController       mBoard;
    private boolean                   openIM           = false;
    /**
     * Changes how mixed playback frames are filtered; see onMixedPlayAudioFrame.
     */
    private volatile boolean          openAClientAsr   = false;//开启A端语音识别
    /**
     * Volatile because the SDK audio threads read it while stopRecord, exitRoom or onDestroy may
     * null it.
     */
    private volatile AudioResampleProcessor audioResampleProcessor;
    private volatile AudioAsrProcessor audioAsrProcessor;

    /**
     * One shared manager per process; each initRemoteVideoRoom overwrites its room state instead
     * of making a new object.
     */
    private static RemoteVideoRoomManager instance;
    public static synchronized RemoteVideoRoomManager getInstance() {
        if (instance == null) {
            instance = new RemoteVideoRoomManager();
        }
        return instance;
    }
    /**
     * Built in initTRTCSDK; its userId is the local id used for the preview view, the layout and
     * the audio routing tests.
     */
    private TRTCCloudDef.TRTCParams   mTRTCParams;
    /**
     * Stores the caller's inputs first, because initTRTCSDK and initViews read them from fields.
     */
    public void initRemoteVideoRoom(Context context, boolean isAClient, RemoteRoomInfo remoteRoomInfo,boolean openIM, TRTCVideoLayoutManager videoLayout, IRemoteVideoRoomListener listener) {
        contextWeakReference = new WeakReference<>(context);
        this.mTRTCVideoLayout=videoLayout;
        this.mRemoteVideoRoomListener=listener;
        this.isAClient=isAClient;
        this.remoteRoomInfo=remoteRoomInfo;
        this.openIM=openIM;
        // Clears the mix flag in the shared video config before TRTCCloudManager is built from it.
        ConfigHelper.getInstance().getVideoConfig().setCurIsMix(false);
        initTRTCSDK(remoteRoomInfo);
        initViews();
    }

    private void initTRTCSDK(RemoteRoomInfo loginInfo) {
        Context context=contextWeakReference.get();
        if(context==null){
            return;
        }
        // The room, user and signature all come from the RemoteRoomInfo; sdkAppId is the fixed
        // field value.
        mTRTCParams = new TRTCCloudDef.TRTCParams(sdkAppId,loginInfo.getUserId(),loginInfo.getUserSig(),loginInfo.getRoomId(),loginInfo.getPrivateMapKey(),"");
        // sharedInstance gives the same SDK object on repeated inits, so listeners set below
        // replace earlier ones.
        mTRTCCloud = TRTCCloud.sharedInstance(context);
        mTRTCCloudManager = new TRTCCloudManager(context, mTRTCCloud, mTRTCParams, mAppScene);
        mTRTCCloudManager.setViewListener(this);
        mTRTCCloudManager.setTRTCListener(this);
        // Starts with the local user, so by default recognition takes the microphone capture path.
        mCurrentUserId=mTRTCParams.userId;
        // Only the A client gets the audio processors and the frame listener; on other clients the
        // processor fields stay null.
        if(isAClient){
            // The resampler's callback reads audioAsrProcessor at each call, so any output made
            // before startAsrThread sets it is dropped by the null check.
            startAudioResampleThread();
            startAsrThread();
            mTRTCCloudManager.setAudioFrameListener(new TRTCCloudListener.TRTCAudioFrameListener() {
                @Override
                public void onCapturedRawAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {
                    // Captured frames go straight to recognition only while recording, with
                    // recognition on, and with the local user selected.
                    if(openAClientAsr&&isTakingVideo&&mCurrentUserId.equals(mTRTCParams.userId)){
                        // Read once: stopRecord or exitRoom may drop it on another thread.
                        AudioAsrProcessor asr = audioAsrProcessor;
                        if (asr != null) {
                            // The processor gets its own copy, so later changes to the SDK frame's
                            // array do not reach it.
                            byte[] dataAsr = trtcAudioFrame.data.clone();
                            asr.setData(dataAsr);
                        }
                    }
                }
                @Override
                public void onMixedPlayAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {
                    // Read once into a local so the null check and the setData call use the same
                    // object.
                    AudioResampleProcessor resample = audioResampleProcessor;
                    // With recognition on, playback is used only when a remote user is selected,
                    // so the two paths never both feed recognition. With it off, every playback
                    // frame is resampled while recording.
                    if(openAClientAsr){
                        if(isTakingVideo&&!mCurrentUserId.equals(mTRTCParams.userId)){
                            if (resample != null) {
                                byte[] dataResample = trtcAudioFrame.data.clone();
                                resample.setData(dataResample);
                            }
                        }
                    }else{
                        if(isTakingVideo){
                            if (resample != null) {
                                byte[] dataResample = trtcAudioFrame.data.clone();
                                resample.setData(dataResample);
                            }
                        }
                    }
                }
                @Override
                public void onLocalProcessedAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {

                }
                @Override
                public void onRemoteUserAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame, String userId) {

                }
            });
        }
        // Local frames arrive as I420 byte arrays and are passed on with true marking them local.
        // The listener field is read per frame, so setVideoRenderListener may be called after
        // init.
        mTRTCCloud.setLocalVideoRenderListener(TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420, TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY,
                new TRTCCloudListener.TRTCVideoRenderListener() {
                    @Override
                    public void onRenderVideoFrame(String userId, int streamType,
                                                   TRTCCloudDef.TRTCVideoFrame frame) {
                        if (mVideoRenderListener != null) {
                            mVideoRenderListener.onRenderVideoFrame(true, userId, streamType, frame);
                        }
                    }
                });
        // Runs after the view and TRTC listeners are set, so callbacks it triggers reach this
        // object.
        mTRTCCloudManager.initTRTCManager();
        mTRTCCloudManager.setSystemVolumeType(mVolumeType);
        mTRTCCloudManager.enableAudioHandFree(mIsAudioHandFreeMode);
        // Created after the SDK manager and handed this object as its IView for view lookups.
        mTRTCRemoteUserManager = new TRTCRemoteUserManager(mTRTCCloud, this);
        mBgmManager = new TRTCBgmManager(mTRTCCloud, mTRTCParams);

    }
    private void initViews() {
        // Clears per-user settings so nothing from an earlier room carries into this one.
        RemoteUserConfigHelper.getInstance().clear();
        mTRTCVideoLayout.setMySelfUserId(mTRTCParams.userId);
    }

    private String mMainUserId = "";
    /**
     * Finds or allocates a view when a stream appears and binds it. When a stream goes away, only
     * sub-stream views are recycled; the big-stream view stays until onUserExit. Layout status,
     * loading and role display are updated for the big stream only.
     */
    private void onVideoChange(String userId, int type, boolean isVideoAvailable) {
        if (isVideoAvailable) {
            TXCloudVideoView videoView = mTRTCVideoLayout.findCloudViewView(userId, type);
            if (videoView == null) {
                videoView = mTRTCVideoLayout.allocCloudVideoView(userId, type);
            }
            if (videoView != null) {
                mTRTCRemoteUserManager.remoteUserVideoAvailable(userId, type, videoView, mVideoRenderListener);
            }
            if (!userId.equals(mMainUserId)) {
                // Records the most recent user whose video became available.
                mMainUserId = userId;
            }
        } else {
            mTRTCRemoteUserManager.remoteUserVideoUnavailable(userId, type);
            if (type == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
                mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
            }
        }
        if (type == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
            mTRTCVideoLayout.updateVideoStatus(userId, isVideoAvailable);
            //视频返回的时候，去掉加载
            mTRTCVideoLayout.updateLoading(userId, false);
            mTRTCVideoLayout.updateRoleInfo(userId, isVideoAvailable);
        }
    }
    /**
     * A端语音转文字线程 开启
     */
    private void startAsrThread() {
        // A shared instance: stopRecord on it and then nulling the field only drops this
        // reference, and the next call fetches it again.
        audioAsrProcessor = AudioAsrProcessor.getInstance();
    }
    /**
     * B端音频重采样线程 开启
     */
    private void startAudioResampleThread() {
        // A new resampler each time, started at once; its output is forwarded to whichever
        // recognition processor is current.
        audioResampleProcessor = new AudioResampleProcessor();
        audioResampleProcessor.setListener(new IAudioResampleListener() {
            @Override
            public void resampledAudioCallback(byte[] data) {
                AudioAsrProcessor asr = audioAsrProcessor;
                if (asr != null) {
                    asr.setData(data);
                }
            }
        });
        audioResampleProcessor.start();
    }
    /**
     * The pages are numbered 1 to docSize. For example, a prefix ending in "p_" with docSize 3
     * gives "p_1.jpg", "p_2.jpg" and "p_3.jpg". The prefix is taken as it is, '%' included.
     */
    public void addPdfImageFiles(int docSize,String oss_url) {
        // Saved so later board page changes can report "page n of totalPages".
        totalPages=docSize;
        List<String> files=new ArrayList<>();
        for(int i=1;i<=docSize;i++){
            files.add(oss_url+i+".jpg");
            CLog.e("文件链接为："+oss_url+i+".jpg");
        }
        // mBoard is set only by joinRoom, so this needs the IM classroom to have been joined.
        mBoard.addImagesFile(files);
    }
    /**
     * Media settings depend on the role in mTRTCParams: an anchor starts the local preview and
     * audio and marks video as published, any other role marks audio and video off. Then it enters
     * the room.
     */
    public void enterRoom(){
        VideoConfig videoConfig = ConfigHelper.getInstance().getVideoConfig();
        AudioConfig audioConfig = ConfigHelper.getInstance().getAudioConfig();
        mTRTCCloudManager.setSystemVolumeType(mVolumeType);
        if (mTRTCParams.role == TRTCCloudDef.TRTCRoleAnchor) {
            startLocalPreview();
            videoConfig.setEnableVideo(true);
            videoConfig.setPublishVideo(true);
            mTRTCCloudManager.startLocalAudio();
            audioConfig.setEnableAudio(true);
        } else {
            videoConfig.setEnableVideo(false);
            audioConfig.setEnableAudio(false);
            videoConfig.setPublishVideo(false);
        }
        // Ear monitoring follows the shared audio config rather than the role.
        mTRTCCloudManager.enableEarMonitoring(audioConfig.isEnableEarMonitoring());
        mTRTCCloudManager.enterRoom();
    }

    /***********授课链接相关***************/
    private void initIM() {
        Context context=contextWeakReference.get();
        if(context==null){
            return;
        }
        imManager = IMManager.getInstance();
        imManager.init(context,sdkAppId);
        login(remoteRoomInfo.getUserId(), remoteRoomInfo.getUserSig());
    }

    private void login(String userId, String userSig) {
        imManager.login(userId, userSig, new IMManager.TICCallback() {
            @Override
            public void onError(String module, int errCode, String errMsg) {
                CLog.e(userId+":登录失败, err:" + errCode + "  msg: " + errMsg);
            }

            @Override
            public void onSuccess(Object data) {
                CLog.e("IM登录成功");
                // A classroom is created only after login succeeds; a login error only logs, so
                // the chain stops there.
                createRoom(remoteRoomInfo.getRoomId());
            }
        });
    }
    private void createRoom(final int roomId) {
        imManager.createClassroom(roomId, new IMManager.TICCallback() {
            @Override
            public void onError(String module, int errCode, String errMsg) {
                // Two error codes send the flow on to joinRoom just as success does; any other
                // code only logs, so no board is ever set up.
                if (errCode == 10021) {
                    CLog.e("\""+"该课堂已被他人创建，请\\\"加入课堂\\\"\"");
                    joinRoom(roomId);
                } else if (errCode == 10025) {
                    CLog.e("该课堂已创建，请\"加入课堂\"");
                    joinRoom(roomId);
                } else {
                    CLog.e("创建课堂失败, 房间号：" + roomId + " err:" + errCode + " msg:" + errMsg);
                }
            }

            @Override
            public void onSuccess(Object data) {
                CLog.e("IM房间创建成功");
                joinRoom(roomId);
            }
        });
    }


    /**
     * Processors are stopped before leaving the room so no further audio is fed to them. Once
     * nulled, they are created again by initRemoteVideoRoom or the next startAudioRecording.
     */
    public void exitRoom() {
        // Processors are dropped only on the A client, since only it creates them.
        if (isAClient&&audioAsrProcessor != null) {
            audioAsrProcessor.stopRecord();
            audioAsrProcessor = null;
        }
        if (isAClient&&audioResampleProcessor != null) {
            audioResampleProcessor.stopResample();
            audioResampleProcessor = null;
        }
        stopLocalPreview();
        // Marks recording off in the shared config; isTakingVideo is not changed here.
        ConfigHelper.getInstance().getAudioConfig().setRecording(false);
        if (mTRTCCloudManager != null) {
            mTRTCCloudManager.exitRoom();
        }

    }

    /**
     * Needs mBoard, which joinRoom sets.
     */
    public View getBoardView() {
        return mBoard.getBoardRenderView();
    }
    public String getLocalUserId(){
        return mTRTCParams.userId;
    }
    /**
     * Called by the remote user manager: reuses the layout's view for that user and stream type or
     * allocates one, the same lookup onVideoChange uses.
     */
    @Override
    public TXCloudVideoView getRemoteUserViewById(String userId, int type) {
        //为当前视频绑定一个 View
        TXCloudVideoView videoView = mTRTCVideoLayout.findCloudViewView(userId, type);
        if (videoView == null) {
            videoView = mTRTCVideoLayout.allocCloudVideoView(userId, type);
        }
        return videoView;
    }
    public boolean isTakingVideo() {
        return isTakingVideo;
    }
    /**
     * Moves the board one step forward; page changes come back through onTEBGotoBoard.
     */
    public void nextPage() {
        mBoard.nextStep();
    }

    /**
     * Unlike exitRoom, this does not stop the local preview. The IM message listener that joinRoom
     * adds is removed on either side.
     */
    public void onDestroy() {
        // The SDK manager is destroyed before the processors are stopped.
        if (mTRTCCloudManager != null) {
            mTRTCCloudManager.destroy();
        }
        if (isAClient&&audioAsrProcessor != null) {
            audioAsrProcessor.stopRecord();
            audioAsrProcessor = null;
        }
        if (isAClient&&audioResampleProcessor != null) {
            audioResampleProcessor.stopResample();
            audioResampleProcessor = null;
        }
        if (imManager != null) {
            imManager.removeIMMessageListener();
        }
        // Closes the audio gate so no frame reaches a processor created later until the next
        // recording starts.
        isTakingVideo = false;
    }

    @Override
    public void onDisConnectOtherRoom(int errorCode, String errorMsg) {
        // Leaving a cross-room link resets the shared PK settings.
        ConfigHelper.getInstance().getPkConfig().reset();
    }

    @Override
    public void onEnterRoom(long elapsed) {
        // IM setup waits until the TRTC room is entered, and only when openIM was requested at
        // init.
        if (openIM){
            initIM();
        }
        if (mRemoteVideoRoomListener != null) {
            mRemoteVideoRoomListener.onEnterRoom(elapsed);
        }
        // The local view's loading indicator is cleared once the room is entered.
        mTRTCVideoLayout.updateLoading(mTRTCParams.userId, false);
    }

    @Override
    public void onError(int errorCode, String errorMsg, Bundle extraInfo) {
        if (mRemoteVideoRoomListener != null) {
            mRemoteVideoRoomListener.onError(errorCode, errorMsg);
        }
    }

    @Override
    public void onExitRoom(int reason) {
        if (mRemoteVideoRoomListener != null) {
            mRemoteVideoRoomListener.onExitRoom(reason);
        }
    }

    @Override
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {

    }

    @Override
    public void onMuteLocalAudio(boolean isMute) {

    }

    @Override
    public void onMuteLocalVideo(boolean isMute) {

    }

    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
        // The local and each remote quality are shown on their users' views in the layout.
        mTRTCVideoLayout.updateNetworkQuality(localQuality.userId, localQuality.quality);
        for (TRTCCloudDef.TRTCQuality item : remoteQuality) {
            mTRTCVideoLayout.updateNetworkQuality(item.userId, item.quality);
        }
    }

    @Override
    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
        // Empty or null payloads are dropped; others are decoded as UTF-8 before being passed on
        // as text.
        if(message!=null&&message.length>0){
            String text = new String(message, StandardCharsets.UTF_8);
            if (mRemoteVideoRoomListener != null) {
                mRemoteVideoRoomListener.onRecvCustomCmdMsg(userId,cmdID,seq,text);
            }
        }
    }

    @Override
    public void onRecvSEIMsg(String userId, byte[] message) {
        // Same handling as custom commands: non-empty payloads are decoded as UTF-8 text.
        if(message!=null&&message.length>0){
            String text = new String(message, StandardCharsets.UTF_8);
            if (mRemoteVideoRoomListener != null) {
                mRemoteVideoRoomListener.onRecvSEIMsg(userId,text);
            }
        }
    }

    @Override
    public void onRemoteViewStatusUpdate(String userId, boolean enable) {
        mTRTCVideoLayout.updateVideoStatus(userId, enable);
    }

    @Override
    public void onScreenCaptureStarted() {
        Log.e("屏幕分享", "onScreenCaptureStarted");
    }

    @Override
    public void onScreenCaptureStopped(int reason) {
        Log.e("屏幕分享", "onScreenCaptureStopped " + reason);
        // When sharing stops, the camera preview is put back on the local big view.
        restartLocalPreview();
    }

    @Override
    public void onSnapshotLocalView(Bitmap snapshotBitmap) {
        if (mRemoteVideoRoomListener != null) {
            mRemoteVideoRoomListener.onSnapshotLocalView(snapshotBitmap);
        }
    }

    @Override
    public void onSnapshotRemoteView(Bitmap snapshotBitmap) {
        if (mRemoteVideoRoomListener != null) {
            mRemoteVideoRoomListener.onSnapshotRemoteView(snapshotBitmap);
        }
    }

    @Override
    public void onStartLinkMic() {

    }

    @Override
    public void onStatistics(TRTCStatistics trtcStatistics) {

    }

    @Override
    public void onUserAudioAvailable(String userId, boolean available) {

    }

    @Override
    public void onUserEnter(String userId) {
        if (mRemoteVideoRoomListener != null) {
            mRemoteVideoRoomListener.onUserEnter(userId);
        }
    }

    /**
     * Frees the user's binding and big-stream view; sub-stream views are freed in onVideoChange
     * when that stream ends.
     */
    @Override
    public void onUserExit(String userId, int reason) {
        //释放已经分配了view
        mTRTCRemoteUserManager.removeRemoteUser(userId);
        //移除相应的view
        mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        if (mRemoteVideoRoomListener != null) {
            mRemoteVideoRoomListener.onUserExit(userId, reason);
        }
    }

    @Override
    public void onUserSubStreamAvailable(String userId, boolean available) {
        onVideoChange(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, available);
    }

    @Override
    public void onUserVideoAvailable(String userId, boolean available) {
        // Runs the view update before telling the listener, so the listener sees the layout
        // already changed.
        onVideoChange(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, available);
        if (mRemoteVideoRoomListener != null) {
            mRemoteVideoRoomListener.onUserVideoAvailable(userId, available);
        }
    }

    @Override
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {}

    /**
     * Takes effect on the next audio frame, since the frame callbacks read the flag each time.
     */
    public void openAClientAsr(boolean isOpen){
        this.openAClientAsr=isOpen;
    }


    /**
     * The listener is called when playback completes, whatever the error code, so it must not be
     * null.
     */
    public void playBGM(String path, OnCompletionListener listener) {
        mBgmManager.playBGM(path,
                1,
                100,
                100,
                new TRTCCloud.BGMNotify() {
                    @Override
                    public void onBGMStart(int errorCode) {

                    }
                    @Override
                    public void onBGMProgress(long progress, long duration) {
                    }
                    @Override
                    public void onBGMComplete(int errorCode) {
                        listener.onCompletion();
                    }
                });
    }
    @FunctionalInterface
    public interface OnCompletionListener {
        void onCompletion();
    }
    /**
     * Like playBGM, but through the audio effect path with id 0; completion calls the listener
     * whatever errCode says.
     */
    public void playBGM2(String filePath, OnCompletionListener listener) {
        mBgmManager.playBGM2(0, filePath, new TXAudioEffectManager.TXMusicPlayObserver() {
            @Override
            public void onStart(int id, int errCode) {

            }

            @Override
            public void onPlayProgress(int id, long curPtsMS, long durationMS) {
            }

            @Override
            public void onComplete(int id, int errCode) {
                listener.onCompletion();
            }
        });
    }

    public void prevPage() {
        mBoard.prevStep();
    }

    /**
     * After reset, page reports give 0 as the total until addPdfImageFiles runs again.
     */
    public void resetBoard() {
        mBoard.reset();
        totalPages=0;
    }

    /**
     * Goes through the manager, using the local user's existing big view.
     */
    public void restartLocalPreview() {
        TXCloudVideoView videoView = mTRTCVideoLayout.findCloudViewView(mTRTCParams.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        mTRTCCloudManager.setLocalPreviewView(videoView);
        mTRTCCloudManager.restartLocalPreview();
    }

    /**
     * Calls the SDK directly, stopping and restarting the preview on the local big view.
     */
    public void restartLocalView() {
        TXCloudVideoView videoView = mTRTCVideoLayout.findCloudViewView(mTRTCParams.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.startLocalPreview(true, videoView);
    }

    /**
     * Rebinds the user's remote stream to the big view the layout holds for them; no view is
     * allocated here.
     */
    public void restartRemoteView(String userId) {
        TXCloudVideoView videoView = mTRTCVideoLayout.findCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        mTRTCCloud.stopRemoteView(userId);
        mTRTCCloud.startRemoteView(userId, videoView);
    }

    /**
     * Board events: init is forwarded to onBoardInit, board switches become page reports, and the
     * rest are logged only.
     */
    class MyBoardCallback implements TEduBoardController.TEduBoardCallback {

        @Override
        public void onTEBInit() {
            if (mRemoteVideoRoomListener != null) {
                mRemoteVideoRoomListener.onBoardInit();
            }
        }

        @Override
        public void onTEBUndoStatusChanged(boolean canUndo) {
            Log.e(TAG, "onTEBUndoStatusChanged:" + canUndo);
        }

        @Override
        public void onTEBRedoStatusChanged(boolean canRedo) {
            Log.e(TAG, "onTEBRedoStatusChanged:" + canRedo);
        }

        @Override
        public void onTEBRefresh() {
            Log.e(TAG, "onTEBRefresh:");
        }

        @Override
        public void onTEBAddElement(String elementId, String boardElement) {
            Log.i(TAG, "onTEBAddElement:" + elementId + "|" + boardElement);
        }

        @Override
        public void onTEBSyncData(String data) {
            Log.e(TAG, "onTEBSyncData:" + data);
        }

        @Override
        public void onTEBAudioStatusChanged(String elementId, int status, float time, float duration) {
            Log.i(TAG, "onTEBAudioStatusChanged:" + elementId + " | " + status + "|" + time);
        }

        @Override
        public void onTEBVideoStatusChanged(String elementId, int status, float time, float duration) {
            Log.i(TAG, "onTEBVideoStatusChanged:" + elementId + " | " + status + "|" + time);
        }

        @Override
        public void onTEBAddBoard(List<String> boardIds, String fileId) {
            Log.e(TAG, "onTEBAddBoard:" + fileId);
        }

        @Override
        public void onTEBGotoBoard(String boardId, String fileId) {
            Log.e(TAG, "onTEBGotoBoard:" + fileId+"|"+boardId);
            // A page of a file has a board id with "_#" and a numeric page between the last '_'
            // before it and "_#". For example, "file_7_#a" gives endPointer 6, prefix "file_7",
            // and page "7". A board without one (the default board) is no page to report.
            int endPointer=boardId.indexOf("_#");
            if (endPointer < 0) {
                return;
            }
            // page number sits between the last '_' and "_#"
            String page=boardId.substring(boardId.substring(0,endPointer).lastIndexOf("_")+1,endPointer);
            if (!page.matches("\\d+")) {
                return;
            }
            int pageNo=Integer.valueOf(page);
            // Example: with three pages added, a switch to "file_2_#x" reports page 2 of 3.
            mRemoteVideoRoomListener.onGoToPage(pageNo,totalPages);
        }

        @Override
        public void onTEBDeleteBoard(List<String> boardIds, String fileId) {
            Log.e(TAG, "onTEBDeleteBoard:" + fileId+"|"+boardIds);
        }

        @Override
        public void onTEBGotoStep(int stepIndex, int totalStep) {
            Log.e(TAG, "onTEBGotoStep:" + stepIndex + "|" + totalStep);
        }

        @Override
        public void onTEBImageStatusChanged(String elementId, String fileId, int status) {
            Log.e(TAG, "onTEBImageStatusChanged:" + elementId + "|" + fileId + "|" + status);
        }

        @Override
        public void onTEBError(int code, String msg) {
            Log.e(TAG, "onTEBError:" + code + "|" + msg);
        }

        @Override
        public void onTEBWarning(int code, String msg) {
            Log.e(TAG, "onTEBWarning:" + code + "|" + msg);
        }

        @Override
        public void onTEBDeleteFile(String fileId) {
            Log.e(TAG, "onTEBDeleteFile:" + fileId);
        }

        @Override
        public void onTEBRectSelected() {
            Log.e(TAG, "onTEBRectSelected:");
        }

        @Override
        public void onTEBAddImagesFile(String fileId) {
            Log.i(TAG, "onTEBAddImagesFile:" + fileId);
        }

        @Override
        public void onTEBSetBackgroundImage(String currentBoardId) {
            Log.i(TAG, "onTEBSetBackgroundImage:" + currentBoardId);
        }

        @Override
        public void onTEBAddImageElement(String data) {
            Log.i(TAG, "onTEBAddImageElement:" + data);
        }

        @Override
        public void onTEBFileUploadProgress(String tbId, int totalBytesToUpload, int totalBytesUploaded, int currentFileSize, float uploadSpeed) {
            Log.e(TAG, "onTEBFileUploadProgress:" + tbId + " percent:" + uploadSpeed);
        }

        @Override
        public void onTEBFileUploadStatus(String fileUrl, int status, int fileId, String msg) {
            Log.e(TAG, "onTEBFileUploadStatus:" + fileUrl + " status:" + status);
        }

        @Override
        public void onTEBAddTranscodeFile(String fileId) {
            Log.e(TAG, "onTEBAddTranscodeFile:" + fileId);
        }

        @Override
        public void onTEBHistroyDataSyncCompleted() {

        }

        @Override
        public void onTEBSwitchFile(String fileId) {
            Log.e(TAG, "onTEBSwitchFile:" + fileId);
        }

        @Override
        public void onTEBBackgroundH5StatusChanged(String session, String url, int status) {
            Log.i(TAG, "onTEBBackgroundH5StatusChanged:" + session + " url:" + url + " status:" + status);
        }

        @Override
        public void onTEBH5FileStatusChanged(String session, int fileStatus) {

        }

        @Override
        public void onTEBSnapshot(String imageData, int dataType, String imageId) {
            Log.i(TAG, "onTEBSnapshot:" + imageData + " | " + dataType + "|" + imageId);
        }

        @Override
        public void onTEBFileTranscodeProgress(String fileId, String files, String currentFile, TEduBoardController.TEduBoardTranscodeFileResult transcodeResult) {

        }

        @Override
        public void onTEBH5PPTStatusChanged(int status, String message, String session) {

        }


    }
    /**
     * Takes the board controller from the IM manager before joining, so board methods work once
     * this has run even if the join later fails. The board starts with an opaque red brush,
     * drawing on and no smoothing.
     */
    private void joinRoom(final int roomId) {
        mBoard = imManager.getBoardController();
        MyBoardCallback boardCallback = new MyBoardCallback();
        TEduBoardController.TEduBoardInitParam boardInitParam = new TEduBoardController.TEduBoardInitParam();
        boardInitParam.brushColor = new TEduBoardController.TEduBoardColor(255, 0, 0, 255);
        boardInitParam.smoothLevel = 0f;
        boardInitParam.drawEnable = true;
        boardInitParam.toolType = 12;
        boardInitParam.contentFitMode = 2;
        TICClassroomOption classroomOption = new TICClassroomOption();
        classroomOption.classId = roomId; // classId 为房间号，之前创建的
        classroomOption.boardCallback = boardCallback;
        classroomOption.boardInitPara = boardInitParam;

        imManager.joinClassroom(classroomOption, new IMManager.TICCallback() {
            @Override
            public void onError(String module, int errCode, String errMsg) {
                // Both branches report the error to the listener; only the log text differs.
                if (errCode == 10015) {
                    CLog.e("聊天室不存在:" + roomId + " err:" + errCode + " msg:" + errMsg);
                    mRemoteVideoRoomListener.onError(errCode,errMsg);
                } else {
                    CLog.e("进入聊天室失败:" + roomId + " err:" + errCode + " msg:" + errMsg);
                    mRemoteVideoRoomListener.onError(errCode,errMsg);
                }
            }

            @Override
            public void onSuccess(Object data) {
                CLog.e("进入聊天室成功");
            }
        });
        // The message listener is added right after the join request, whether or not the join
        // succeeds. Calling joinRoom again replaces it.
        imManager.addMessageListener(new IMManager.TICMessageListener() {
            @Override
            public void onTICRecvMessage(TIMMessage msg) {
                if (mRemoteVideoRoomListener != null) {
                    mRemoteVideoRoomListener.onTICRecvMessage(msg);
                }
            }

            @Override
            public void onTICRecvTextMessage(String sender, String text) {
                CLog.e("收到C2C消息: from" + sender + " text:" + text);
            }

            @Override
            public void onTICRecvCustomMessage(String sender, byte[] customData) {

            }

            @Override
            public void onTICRecvGroupTextMessage(String sender, String text) {
                if (mRemoteVideoRoomListener != null) {
                    mRemoteVideoRoomListener.onRecvGroupTextMessage(sender, text);
                }
            }

            @Override
            public void onTICRecvGroupCustomMessage(String sender, byte[] customData) {

            }
        });

    }
    /**
     * Returns the manager's result for sending the custom message.
     */
    public boolean sendCustomMsg(String msg) {
        return mTRTCCloudManager.sendCustomMsg(msg);
    }

    /**
     * Failures are only logged; success has no effect.
     */
    public void sendGroupMessage(String message) {
        imManager.sendGroupTextMessage(message, new IMManager.TICCallback() {
            @Override
            public void onError(String module, int errCode, String errMsg) {
                CLog.e("sendGroupMessage##onError##"+errMsg);
            }
            @Override
            public void onSuccess(Object data) {

            }
        });
    }
    /**
     * Sends an image by path; failures are only logged under the same text as group messages.
     */
    public void sendImageGroupMessage(String path) {
        imManager.sendImageMessage(path, new IMManager.TICCallback() {
            @Override
            public void onError(String module, int errCode, String errMsg) {
                CLog.e("sendGroupMessage##onError##"+errMsg);
            }
            @Override
            public void onSuccess(Object data) {
            }
        });
    }
    /**
     * Selects the recognition source. With the local id, captured frames are used; with a remote
     * id and recognition on, mixed playback goes through the resampler.
     */
    public void setCurrentUserId(String userId) {
        mCurrentUserId = userId;
    }

    public void setRoleInfo(String userId, RoleInfo roleInfo) {
        mTRTCVideoLayout.setRoleInfo(userId, roleInfo);
    }

    public void setVideoRenderListener(IVideoRenderListener listener) {
        mVideoRenderListener = listener;
    }

    public void setWatermark(Bitmap bitmap) {
        mTRTCCloudManager.setWatermark(bitmap);
    }

    public void snapshotLocalView() {
        mTRTCCloudManager.snapshotLocalView();
    }

    /**
     * Checks only the resampler, since every path that drops one processor drops both together.
     * The gate is opened only after the manager starts recording.
     */
    public void startAudioRecording(String path) {
        if (mTRTCCloudManager != null) {
            // A recording after stopRecord or exitRoom gets its processors again.
            if (isAClient && audioResampleProcessor == null) {
                startAudioResampleThread();
                startAsrThread();
            }
            mTRTCCloudManager.startAudioRecording(path);
            isTakingVideo = true;
        }
    }

    /**
     * Allocates the local big view rather than looking it up, then hands it to the manager before
     * starting.
     */
    public void startLocalPreview() {
        TXCloudVideoView videoView = mTRTCVideoLayout.allocCloudVideoView(mTRTCParams.userId,  TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        mTRTCCloudManager.setLocalPreviewView(videoView);
        mTRTCCloudManager.startLocalPreview();
    }

    public void startScreenShare() {
        if (mTRTCCloudManager != null) {
            mTRTCCloudManager.startScreenShare();
        }
    }

    public void switchBigToRemote(){
    }
    /**
     * Stops the preview and recycles the local big view; each part is skipped if its manager was
     * never built.
     */
    public void stopLocalPreview() {
        if (mTRTCCloudManager != null) {
            mTRTCCloudManager.stopLocalPreview();
        }
        if (mTRTCVideoLayout != null) {
            mTRTCVideoLayout.recyclerCloudViewView(mTRTCParams.userId,  TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        }
    }

    /**
     * Stops only the processors and the gate; it makes no call on mTRTCCloudManager.
     */
    public void stopRecord() {
        if (isAClient&&audioAsrProcessor != null) {
            audioAsrProcessor.stopRecord();
            audioAsrProcessor = null;
        }
        if (isAClient&&audioResampleProcessor != null) {
            audioResampleProcessor.stopResample();
            audioResampleProcessor = null;
        }
        isTakingVideo = false;
    }

    /**
     * Skipped if the SDK manager was never built.
     */
    public void stopScreenShare() {
        if (mTRTCCloudManager != null) {
            mTRTCCloudManager.stopScreenShare();
        }
    }

    @Override
    public void onAudioVolumeEvaluationChange(boolean isVolumeEnable) {

    }

    @Override
    public void onAudioEffectFinished(int effectId, int code) {

    }

    @Override
    public void onConnectOtherRoom(String userID, int errCode, String errMsg) {

    }
}
