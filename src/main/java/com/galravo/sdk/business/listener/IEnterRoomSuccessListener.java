package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for reporting that the agent entered the room.
 */
public interface IEnterRoomSuccessListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}
