/*
 * Submits a finished AI order to the server on a pool thread: two local files, an OSS address and
 * the recording's timing values. The outcome is delivered on the main thread. The call order is
 * config, addListener and then submitAiOrder. setTaskInterrupted, which comes from BaseHelper, can
 * stop the work only while it is still queued. Only the result code and message are used. Code 0
 * calls onSuccess with no data, code 2909 calls onLoginTimeout, and any other code calls
 * onFailure.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAiOrderSubmitListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.VideoZipFileUploadResult;

import java.io.File;

/**
 * 提交订单：视频信息文件、图片压缩包和视频的OSS地址
 */
public final class AiOrderSubmitHelper extends BaseHelper {

    /**
     * The same object registerListener stores in the base, kept with the type that has onSuccess
     * and onLoginTimeout.
     */
    private IAiOrderSubmitListener mListener;

    private AiOrderSubmitHelper(Context context) {
        super(context);
    }

    public static AiOrderSubmitHelper config(Context context) {
        return new AiOrderSubmitHelper(context);
    }

    public AiOrderSubmitHelper addListener(IAiOrderSubmitListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            // No cast is needed, because only the code and message from BaseResult are read.
            if (0L == baseResult.getCode()) {
                mListener.onSuccess();
            } else if (2909L == baseResult.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(baseResult.getCode(), baseResult.getMsg());
            }
        }
    }

    /**
     * A task interrupted before the request goes out sends nothing and reports nothing; a request
     * already sent is reported as usual, since the server has taken it.
     */
    public void submitAiOrder(File txtFile, File zipFile, String ossUrl, boolean isRemote, int rciId,
                              int aStartTime, int bStartTime, long videoDuration) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // The flag is read once, on the pool thread, after message 1 has already been
                // posted. If it is set, the listener has seen onStart and receives nothing more.
                if (isTaskInterrupted()) {
                    return;
                }
                // All eight arguments are passed unchanged; ServiceImpl does the upload.
                VideoZipFileUploadResult result = new ServiceImpl(mContext).submitAiOrder(txtFile, zipFile, ossUrl,
                        isRemote, rciId, aStartTime, bStartTime, videoDuration);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}
