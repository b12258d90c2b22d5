package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for downloading the AI resource zip. progress is in percent.
 */
public interface IResourceZipFileDownloadListener extends IStBaseListener {
    void onProgress(int progress);

    void onSuccess();
}
