/*
 * Tells the service that a recording for an rciId begins and reports the reply to an
 * IStartRecordListener. startRecord posts START and runs the call on a pool thread. A null reply
 * posts FAILURE, and any other reply posts COMPLETION carrying the result. handleResult then picks
 * one callback from the result's code.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IStartRecordListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.StartRecordResult;

/**
 * 开始录制: tells the server the remote recording begins.
 */
public final class StartRecordHelper extends BaseHelper {
    private IStartRecordListener mListener;

    private StartRecordHelper(Context context) {
        super(context);
    }

    public static StartRecordHelper config(Context context) {
        return new StartRecordHelper(context);
    }

    /**
     * Call this before startRecord, because handleResult drops results while mListener is null.
     */
    public StartRecordHelper addListener(IStartRecordListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    /**
     * Dropped when canRequest() refuses; otherwise onStart, then the outcome on the main thread.
     */
    public void startRecord(int rciId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // rciId is passed to the service unchanged, on a freshly built ServiceImpl.
                StartRecordResult result = new ServiceImpl(mContext).startRecord(rciId);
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
            StartRecordResult result = (StartRecordResult) baseResult;
            if (0L == result.getCode()) {
                // Success passes the boolean isOpen() from the result. Code 2909 goes to
                // onLoginTimeout, and every other code goes to onFailure with its message.
                mListener.onSuccess(result.isOpen());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }
}
