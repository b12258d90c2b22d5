package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for extracting a zip: onStart, onProgress in percent, then one of onSuccess,
 * onFailure and onCancel.
 */
public interface IUnZippingFileListener extends IStBaseListener {
    void onSuccess();

    default void onProgress(int progress) {
    }

    default void onCancel() {
    }
}
