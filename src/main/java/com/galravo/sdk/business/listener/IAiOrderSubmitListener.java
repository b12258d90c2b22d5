package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for submitting an AI order after its video is uploaded. onSuccess carries no data.
 */
public interface IAiOrderSubmitListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}
