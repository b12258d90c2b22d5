package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for logging in. role 32 is the only role allowed into the app; channel is the
 * marketing channel ("PD" is the bank channel).
 */
public interface ILoginListener extends IStBaseListener {
    void onSuccess(int role, String name, String token, String channel);
}
