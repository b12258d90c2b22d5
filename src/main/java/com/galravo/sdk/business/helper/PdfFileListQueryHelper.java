/*
 * Fetches the PDF file list of an order record on a pool thread and hands it to an
 * IQueryFileListListener. A caller chains config, addListener and queryPdfFileList. The worker
 * turns a null result into FAILURE, and any other result rides on COMPLETION. handleResult turns
 * that result's code into a single callback.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IQueryFileListListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PdfFileListQueryResult;

/**
 * 查询pdf文件列表: the PDF files of an order.
 */
public final class PdfFileListQueryHelper extends BaseHelper {
    private IQueryFileListListener mListener;

    private PdfFileListQueryHelper(Context context) {
        super(context);
    }

    public static PdfFileListQueryHelper config(Context context) {
        return new PdfFileListQueryHelper(context);
    }

    public PdfFileListQueryHelper addListener(IQueryFileListListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    /**
     * Dropped when canRequest() refuses; otherwise onStart, then the outcome on the main thread.
     */
    public void queryPdfFileList(long orderRecordId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // A new ServiceImpl is built for every query, bound to the helper's context.
                PdfFileListQueryResult result = new ServiceImpl(mContext).queryPdfFileList(orderRecordId);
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
            PdfFileListQueryResult result = (PdfFileListQueryResult) baseResult;
            if (0L == result.getCode()) {
                // Success hands over getPdfFileInfoList() as returned, with no null or empty check
                // here. Code 2909 goes to onLoginTimeout and other codes go to onFailure.
                mListener.onSuccess(result.getPdfFileInfoList());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }
}
