/*
 * Fetches a remote signature confirmation for an order on a pool thread and delivers it to one
 * listener. getSignConfirm posts START, then fetchSignConfirm calls the service with its six
 * arguments unchanged and posts FAILURE for a null result or COMPLETION with the result.
 * handleResult passes a code-0 result whole to onSuccess and otherwise reports only its code and
 * message.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IGetSignReShowListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.RemoteGetSignConfirmResult;

public final class SignReShowHelper  extends BaseHelper {

    /**
     * Null until addListener is called; while it is null, handleResult drops every result.
     */
    private IGetSignReShowListener mGetSignReShowListener;

    private SignReShowHelper(Context context) {
        super(context);
    }

    public static SignReShowHelper config(Context context) {
        return new SignReShowHelper(context);
    }

    public SignReShowHelper addListener(IGetSignReShowListener listener) {
        super.registerListener(listener);
        mGetSignReShowListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult result) {
        if (mGetSignReShowListener != null) {
            // The cast assumes the result is a RemoteGetSignConfirmResult; any other type would
            // throw ClassCastException here.
            RemoteGetSignConfirmResult remoteGetSignConfirmResult = (RemoteGetSignConfirmResult) result;
            if (0 == remoteGetSignConfirmResult.getCode()) {
                mGetSignReShowListener.onSuccess(remoteGetSignConfirmResult);
            } else {
                mGetSignReShowListener.onFailure(remoteGetSignConfirmResult.getCode(), remoteGetSignConfirmResult.getMsg());
            }
        }
    }

    public void getSignConfirm(int role, int remoteSignatureObject, int remoteSignatureType,String orderRecordId,String idCard,String productCode){
        // When canRequest() is false the call does nothing: no START message, no request and no
        // callback.
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                fetchSignConfirm(role,remoteSignatureObject,remoteSignatureType,orderRecordId,idCard,productCode);
            });
        }
    }

    /**
     * Runs on the pool thread, so it hands the outcome to mHandler as a message instead of calling
     * the listener from this thread.
     */
    private void fetchSignConfirm(int role, int remoteSignatureObject, int remoteSignatureType,String orderRecordId,String idCard,String productCode) {
        RemoteGetSignConfirmResult signConfirmResult =new ServiceImpl(mContext).getSignConfirm(role,remoteSignatureObject,remoteSignatureType,orderRecordId,idCard,productCode );
        if (null == signConfirmResult) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, signConfirmResult).sendToTarget();
        }
    }

}
