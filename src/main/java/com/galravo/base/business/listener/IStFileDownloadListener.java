package com.galravo.base.business.listener;

/**
 * Download of one file: progress in percent, then success or failure.
 */
public interface IStFileDownloadListener extends IStBaseListener {
    void onProgress(int progress);

    void onSuccess();
}
