/*
 * Callbacks for remote face pairing: a bare success or a login timeout.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

public interface IRemoteFacePairListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}
