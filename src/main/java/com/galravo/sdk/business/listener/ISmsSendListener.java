package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for sending the customer the SMS with the app's link.
 */
public interface ISmsSendListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}
