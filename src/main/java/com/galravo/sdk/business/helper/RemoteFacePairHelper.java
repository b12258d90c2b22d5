/*
 * Compresses a reference bitmap to Base64, sends it with a role and an order record id for a
 * remote face comparison, and turns the reply into success, failure or login-timeout callbacks.
 * facePair posts START and queues compressAndPairFace on the thread pool. That method posts
 * FILE_ERROR when compression yields nothing, FAILURE for a null reply, or COMPLETION with the
 * result, and handleResult decodes the completed result. Add the listener with addListener before
 * calling facePair.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IRemoteFacePairListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.RemoteFacePairResult;

/**
 * 人脸引证
 */
public final class RemoteFacePairHelper extends BaseHelper{

    /**
     * 人脸引证回调函数
     */
    private IRemoteFacePairListener mFacePairListener;

    private RemoteFacePairHelper(Context context) {
        super(context);
    }


    /**
     * 创建人脸引证实例
     * @param context 上下文
     * @return 人脸引证辅助类
     */
    public static RemoteFacePairHelper config(Context context){
        return new RemoteFacePairHelper(context);
    }


    /**
     * 注册人脸引证监听回调函数
     * @param listener 人脸引证监听回调函数
     * @return 人脸引证辅助类实例本身
     */
    public RemoteFacePairHelper addListener(IRemoteFacePairListener listener){
        super.registerListener(listener);
        this.mFacePairListener = listener;
        return this;
    }

    /**
     * 压缩并人脸引证
     * @param bitmap 基准图像
     * @param role 角色
     * @param orderRecordId 订单记录ID
     */
    private void compressAndPairFace(Bitmap bitmap, int role, long orderRecordId){

        // Compression runs inside the pooled task, so it stays off the calling thread. A null or
        // empty string stops here before any request is made.
        String base64Data = StImageUtil.compressImage2Base64(bitmap, false);
        if(TextUtils.isEmpty(base64Data)){
            mHandler.obtainMessage(BaseHandler.FILE_ERROR).sendToTarget();
            return;
        }

        // Role and order record id are sent as given, beside the encoded bitmap.
        RemoteFacePairResult result = new ServiceImpl(mContext).remoteFacePair(base64Data, role, orderRecordId);
        if(result == null){
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        }else{
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }

    @Override
    protected void handleResult(BaseResult result) {
        if(mFacePairListener != null){
            RemoteFacePairResult remoteFacePairResult = (RemoteFacePairResult) result;
            // Checks code first, then rtn, then resultCode. For example, code 2909 gives
            // onLoginTimeout, code 0 with rtn 5 gives onFailure(5, resultMsg), and code 0 with rtn
            // 0 and resultCode 2 gives onFailure(2, desc).
            if(0L == remoteFacePairResult.getCode()){
                if(0 == remoteFacePairResult.getRtn()){
                    // rtn为0时再根据resultCode判断比对结果，1表示成功
                    if(1 == remoteFacePairResult.getResultCode()){
                        mFacePairListener.onSuccess();
                    }else {
                        mFacePairListener.onFailure(remoteFacePairResult.getResultCode(), remoteFacePairResult.getDesc());
                    }
                }else{
                    // A non-zero rtn is passed up as the failure code, with resultMsg as the text.
                    mFacePairListener.onFailure(remoteFacePairResult.getRtn(), remoteFacePairResult.getResultMsg());
                }
            }else if(2909L == remoteFacePairResult.getCode()){
                mFacePairListener.onLoginTimeout();
            }else{
                // Any other non-zero code is reported with the top-level msg.
                mFacePairListener.onFailure(remoteFacePairResult.getCode(), remoteFacePairResult.getMsg());
            }
        }
    }

    /**
     * 人脸引证
     * @param bitmap 基准图像
     * @param role 角色
     * @param orderRecordId 订单记录ID
     */
    public void facePair(Bitmap bitmap, int role, long orderRecordId){
        // When canRequest() refuses, nothing runs and no callback is made.
        if(canRequest()){
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> compressAndPairFace(bitmap, role, orderRecordId));
        }
    }

}
