/*
 * Shows progress while the resource package is unpacked, and on success starts the
 * speech-recognition service through initAsrService. Unlike the audio unzip, it leaves the dialog
 * open on success. Failure closes the dialog and offers a retry that unpacks the same zipPath
 * again; cancel only closes it.
 */
package com.galravo.app.activity;

import com.galravo.sdk.business.listener.IUnZippingFileListener;

class ResourceUnzipListener implements IUnZippingFileListener {
    final RemoteVideoRoomActivity activity;
    final String zipPath;

    ResourceUnzipListener(RemoteVideoRoomActivity activity, String zipPath) {
        this.activity = activity;
        this.zipPath = zipPath;
    }

    @Override
    public void onSuccess() {
        activity.initAsrService();
    }

    @Override
    public void onFailure(long code, String des) {
        activity.closeUploadOrDownloadDialog();
        activity.showRetryDialog("资源包解压失败", new ResourceUnzipRetryListener(this));
    }

    @Override
    public void onProgress(int percent) {
        activity.updateUploadOrDownloadDialog(percent);
    }

    @Override
    public void onStart() {
        activity.showUploadOrDownloadDialog("资源包解压中...");
    }

    @Override
    public void onCancel() {
        activity.closeUploadOrDownloadDialog();
    }
}
