package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for downloading a PDF file: progress in percent, then success or failure.
 */
public interface IPdfFileDownloadListener extends IStBaseListener {
    void onProgress(int progress);

    void onSuccess();
}
