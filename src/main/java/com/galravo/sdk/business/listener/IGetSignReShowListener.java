/*
 * Callbacks for re-showing a sign result, delivering a RemoteGetSignConfirmResult on success or
 * signalling a login timeout.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.sdk.business.result.RemoteGetSignConfirmResult;

public interface IGetSignReShowListener extends IStBaseListener {
    void onSuccess(RemoteGetSignConfirmResult result);

    void onLoginTimeout();
}
