/*
 * Sends signature data for an order to the service on a pool thread and reports the outcome
 * through ISaveSignDataListener. saveSignData posts START and queues requestSaveSignData, which
 * posts FAILURE for a null result or COMPLETION with the result. handleResult calls onSuccess for
 * code 0 and onFailure for any other code. Register the listener with addListener before saving.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.ISaveSignDataListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.SaveSignDataResult;

/**
 * 保存签名数据业务类
 */
public final class SaveSignDataHelper extends BaseHelper{

    private SaveSignDataHelper(Context context) {
        super(context);
    }

    private ISaveSignDataListener mSaveSignDataListener;

    /**
     * 保存签名数据业务操作类实例
     * @param context 上下文
     * @return 保存签名数据业务操作类实例
     */
    public static SaveSignDataHelper config(Context context){
        return new SaveSignDataHelper(context);
    }


    /**
     * 保存签名请求
     */
    private void requestSaveSignData(int role, int type, String orderRecordId, String envId, String signatureBase64, String signEncryptData, String idCard, String productCode){
        // All values are forwarded unchanged: role and type are ints, the others strings.
        SaveSignDataResult result = new ServiceImpl(mContext).saveSignData(role, type, orderRecordId, envId, signatureBase64, signEncryptData, idCard, productCode);
        // A null result means no reply object came back, so only FAILURE is posted, with no
        // payload.
        if(result == null){
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        }else{
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }

    /**
     * 注册保存签名数据监听回调函数
     * @param listener 保存签名数据回调函数
     */
    public SaveSignDataHelper addListener(ISaveSignDataListener listener){
        // Registers with the base class and also keeps a typed copy for handleResult.
        super.registerListener(listener);
        this.mSaveSignDataListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult result) {
        if(mSaveSignDataListener != null){
            // The cast holds because COMPLETION is only posted here with a SaveSignDataResult.
            SaveSignDataResult saveSignDataResult = (SaveSignDataResult) result;
            if(0L == saveSignDataResult.getCode()){
                // On success the listener receives the result's errorMsg field; msg is passed only
                // on failure.
                mSaveSignDataListener.onSuccess(saveSignDataResult.getErrorMsg());
            }else{
                mSaveSignDataListener.onFailure(saveSignDataResult.getCode(), saveSignDataResult.getMsg());
            }
        }
    }



    /**
     * 保存签名请求
     */
    public void saveSignData(int role, int type, String orderRecordId, String envId, String signatureBase64, String signEncryptData, String idCard, String productCode){
        // When canRequest() refuses, nothing runs and no callback is made.
        if(canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            // The lambda captures the eight arguments as they were at call time and forwards them
            // to the request on the pool thread.
            StThreadPoolUtil.getInstance().execute(() -> requestSaveSignData(role, type, orderRecordId, envId, signatureBase64, signEncryptData, idCard, productCode));
        }
    }

}
