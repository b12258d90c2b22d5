/*
 * Asks the service to send an SMS to a phone number for an order record and reports the outcome to
 * an ISmsSendListener. sendSms posts START and runs the call on a pool thread. It posts FAILURE
 * when the service returns null and COMPLETION with the result otherwise. handleResult reads that
 * result's code.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.ISmsSendListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.SmsSendResult;

/**
 * 发送远程双录短信: the server texts the customer the link to the app.
 */
public final class SmsSendHelper extends BaseHelper {
    private ISmsSendListener mListener;

    private SmsSendHelper(Context context) {
        super(context);
    }

    public static SmsSendHelper config(Context context) {
        return new SmsSendHelper(context);
    }

    public SmsSendHelper addListener(ISmsSendListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    /**
     * Dropped when canRequest() refuses; otherwise onStart, then the outcome on the main thread.
     */
    public void sendSms(String phoneNum, long orderRecordId) {
        // Neither phoneNum nor orderRecordId is checked here; only canRequest() decides whether
        // the request goes out.
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // A new ServiceImpl is made for each send.
                SmsSendResult result = new ServiceImpl(mContext).sendSms(phoneNum, orderRecordId);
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
            SmsSendResult result = (SmsSendResult) baseResult;
            // Code 0 calls onSuccess with no data, 2909 calls onLoginTimeout, and any other code
            // calls onFailure with the code and message.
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
