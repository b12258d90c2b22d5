package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for the answer to an order that already existed: overwrite it or cancel the creation.
 */
public interface IAiOrderCoverOrCancelCreateListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}
