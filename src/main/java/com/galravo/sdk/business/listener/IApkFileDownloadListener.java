package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for downloading the new APK. progress is in percent.
 */
public interface IApkFileDownloadListener extends IStBaseListener {
    void onProgress(int progress);

    void onSuccess();
}
