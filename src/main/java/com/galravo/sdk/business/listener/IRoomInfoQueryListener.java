package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for querying room info. All room fields are delivered in one onSuccess call.
 */
public interface IRoomInfoQueryListener extends IStBaseListener {
    void onSuccess(String roomId, String roomName, String roomPswd, String commanderId, int commanderName, String invitationCode);

    void onLoginTimeout();
}
