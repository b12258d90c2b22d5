/*
 * Tracks the download of the speech audio zip identified by zipId and mirrors its progress into
 * the upload/download dialog. A reported success only counts when both zipFile and unzipDir are
 * set; their absolute paths then go straight to unZipMp3File. Otherwise, as with a reported
 * failure, the dialog closes and a retry dialog downloads the same zipId again.
 */
package com.galravo.app.activity;

import com.galravo.sdk.business.listener.ITextToSpeechListener;

import java.io.File;

class TtsDownloadListener implements ITextToSpeechListener {
    final RemoteVideoRoomActivity activity;
    final File zipFile;
    final File unzipDir;
    final long zipId;

    TtsDownloadListener(RemoteVideoRoomActivity activity, File zipFile, File unzipDir, long zipId) {
        this.activity = activity;
        this.zipFile = zipFile;
        this.unzipDir = unzipDir;
        this.zipId = zipId;
    }

    @Override
    public void onSuccess() {
        if (zipFile != null && unzipDir != null) {
            activity.unZipMp3File(zipFile.getAbsolutePath(), unzipDir.getAbsolutePath());
        } else {
            activity.closeUploadOrDownloadDialog();
            activity.showRetryDialog("话术下载失败，请重试", new TtsCompletionRetryListener(this));
        }
    }

    @Override
    public void onFailure(long code, String des) {
        activity.closeUploadOrDownloadDialog();
        activity.showRetryDialog(des, new TtsFailureRetryListener(this));
    }

    @Override
    public void onProgress(int percent) {
        activity.updateUploadOrDownloadDialog(percent);
    }

    @Override
    public void onStart() {
        activity.showUploadOrDownloadDialog("话术下载中...");
    }
}
