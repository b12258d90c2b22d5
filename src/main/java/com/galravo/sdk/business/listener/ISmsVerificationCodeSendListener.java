package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for sending an SMS verification code. onSuccess carries no data.
 */
public interface ISmsVerificationCodeSendListener extends IStBaseListener {
    void onSuccess();
}
