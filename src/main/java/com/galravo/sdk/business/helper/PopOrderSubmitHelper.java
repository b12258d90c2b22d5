package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPopOrderSubmitListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PopOrderSubmitResult;

/**
 *         描述:提交订单处理辅助类
 */

public final class PopOrderSubmitHelper extends BaseHelper {

    private IPopOrderSubmitListener mPopOrderSubmitListener;

    private PopOrderSubmitHelper(Context context) {
        super(context);
    }

    public static PopOrderSubmitHelper config(Context context) {
        return new PopOrderSubmitHelper(context);
    }

    /**
     * Runs on a pool thread. A task interrupted before the request goes out sends nothing and
     * reports nothing. A null result posts 4; otherwise message 6 carries the result to
     * handleResult.
     */
    private void performSubmitPopOrder(String videoUrl, int duration, long popRecordId) {
        if (isTaskInterrupted()) {
            return;
        }
        PopOrderSubmitResult popOrderSubmitResult = new ServiceImpl(mContext).submitPopOrder(
                videoUrl,
                duration,
                popRecordId
        );
        if (null == popOrderSubmitResult) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, popOrderSubmitResult).sendToTarget();
        }
    }

    public PopOrderSubmitHelper addListener(IPopOrderSubmitListener orderSubmitListener) {
        super.registerListener(orderSubmitListener);
        this.mPopOrderSubmitListener = orderSubmitListener;
        return this;
    }

    /**
     * Code 0 calls onSuccess with no data, 2909 goes to onLoginTimeout, and anything else to
     * onFailure with the server message.
     */
    @Override
    protected void handleResult(BaseResult result) {
        if (null != mPopOrderSubmitListener) {
            PopOrderSubmitResult orderSubmitResult = (PopOrderSubmitResult) result;
            if (0L == orderSubmitResult.getCode()) {
                mPopOrderSubmitListener.onSuccess();
            } else if (2909L == orderSubmitResult.getCode()) {
                mPopOrderSubmitListener.onLoginTimeout();
            } else {
                mPopOrderSubmitListener.onFailure(orderSubmitResult.getCode(), orderSubmitResult.getMsg());
            }
        }
    }

    /**
     * Unlike the other helpers here, this runs no canRequest() and posts no message 1. popRecordId
     * comes first in this signature but last in performSubmitPopOrder.
     */
    public void submitPopOrder(long popRecordId, String videoUrl, int duration) {
        StThreadPoolUtil.getInstance().execute(() -> performSubmitPopOrder(
                videoUrl,
                duration,
                popRecordId));
    }
}
