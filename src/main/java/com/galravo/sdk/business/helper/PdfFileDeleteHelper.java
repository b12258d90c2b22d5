/*
 * Deletes the PDF file identified by oufId through the service on a pool thread and reports to an
 * IPdfFileDeleteListener. The usual sequence is config, addListener, then deletePdfFile. The
 * worker posts FAILURE for a null service result and COMPLETION with the result otherwise.
 * handleResult maps the result's code to a callback.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPdfFileDeleteListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PdfFileDeleteResult;

/**
 * 删除pdf文件: removes a PDF file from its order.
 */
public final class PdfFileDeleteHelper extends BaseHelper {
    private IPdfFileDeleteListener mListener;

    private PdfFileDeleteHelper(Context context) {
        super(context);
    }

    public static PdfFileDeleteHelper config(Context context) {
        return new PdfFileDeleteHelper(context);
    }

    public PdfFileDeleteHelper addListener(IPdfFileDeleteListener listener) {
        super.registerListener(listener);
        // Kept beside the base registration so handleResult can call the typed callbacks.
        // Returning this allows config(ctx).addListener(l).deletePdfFile(id).
        mListener = listener;
        return this;
    }

    /**
     * Dropped when canRequest() refuses; otherwise onStart, then the outcome on the main thread.
     */
    public void deletePdfFile(int oufId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                PdfFileDeleteResult result = new ServiceImpl(mContext).deletePdfFile(oufId);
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
            // The cast holds only while every result reaching this helper is a
            // PdfFileDeleteResult. Code 0 calls onSuccess with no data, 2909 calls onLoginTimeout,
            // and anything else calls onFailure.
            PdfFileDeleteResult result = (PdfFileDeleteResult) baseResult;
            if (0L == result.getCode()) {
                mListener.onSuccess();
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }
}
