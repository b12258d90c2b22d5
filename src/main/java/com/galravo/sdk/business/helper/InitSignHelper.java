/*
 * Starts signing for an order record: the service call runs on a thread-pool thread and its
 * result, or FAILURE when it is null, is posted to the helper's handler. handleResult turns code 0
 * into onSuccess with no data and any other code into onFailure with the message.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IInitSignListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.InitSign;

public final class InitSignHelper extends BaseHelper{
    private IInitSignListener mListener;

    private InitSignHelper(Context context) {
        super(context);
    }

    public static InitSignHelper config(Context context){
        return new InitSignHelper(context);
    }

    private void requestInitSign(String orderRecordId) {
        // A new ServiceImpl is built from the helper's context for each request.
        InitSign initSign = new ServiceImpl(mContext).initSign(orderRecordId);
        if (initSign == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, initSign).sendToTarget();
        }
    }

    public InitSignHelper addListener(IInitSignListener listener) {
        super.registerListener(listener);
        // Kept alongside the base registration so handleResult can call the typed listener.
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            // The cast relies on requestInitSign being the poster of COMPLETION results for this
            // helper.
            InitSign initSign = (InitSign) baseResult;
            if (0L == initSign.getCode()) {
                mListener.onSuccess();
            } else {
                mListener.onFailure(initSign.getCode(), initSign.getMsg());
            }
        }
    }

    /**
     * Ignored when canRequest() is false. Message 1 is posted first.
     */
    public void initSign(String orderRecordId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> requestInitSign(orderRecordId));
        }
    }
}
