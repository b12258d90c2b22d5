package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for reporting that the agent left the room.
 */
public interface IQuitRoomSuccessListener extends IStBaseListener {
    void onSuccess();
}
