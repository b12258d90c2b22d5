/*
 * Tells the service that a recording for an rciId has ended and reports the reply to an
 * IStopRecordListener. stopRecord posts START and makes the call on a pool thread. It then posts
 * FAILURE for a null reply or COMPLETION with the result. handleResult maps the result's code to a
 * callback; unlike the start call, success carries no data.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IStopRecordListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.StopRecordResult;

/**
 * 结束录制: tells the server the remote recording is finished.
 */
public final class StopRecordHelper extends BaseHelper {
    private IStopRecordListener mListener;

    private StopRecordHelper(Context context) {
        super(context);
    }

    public static StopRecordHelper config(Context context) {
        return new StopRecordHelper(context);
    }

    public StopRecordHelper addListener(IStopRecordListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    /**
     * Dropped when canRequest() refuses; otherwise onStart, then the outcome on the main thread.
     */
    public void stopRecord(int rciId) {
        // When canRequest() is false, the method returns without posting START or queuing work.
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                StopRecordResult result = new ServiceImpl(mContext).stopRecord(rciId);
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
            StopRecordResult result = (StopRecordResult) baseResult;
            // Code 0 calls onSuccess, 2909 calls onLoginTimeout, and any other code calls
            // onFailure with the code and message from the result.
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
