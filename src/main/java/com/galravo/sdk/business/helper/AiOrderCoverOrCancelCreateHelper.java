/*
 * Resolves an AI order that already exists by sending its record id and a type to the server on a
 * pool thread, then reports back on the main thread through BaseHelper's handler. Callers chain
 * config, addListener and then coverOrCancelCreateAiOrder. The listener must be added before the
 * call, because canRequest only checks the network when a listener is set. A null service result
 * becomes message 4, which BaseHelper reports as failure 9004 or 9001; any other result reaches
 * handleResult, which chooses a callback by its code.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAiOrderCoverOrCancelCreateListener;
import com.galravo.sdk.business.result.AiOrderCoverOrCancelCreateResult;
import com.galravo.sdk.business.result.BaseResult;

/**
 * 覆盖或取消创建已存在的任务
 */
public final class AiOrderCoverOrCancelCreateHelper extends BaseHelper {

    /**
     * The same object registerListener stores in the base, kept with its own type so the success
     * and login-timeout callbacks can be reached.
     */
    private IAiOrderCoverOrCancelCreateListener mListener;

    private AiOrderCoverOrCancelCreateHelper(Context context) {
        super(context);
    }

    public static AiOrderCoverOrCancelCreateHelper config(Context context) {
        return new AiOrderCoverOrCancelCreateHelper(context);
    }

    public AiOrderCoverOrCancelCreateHelper addListener(IAiOrderCoverOrCancelCreateListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        // With no listener the result is dropped without any callback.
        if (mListener != null) {
            AiOrderCoverOrCancelCreateResult result = (AiOrderCoverOrCancelCreateResult) baseResult;
            if (0L == result.getCode()) {
                mListener.onSuccess();
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * type 1 overwrites the existing task with the new information, 2 cancels the creation.
     */
    public void coverOrCancelCreateAiOrder(long orderRecordId, int type) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // Each request builds a fresh ServiceImpl, and orderRecordId and type go to it
                // unchanged.
                AiOrderCoverOrCancelCreateResult result = new ServiceImpl(mContext).coverOrCancelCreateAiOrder(orderRecordId, type);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}
