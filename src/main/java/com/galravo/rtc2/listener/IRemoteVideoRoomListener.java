package com.galravo.rtc2.listener;

import android.graphics.Bitmap;

import com.tencent.imsdk.TIMMessage;

/**
 * What happens in the remote video room, reported by RemoteVideoRoomManager.
 */
public interface IRemoteVideoRoomListener {
    void onEnterRoom(long elapsed);

    /** The whiteboard is ready for files. */
    void onBoardInit();

    void onGoToPage(int currentPage, int totalPage);

    void onError(int errorCode, String errMsg);

    void onExitRoom(int reason);

    void onUserEnter(String userId);

    void onUserExit(String userId, int reason);

    void onUserVideoAvailable(String userId, boolean available);

    void onRecvGroupTextMessage(String senderId, String text);

    void onRecvSEIMsg(String userId, String message);

    void onRecvCustomCmdMsg(String userId, int cmdID, int seq, String message);

    void onSnapshotRemoteView(Bitmap bitmap);

    void onSnapshotLocalView(Bitmap bitmap);

    /** Every group message, for its non-text elements (images). */
    void onTICRecvMessage(TIMMessage message);
}
