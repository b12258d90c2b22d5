/*
 * Callbacks for a remote sign request, delivering a sign id on success.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface IRemoteGetSignListener extends IStBaseListener {
    void onSuccess(String signId);

    void onLoginTimeout();
}
