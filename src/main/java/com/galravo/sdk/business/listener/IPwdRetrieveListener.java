package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for resetting a forgotten password. onSuccess carries no data.
 */
public interface IPwdRetrieveListener extends IStBaseListener {
    void onSuccess();
}
