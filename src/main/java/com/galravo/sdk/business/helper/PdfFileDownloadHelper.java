/*
 * Downloads a PDF to a local path on a pool thread and reports start, progress and outcome as
 * BaseHelper messages; onProgress and onSuccess override BaseHelper hooks and forward to
 * IPdfFileDownloadListener.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPdfFileDownloadListener;

import java.io.File;

/**
 *         描述:pdf文件下载辅助类
 */

public final class PdfFileDownloadHelper extends BaseHelper {

    private IPdfFileDownloadListener mPdfFileDownloadListener;

    private PdfFileDownloadHelper(Context context) {
        super(context);
    }

    public static PdfFileDownloadHelper config(Context context) {
        return new PdfFileDownloadHelper(context);
    }

    /**
     * The int progress is boxed into msg.obj.
     */
    private void sendProgressMessage(int progress) {
        mHandler.obtainMessage(BaseHandler.PROGRESS, progress).sendToTarget();
    }

    /**
     * Runs on a pool thread and blocks until downloadPdfFile returns; each progress value becomes
     * a PROGRESS message, and the boolean result alone chooses SUCCESS or FAILURE, with no error
     * detail passed on.
     */
    private void performDownload(String targetFilePath, String pdfFileUrl) {
        boolean isSuccess = new ServiceImpl(mContext).downloadPdfFile(new File(targetFilePath), pdfFileUrl, progress -> {
            sendProgressMessage(progress);
        });
        if (isSuccess) {
            mHandler.obtainMessage(BaseHandler.SUCCESS).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        }
    }

    /**
     * Registers with BaseHelper and keeps a typed reference for onProgress and onSuccess; returns
     * this for chaining.
     */
    public PdfFileDownloadHelper addListener(IPdfFileDownloadListener pdfFileDownloadListener) {
        super.registerListener(pdfFileDownloadListener);
        mPdfFileDownloadListener = pdfFileDownloadListener;
        return this;
    }

    /**
     * Does nothing when canRequest() or checkParam(targetFilePath) fails; pdfFileUrl is not checked
     * here. Message 1 is posted before the download is queued.
     */
    public void downloadPdfFile(String targetFilePath, String pdfFileUrl) {
        if (canRequest() && checkParam(targetFilePath)) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> performDownload(targetFilePath, pdfFileUrl));
        }

    }

    /**
     * Forwards only when a listener was added; otherwise the progress value is dropped.
     */
    @Override
    protected void onProgress(int progress) {
        if (null != mPdfFileDownloadListener) {
            mPdfFileDownloadListener.onProgress(progress);
        }
    }

    @Override
    protected void onSuccess() {
        if (null != mPdfFileDownloadListener) {
            mPdfFileDownloadListener.onSuccess();
        }
    }
}
