/*
 * Fetches the detail of an AI order that is waiting to be recorded, on a pool thread, and hands it
 * to the listener on the main thread. The same pattern as the other helpers applies: config, then
 * addListener, then the query. canRequest can stop the request before message 1 is posted, and it
 * reports 9001 when offline and a listener is set. A null service result is reported through
 * BaseHelper as a network failure. A real result is passed to handleResult, which chooses a
 * callback from the code.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAiOrderWait2RecordDetailQueryListener;
import com.galravo.sdk.business.result.AiOrderWait2RecordDetailQueryResult;
import com.galravo.sdk.business.result.BaseResult;

/**
 * 待录制订单详情查询
 */
public final class AiOrderWait2RecordDetailQueryHelper extends BaseHelper {

    /**
     * A typed copy of the listener that is registered in the base, so all reports reach one
     * object.
     */
    private IAiOrderWait2RecordDetailQueryListener mListener;

    private AiOrderWait2RecordDetailQueryHelper(Context context) {
        super(context);
    }

    public static AiOrderWait2RecordDetailQueryHelper config(Context context) {
        return new AiOrderWait2RecordDetailQueryHelper(context);
    }

    public AiOrderWait2RecordDetailQueryHelper addListener(IAiOrderWait2RecordDetailQueryListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            AiOrderWait2RecordDetailQueryResult result = (AiOrderWait2RecordDetailQueryResult) baseResult;
            if (0L == result.getCode()) {
                // On code 0 the result's data object is passed on unchanged.
                mListener.onSuccess(result.getData());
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
    public void queryAiOrderWait2RecordDetail(long orderRecordId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                // A new ServiceImpl is created for each query, and the record id goes to it
                // unchanged.
                AiOrderWait2RecordDetailQueryResult result = new ServiceImpl(mContext).queryAiOrderWait2RecordDetail(orderRecordId);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}
