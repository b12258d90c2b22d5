package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for uploading a PDF file to an order: progress in percent, then the outcome.
 */
public interface IPdfFileUploadListener extends IStBaseListener {
    void onProgress(int progress);

    void onSuccess();

    void onLoginTimeout();
}
