package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for activating an account. onSuccess carries no data.
 */
public interface IUsrActivateListener extends IStBaseListener {
    void onSuccess();
}
