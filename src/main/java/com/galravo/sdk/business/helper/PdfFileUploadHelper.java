/*
 * Uploads a local PDF file to an order record and forwards upload progress and the outcome to an
 * IPdfFileUploadListener. uploadPdfFile checks the path, posts START and runs the service call on
 * a pool thread. The service's progress callback posts PROGRESS messages, and onProgress passes
 * each value on. Afterwards a null result posts FAILURE and any other result posts COMPLETION,
 * whose code handleResult turns into a callback.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPdfFileUploadListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PdfFileUploadResult;

import java.io.File;

/**
 * 上传pdf文件: adds a local PDF file to an order, reporting the upload's progress.
 */
public final class PdfFileUploadHelper extends BaseHelper {
    private IPdfFileUploadListener mListener;

    private PdfFileUploadHelper(Context context) {
        super(context);
    }

    public static PdfFileUploadHelper config(Context context) {
        return new PdfFileUploadHelper(context);
    }

    public PdfFileUploadHelper addListener(IPdfFileUploadListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    /**
     * Dropped when canRequest() or the path check refuses; otherwise onStart, progress, then the
     * outcome on the main thread.
     */
    public void uploadPdfFile(String filePath, long orderRecordId) {
        // Both checks must pass before START is posted; if either refuses, nothing is queued.
        if (canRequest() && checkParam(filePath)) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                PdfFileUploadResult result = new ServiceImpl(mContext).uploadPdfFile(new File(filePath), orderRecordId,
                        progress -> mHandler.obtainMessage(BaseHandler.PROGRESS, progress).sendToTarget());
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }

    @Override
    protected void onProgress(int progress) {
        if (mListener != null) {
            mListener.onProgress(progress);
        }
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            PdfFileUploadResult result = (PdfFileUploadResult) baseResult;
            // Code 0 calls onSuccess with no data, 2909 calls onLoginTimeout, and any other code
            // calls onFailure.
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
