/*
 * Creates orders on the server from a list of PopOrderCreateInfo on a pool thread and reports the
 * result to IPopOrderCreateListener. createPopOrder posts START and queues performCreatePopOrder,
 * which posts FAILURE for a null service result and COMPLETION with the result otherwise;
 * handleResult then maps the code to a listener call.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.entity.pop.PopOrderCreateInfo;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPopOrderCreateListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PopOrderCreateResult;

import java.util.List;

/**
 *         描述:订单创建辅助类
 */

public final class PopOrderCreateHelper extends BaseHelper {

    private IPopOrderCreateListener mPopOrderCreateListener;

    private PopOrderCreateHelper(Context context) {
        super(context);
    }

    public static PopOrderCreateHelper config(Context context) {
        return new PopOrderCreateHelper(context);
    }

    /**
     * Blocks on the network call, so it runs only on the pool thread queued by createPopOrder.
     */
    private void performCreatePopOrder(List<PopOrderCreateInfo> popOrderCreateInfos) {
        PopOrderCreateResult popOrderCreateResult = new ServiceImpl(mContext).createPopOrder(popOrderCreateInfos);
        if (null == popOrderCreateResult) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, popOrderCreateResult).sendToTarget();
        }
    }

    /**
     * Registers with BaseHelper and keeps a typed reference for handleResult; returns this for
     * chaining.
     */
    public PopOrderCreateHelper addListener(IPopOrderCreateListener popOrderCreateListener) {
        super.registerListener(popOrderCreateListener);
        this.mPopOrderCreateListener = popOrderCreateListener;
        return this;
    }

    /**
     * Code 0 passes the new record id and creation time, 2909 means login timeout, and any other
     * code reaches onFailure with the server message; nothing is reported when no listener was
     * added.
     */
    @Override
    protected void handleResult(BaseResult result) {
        if (null != mPopOrderCreateListener) {
            PopOrderCreateResult orderCreateResult = (PopOrderCreateResult) result;
            if (0L == orderCreateResult.getCode()) {
                mPopOrderCreateListener.onSuccess(
                        orderCreateResult.getPopRecordId(),
                        orderCreateResult.getPopOrderCreateTime());
            } else if (2909L == orderCreateResult.getCode()) {
                mPopOrderCreateListener.onLoginTimeout();
            } else {
                mPopOrderCreateListener.onFailure(orderCreateResult.getCode(), orderCreateResult.getMsg());
            }
        }
    }

    /**
     * Skipped when canRequest() fails. The caller's list is passed by reference, so changes made
     * before the pool thread runs are seen.
     */
    public void createPopOrder(List<PopOrderCreateInfo> popOrderCreateInfos) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> performCreatePopOrder(popOrderCreateInfos));
        }

    }
}
