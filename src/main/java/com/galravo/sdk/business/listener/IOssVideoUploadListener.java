package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.sdk.business.entity.UploadInfo;

/**
 * Callback for uploading order videos to OSS. The per-video callbacks hand back the UploadInfo
 * instance that was passed in; onFailure reports a failed credential request.
 */
public interface IOssVideoUploadListener extends IStBaseListener {
    void onUploadStart(UploadInfo uploadInfo);

    void onUploadProgress(UploadInfo uploadInfo);

    void onUploadSuccess(UploadInfo uploadInfo);

    void onUploadFailure(UploadInfo uploadInfo);

    void onCancelSuccess();

    void onLoginTimeout();
}
