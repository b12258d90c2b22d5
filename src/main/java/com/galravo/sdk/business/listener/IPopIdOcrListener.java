package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for ID OCR. It delivers the card's record id, the name and the citizen id read.
 */
public interface IPopIdOcrListener extends IStBaseListener {
    void onSuccess(int recordId, String name, String citizenId);

    void onLoginTimeout();
}
