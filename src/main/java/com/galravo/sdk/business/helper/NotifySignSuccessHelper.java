/*
 * Tells the service that signing succeeded for an order record and environment id, using a
 * thread-pool thread, then posts the result, or FAILURE on null, to the helper's handler. On code
 * 0 handleResult passes the result's error-message field to onSuccess, so a success can still
 * carry text; other codes go to onFailure with getMsg.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.INotifySignSuccessListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.NotifySignSuccessResult;

public final class NotifySignSuccessHelper extends BaseHelper {

    private INotifySignSuccessListener mNotifySignSuccessListener;

    private NotifySignSuccessHelper(Context context) {
        super(context);
    }

    public static NotifySignSuccessHelper config(Context context){
        return new NotifySignSuccessHelper(context);
    }

    private void requestNotifySignSuccess(String orderRecordId, String envId) {
        // Runs on the pool thread, and a null result is posted as FAILURE with no object.
        NotifySignSuccessResult notifySignSuccessResult = new ServiceImpl(mContext).notifySignSuccess(orderRecordId, envId);
        if (notifySignSuccessResult == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, notifySignSuccessResult).sendToTarget();
        }
    }

    public NotifySignSuccessHelper addListener(INotifySignSuccessListener listener) {
        super.registerListener(listener);
        // Kept alongside the base registration because handleResult calls the typed listener.
        mNotifySignSuccessListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mNotifySignSuccessListener != null) {
            NotifySignSuccessResult notifySignSuccessResult = (NotifySignSuccessResult) baseResult;
            if (0L == notifySignSuccessResult.getCode()) {
                // Success delivers getErrorMsg, while the failure branch below delivers getMsg;
                // the two come from different fields of the result.
                mNotifySignSuccessListener.onSuccess(notifySignSuccessResult.getErrorMsg());
            } else {
                mNotifySignSuccessListener.onFailure(notifySignSuccessResult.getCode(), notifySignSuccessResult.getMsg());
            }
        }
    }

    /**
     * Does nothing when canRequest() is false. Message 1 is posted before the request is queued.
     */
    public void notifySignSuccess(String orderRecordId, String envId) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            // Queued asynchronously, and the method returns at once.
            StThreadPoolUtil.getInstance().execute(() -> requestNotifySignSuccess(orderRecordId, envId));
        }
    }
}
