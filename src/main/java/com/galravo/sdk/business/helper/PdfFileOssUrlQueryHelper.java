/*
 * Asks the service for the download address of one PDF file, keyed by oufId, and reports it to an
 * IPdfFileOssUrlQueryListener. After config and addListener, queryPdfFileOssUrl runs the call on a
 * pool thread. It posts FAILURE when the service returns null and COMPLETION with the result
 * otherwise. handleResult maps the result's code to one callback.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPdfFileOssUrlQueryListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PdfFileOssUrlQueryResult;

/**
 * 查询pdf文件下载地址: the current download address of a PDF file.
 */
public final class PdfFileOssUrlQueryHelper extends BaseHelper {
    private IPdfFileOssUrlQueryListener mListener;

    private PdfFileOssUrlQueryHelper(Context context) {
        super(context);
    }

    public static PdfFileOssUrlQueryHelper config(Context context) {
        return new PdfFileOssUrlQueryHelper(context);
    }

    public PdfFileOssUrlQueryHelper addListener(IPdfFileOssUrlQueryListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    /**
     * Dropped when canRequest() refuses; otherwise onStart, then the outcome on the main thread.
     */
    public void queryPdfFileOssUrl(int oufId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // This runs off the calling thread, so the outcome is handed back as a message to
                // mHandler rather than returned.
                PdfFileOssUrlQueryResult result = new ServiceImpl(mContext).queryPdfFileOssUrl(oufId);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            PdfFileOssUrlQueryResult result = (PdfFileOssUrlQueryResult) baseResult;
            if (0L == result.getCode()) {
                // With code 0 the listener gets getOssUrl() as is. Code 2909 calls onLoginTimeout,
                // and any other code calls onFailure with the code and message.
                mListener.onSuccess(result.getOssUrl());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }
}
