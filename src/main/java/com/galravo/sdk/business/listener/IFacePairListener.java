package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for comparing a card photo with a face photo on the server.
 */
public interface IFacePairListener extends IStBaseListener {
    void onSuccess(boolean pass, String similarity);

    void onLoginTimeout();
}
