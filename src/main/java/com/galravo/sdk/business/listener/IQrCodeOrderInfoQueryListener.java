package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for the order information behind a scanned QR code. onSuccess carries the information
 * JSON as text, empty when the server sent none.
 */
public interface IQrCodeOrderInfoQueryListener extends IStBaseListener {
    void onSuccess(String result);

    void onLoginTimeout();
}
