/*
 * Downloads an apk from a URL into a local file path on a pool thread. Progress and the outcome
 * reach the listener on the main thread. It does not use handleResult. Progress is sent as message
 * 2 and calls onProgress. Success is message 3 and calls onSuccess here. Failure is message 4 and
 * is reported by BaseHelper as 9004 or 9001.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IApkFileDownloadListener;

import java.io.File;

/**
 * 新版本apk下载
 */
public final class ApkFileDownloadHelper extends BaseHelper {

    /**
     * Also stored in the base by registerListener; BaseHelper reports failures and file errors
     * through that base copy.
     */
    private IApkFileDownloadListener mApkFileDownloadListener;

    private ApkFileDownloadHelper(Context context) {
        super(context);
    }

    public static ApkFileDownloadHelper config(Context context) {
        return new ApkFileDownloadHelper(context);
    }

    public ApkFileDownloadHelper addListener(IApkFileDownloadListener listener) {
        super.registerListener(listener);
        mApkFileDownloadListener = listener;
        return this;
    }

    /**
     * Does nothing when canRequest() or checkParam(targetFilePath) fails. Message 1 is posted
     * before the download is queued.
     */
    public void download(String targetFilePath, String apkFileUrl) {
        // The check is short-circuited, so offline with a listener reports only 9001, even when
        // the path is empty. An empty path with the network up reports 9003 and starts nothing.
        if (canRequest() && checkParam(targetFilePath)) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> performDownload(targetFilePath, apkFileUrl));
        }
    }

    /**
     * Runs on a pool thread. Progress is posted as message 2 and the outcome as 3 or 4.
     */
    private void performDownload(String targetFilePath, String apkFileUrl) {
        // Each progress value is posted to the main looper as it arrives, so the listener is never
        // called on the download thread.
        boolean isSuccess = new ServiceImpl(mContext).downloadApkFile(new File(targetFilePath), apkFileUrl,
                progress -> mHandler.obtainMessage(BaseHandler.PROGRESS, progress).sendToTarget());
        if (isSuccess) {
            mHandler.obtainMessage(BaseHandler.SUCCESS).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        }
    }

    @Override
    protected void onProgress(int progress) {
        // BaseHelper's handler casts the message object to Integer before this method is called.
        if (null != mApkFileDownloadListener) {
            mApkFileDownloadListener.onProgress(progress);
        }
    }

    @Override
    protected void onSuccess() {
        if (null != mApkFileDownloadListener) {
            mApkFileDownloadListener.onSuccess();
        }
    }
}
