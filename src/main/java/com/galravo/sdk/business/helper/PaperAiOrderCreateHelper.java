/*
 * Sends a JSON order body to the service on a pool thread and reports the outcome to an
 * IPaperAiOrderCreateListener. Callers build the helper with config, attach the listener with
 * addListener, then call createPaperAiOrder. The worker posts START, then FAILURE when the service
 * returns null or COMPLETION carrying the result. handleResult turns a result's code into one
 * listener callback.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPaperAiOrderCreateListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PaperAiOrderCreateResult;

/**
 * 创建AI订单(手工录入纸质保单)
 */
public final class PaperAiOrderCreateHelper extends BaseHelper {

    /**
     * Typed copy of the listener that is also given to registerListener; while it is null,
     * handleResult reports nothing.
     */
    private IPaperAiOrderCreateListener mListener;

    private PaperAiOrderCreateHelper(Context context) {
        super(context);
    }

    public static PaperAiOrderCreateHelper config(Context context) {
        return new PaperAiOrderCreateHelper(context);
    }

    public PaperAiOrderCreateHelper addListener(IPaperAiOrderCreateListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            PaperAiOrderCreateResult result = (PaperAiOrderCreateResult) baseResult;
            // Code 0 passes isExisted() and the order to onSuccess, 2909 goes to onLoginTimeout,
            // and any other code, such as 1, goes to onFailure with its message.
            if (0L == result.getCode()) {
                mListener.onSuccess(result.isExisted(), result.getOrder());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    public void createPaperAiOrder(String json) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                PaperAiOrderCreateResult result = new ServiceImpl(mContext).createPaperAiOrder(json);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}
