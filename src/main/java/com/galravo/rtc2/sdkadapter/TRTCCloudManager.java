/*
 * Wraps one TRTCCloud for the local user. Calls made here go straight to the SDK, and some also
 * tell the optional IView what changed so the screen can follow. initTRTCManager installs a
 * CloudListener that forwards the SDK events it overrides to the optional
 * TRTCCloudManagerListener, read at event time. Listeners and initTRTCManager come before
 * enterRoom, setLocalPreviewView comes before startLocalPreview, and exitRoom or destroy comes at
 * the end. Whether recording started is stored in the process-wide AudioConfig from ConfigHelper.
 */
package com.galravo.rtc2.sdkadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.galravo.base.log.CLog;
import com.galravo.rtc2.sdkadapter.feature.AudioConfig;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * This device's side of the room: entering and leaving, camera, microphone, recording, custom
 * messages; the SDK's events are passed on to the TRTCCloudManagerListener.
 */
public class TRTCCloudManager {
    /** The command id of the app's custom messages. */
    private static final int CUSTOM_CMD_ID = 1;

    /** What the screen shows of this device's side. */
    public interface IView {
        void onAudioVolumeEvaluationChange(boolean isVolumeEnable);

        void onStartLinkMic();

        /**
         * Called with false after startLocalPreview and with true after stopLocalPreview, but not
         * called by restartLocalPreview.
         */
        void onMuteLocalVideo(boolean isMute);

        /**
         * Only startLocalAudio calls this, with false; exitRoom stops the microphone without
         * calling it.
         */
        void onMuteLocalAudio(boolean isMute);

        void onSnapshotLocalView(Bitmap bitmap);
    }

    private final Context mContext;
    private final TRTCCloud mTRTCCloud;
    private final TRTCCloudDef.TRTCParams mTRTCParams;
    private final int mAppScene;
    /**
     * Optional: every call on it is null-checked, so the manager also works without a screen.
     */
    private IView mIView;
    /**
     * Optional and read by CloudListener at each event, so setting it after initTRTCManager still
     * takes effect. Events that arrive while it is null are dropped.
     */
    private TRTCCloudManagerListener mTRTCListener;
    /**
     * Passed to the SDK as the render target by startLocalPreview and restartLocalPreview, so it
     * is set before either of them.
     */
    private TXCloudVideoView mLocalPreviewView;

    /**
     * Only stores the SDK instance and the room parameters and scene that enterRoom uses later;
     * nothing starts until initTRTCManager and enterRoom.
     */
    public TRTCCloudManager(Context context, TRTCCloud trtcCloud, TRTCCloudDef.TRTCParams trtcParams, int appScene) {
        mContext = context;
        mTRTCCloud = trtcCloud;
        mTRTCParams = trtcParams;
        mAppScene = appScene;
    }

    public void setViewListener(IView view) {
        mIView = view;
    }

    public void setTRTCListener(TRTCCloudManagerListener listener) {
        mTRTCListener = listener;
    }

    /**
     * Goes straight to the SDK rather than through CloudListener; destroy clears it again.
     */
    public void setAudioFrameListener(TRTCCloudListener.TRTCAudioFrameListener listener) {
        mTRTCCloud.setAudioFrameListener(listener);
    }

    /** Starts listening to the room. */
    public void initTRTCManager() {
        // Called before enterRoom; otherwise onEnterRoom and early user events reach no listener.
        mTRTCCloud.setListener(new CloudListener());
    }

    public void setSystemVolumeType(int type) {
        mTRTCCloud.setSystemVolumeType(type);
    }

    /** Hand-free plays through the speaker, otherwise through the earpiece. */
    public void enableAudioHandFree(boolean handFree) {
        mTRTCCloud.setAudioRoute(handFree ? 0 : 1);
    }

    public void startLocalAudio() {
        mTRTCCloud.startLocalAudio();
        if (mIView != null) {
            mIView.onMuteLocalAudio(false);
        }
    }

    public void enableEarMonitoring(boolean enable) {
        mTRTCCloud.enableAudioEarMonitoring(enable);
    }

    public void enterRoom() {
        // Uses the params and scene given to the constructor; the outcome comes back through
        // CloudListener.onEnterRoom.
        mTRTCCloud.enterRoom(mTRTCParams, mAppScene);
    }

    public void exitRoom() {
        // Stops the microphone and camera before leaving. The listeners stay installed, so
        // onExitRoom is still forwarded.
        mTRTCCloud.stopLocalAudio();
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.exitRoom();
    }

    /** Leaves the room and stops listening to it. */
    public void destroy() {
        // Unlike exitRoom, this does not stop audio or the preview itself.
        mTRTCCloud.exitRoom();
        // Events the SDK sends after this point are no longer forwarded.
        mTRTCCloud.setListener(null);
        mTRTCCloud.setAudioFrameListener(null);
    }

    public void setLocalPreviewView(TXCloudVideoView view) {
        mLocalPreviewView = view;
    }

    public void startLocalPreview() {
        // true selects the front camera.
        mTRTCCloud.startLocalPreview(true, mLocalPreviewView);
        if (mIView != null) {
            mIView.onMuteLocalVideo(false);
        }
    }

    public void stopLocalPreview() {
        mTRTCCloud.stopLocalPreview();
        if (mIView != null) {
            mIView.onMuteLocalVideo(true);
        }
    }

    /**
     * Restarts capture on the same view without telling IView, so the screen's mute state is left
     * as it was.
     */
    public void restartLocalPreview() {
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.startLocalPreview(true, mLocalPreviewView);
    }

    /** Sends the text to the room's other users; false when it could not be sent. */
    public boolean sendCustomMsg(String msg) {
        // Sent as UTF-8 under command id 1, reliably and in order (both flags true); receivers get
        // the bytes through onRecvCustomCmdMsg. msg must not be null, since getBytes is called on
        // it.
        return mTRTCCloud.sendCustomCmdMsg(CUSTOM_CMD_ID, msg.getBytes(StandardCharsets.UTF_8), true, true);
    }

    /** Puts the image in the top left corner of the published picture, a fifth of its width. */
    public void setWatermark(Bitmap bitmap) {
        // The offsets and width are fractions of the picture. In a 720-pixel-wide picture, the
        // mark is 144 pixels wide and about 22 pixels from the left edge.
        mTRTCCloud.setWatermark(bitmap, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, 0.03f, 0.03f, 0.2f);
    }

    /** The camera's current picture, to IView.onSnapshotLocalView. */
    public void snapshotLocalView() {
        // A null user id selects the local user's stream.
        mTRTCCloud.snapshotVideo(null, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, bitmap -> {
            if (mIView != null) {
                mIView.onSnapshotLocalView(bitmap);
            }
        });
    }

    /** Records the room's sound into the file. */
    public void startAudioRecording(String path) {
        TRTCCloudDef.TRTCAudioRecordingParams params = new TRTCCloudDef.TRTCAudioRecordingParams();
        params.filePath = path;
        AudioConfig audioConfig = ConfigHelper.getInstance().getAudioConfig();
        // A return of 0 means recording started. The flag goes into the shared AudioConfig, where
        // other code can check whether recording is on.
        audioConfig.setRecording(mTRTCCloud.startAudioRecording(params) == 0);
        if (!audioConfig.isRecording()) {
            // A failure only reaches the log; the caller is not told.
            CLog.e("录音文件无法写入：" + path);
        }
    }

    public void startScreenShare() {
        mTRTCCloud.startScreenCapture();
    }

    public void stopScreenShare() {
        mTRTCCloud.stopScreenCapture();
    }

    /** Passes the SDK's events on. */
    private class CloudListener extends TRTCCloudListener {
        /**
         * Each override below checks mTRTCListener at event time and forwards its arguments
         * unchanged.
         */
        @Override
        public void onEnterRoom(long result) {
            // The SDK's result is passed on as is: elapsed milliseconds on success, a negative
            // error code on failure.
            if (mTRTCListener != null) {
                mTRTCListener.onEnterRoom(result);
            }
        }

        @Override
        public void onExitRoom(int reason) {
            if (mTRTCListener != null) {
                mTRTCListener.onExitRoom(reason);
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            if (mTRTCListener != null) {
                mTRTCListener.onError(errCode, errMsg, extraInfo);
            }
        }

        /**
         * The SDK's onRemoteUserEnterRoom reaches the listener as onUserEnter, and
         * onRemoteUserLeaveRoom reaches it as onUserExit.
         */
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            if (mTRTCListener != null) {
                mTRTCListener.onUserEnter(userId);
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            if (mTRTCListener != null) {
                mTRTCListener.onUserExit(userId, reason);
            }
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            if (mTRTCListener != null) {
                mTRTCListener.onUserVideoAvailable(userId, available);
            }
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            if (mTRTCListener != null) {
                mTRTCListener.onUserSubStreamAvailable(userId, available);
            }
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            if (mTRTCListener != null) {
                mTRTCListener.onUserAudioAvailable(userId, available);
            }
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            if (mTRTCListener != null) {
                mTRTCListener.onFirstVideoFrame(userId, streamType, width, height);
            }
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            if (mTRTCListener != null) {
                mTRTCListener.onUserVoiceVolume(userVolumes, totalVolume);
            }
        }

        @Override
        public void onStatistics(TRTCStatistics statistics) {
            if (mTRTCListener != null) {
                mTRTCListener.onStatistics(statistics);
            }
        }

        @Override
        public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
            if (mTRTCListener != null) {
                mTRTCListener.onConnectOtherRoom(userId, errCode, errMsg);
            }
        }

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {
            if (mTRTCListener != null) {
                mTRTCListener.onDisConnectOtherRoom(errCode, errMsg);
            }
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            if (mTRTCListener != null) {
                mTRTCListener.onNetworkQuality(localQuality, remoteQuality);
            }
        }

        @Override
        public void onAudioEffectFinished(int effectId, int code) {
            if (mTRTCListener != null) {
                mTRTCListener.onAudioEffectFinished(effectId, code);
            }
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            // The raw bytes are passed on; decoding them, for example from the UTF-8 that
            // sendCustomMsg writes, is left to the listener.
            if (mTRTCListener != null) {
                mTRTCListener.onRecvCustomCmdMsg(userId, cmdID, seq, message);
            }
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            if (mTRTCListener != null) {
                mTRTCListener.onRecvSEIMsg(userId, data);
            }
        }

        @Override
        public void onScreenCaptureStarted() {
            if (mTRTCListener != null) {
                mTRTCListener.onScreenCaptureStarted();
            }
        }

        @Override
        public void onScreenCaptureStopped(int reason) {
            if (mTRTCListener != null) {
                mTRTCListener.onScreenCaptureStopped(reason);
            }
        }
    }
}
