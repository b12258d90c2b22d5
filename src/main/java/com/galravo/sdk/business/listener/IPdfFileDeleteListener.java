package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for deleting an order's PDF file.
 */
public interface IPdfFileDeleteListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}
