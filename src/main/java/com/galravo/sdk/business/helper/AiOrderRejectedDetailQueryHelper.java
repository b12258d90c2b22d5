/*
 * Asks the server for the detail of a rejected AI order on a pool thread and delivers it on the
 * main thread. The request flow is the same as in the other helpers: canRequest, message 1, the
 * service call, then message 4 for a null result or message 6 with the result. handleResult is run
 * only for message 6. It casts the result and picks a callback by code: 0 gives the order status
 * and the list of rejection reasons, 2909 gives onLoginTimeout, and any other code gives
 * onFailure.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAiOrderRejectedDetailQueryListener;
import com.galravo.sdk.business.result.AiOrderRejectedDetailQueryResult;
import com.galravo.sdk.business.result.BaseResult;

/**
 * 驳回订单详情查询
 */
public final class AiOrderRejectedDetailQueryHelper extends BaseHelper {

    /**
     * The typed copy of the listener that registerListener also stores in the base, so base
     * failure reports reach the same object.
     */
    private IAiOrderRejectedDetailQueryListener mListener;

    private AiOrderRejectedDetailQueryHelper(Context context) {
        super(context);
    }

    public static AiOrderRejectedDetailQueryHelper config(Context context) {
        return new AiOrderRejectedDetailQueryHelper(context);
    }

    public AiOrderRejectedDetailQueryHelper addListener(IAiOrderRejectedDetailQueryListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            AiOrderRejectedDetailQueryResult result = (AiOrderRejectedDetailQueryResult) baseResult;
            if (0L == result.getCode()) {
                // The status and the reason list are passed on as the result holds them.
                mListener.onSuccess(result.getOrderStatus(), result.getRejectedReasonList());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * Does nothing while canRequest() is false. Otherwise posts message 1 and queries on a pool
     * thread.
     */
    public void queryAiOrderRejectedDetail(long orderRecordId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // The record id is passed unchanged; a null return means no usable response, not
                // an empty detail.
                AiOrderRejectedDetailQueryResult result = new ServiceImpl(mContext).queryAiOrderRejectedDetail(orderRecordId);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}
