/*
 * Drives the progress dialog while the downloaded audio zip is unpacked: start opens it, progress
 * updates the percentage, and success, failure or cancel close it. Success moves on to
 * prepareCompletedBeforeRecord. Failure offers a retry dialog that reruns unZipMp3File with the
 * zipPath and unzipDir held here.
 */
package com.galravo.app.activity;

import com.galravo.sdk.business.listener.IUnZippingFileListener;

class Mp3UnzipListener implements IUnZippingFileListener {
    final RemoteVideoRoomActivity activity;
    final String zipPath;
    final String unzipDir;

    Mp3UnzipListener(RemoteVideoRoomActivity activity, String zipPath, String unzipDir) {
        this.activity = activity;
        this.zipPath = zipPath;
        this.unzipDir = unzipDir;
    }

    @Override
    public void onSuccess() {
        activity.closeUploadOrDownloadDialog();
        activity.prepareCompletedBeforeRecord();
    }

    @Override
    public void onFailure(long code, String des) {
        activity.closeUploadOrDownloadDialog();
        activity.showRetryDialog("音频解压失败", new Mp3UnzipRetryListener(this));
    }

    @Override
    public void onProgress(int percent) {
        activity.updateUploadOrDownloadDialog(percent);
    }

    @Override
    public void onStart() {
        activity.showUploadOrDownloadDialog("音频包解压中...");
    }

    @Override
    public void onCancel() {
        activity.closeUploadOrDownloadDialog();
    }

}
