package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for ID OCR. It delivers a check code plus two image URLs.
 */
public interface IPopIdOcrListener extends IStBaseListener {
    void onSuccess(int checkCode, String idUrl, String correctIdUrl);

    void onLoginTimeout();
}
