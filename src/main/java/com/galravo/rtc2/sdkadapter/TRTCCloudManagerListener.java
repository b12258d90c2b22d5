/*
 * Declares the callbacks that TRTCCloudManager's CloudListener forwards, keeping the SDK's
 * argument types, so an implementer gets the SDK's own values.
 */
package com.galravo.rtc2.sdkadapter;

import android.os.Bundle;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;

import java.util.ArrayList;

/**
 * The room's events as TRTCCloudManager passes them on, on the main thread.
 */
public interface TRTCCloudManagerListener {
    /**
     * Gets the SDK's onEnterRoom result unchanged: elapsed milliseconds on success, or a negative
     * error code.
     */
    void onEnterRoom(long elapsed);

    void onExitRoom(int reason);

    void onError(int errorCode, String errorMsg, Bundle extraInfo);

    /**
     * Fed by the SDK's onRemoteUserEnterRoom; onUserExit is fed by onRemoteUserLeaveRoom.
     */
    void onUserEnter(String userId);

    void onUserExit(String userId, int reason);

    void onUserVideoAvailable(String userId, boolean available);

    void onUserSubStreamAvailable(String userId, boolean available);

    void onUserAudioAvailable(String userId, boolean available);

    void onFirstVideoFrame(String userId, int streamType, int width, int height);

    void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume);

    void onStatistics(TRTCStatistics statistics);

    void onConnectOtherRoom(String userID, int errCode, String errMsg);

    void onDisConnectOtherRoom(int errorCode, String errorMsg);

    void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality);

    void onAudioEffectFinished(int effectId, int code);

    /**
     * message holds the sender's raw bytes. For messages sent through sendCustomMsg, they are
     * UTF-8 text under command id 1.
     */
    void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message);

    void onRecvSEIMsg(String userId, byte[] message);

    void onScreenCaptureStarted();

    void onScreenCaptureStopped(int reason);
}
