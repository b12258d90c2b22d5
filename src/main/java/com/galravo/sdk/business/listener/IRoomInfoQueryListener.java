/*
 * Callbacks for a room info query; success delivers five strings plus an int id in a single call.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface IRoomInfoQueryListener extends IStBaseListener {
    void onSuccess(String roomId, String uniqueIdentifier, String userSig, String privateMapKey, int rciId, String weChatUrl);

    void onLoginTimeout();
}
