package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for zipping a directory: progress in percent, then success, failure or cancel.
 */
public interface IZippingFileListener extends IStBaseListener {
    void onProgress(int progress);

    void onSuccess();

    void onCancel();
}
