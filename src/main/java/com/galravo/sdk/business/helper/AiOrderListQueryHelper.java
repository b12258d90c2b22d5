/*
 * Fetches one page of AI-recorded orders from the server for a given type, page index and keyword,
 * sending along the record ids of orders stored locally for the current user. queryAiOrderList
 * posts START and hands the work to the thread pool. The worker posts FAILURE on a null result, or
 * COMPLETION carrying the result. handleResult reports code 0 as success with the total count and
 * order list, 2909 as a login timeout and any other code as a failure.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAiOrderListQueryListener;
import com.galravo.sdk.business.result.AiOrderListQueryResult;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.util.AiOrderFileManager;

import java.util.List;

/**
 * ai录制订单列表查询
 *
 */

public final class AiOrderListQueryHelper extends BaseHelper {

    public static AiOrderListQueryHelper config(Context context) {
        return new AiOrderListQueryHelper(context);
    }

    private IAiOrderListQueryListener mAiOrderListQueryListener;

    private AiOrderListQueryHelper(Context context) {
        super(context);
    }

    public AiOrderListQueryHelper addListener(IAiOrderListQueryListener listener) {
        super.registerListener(listener);
        this.mAiOrderListQueryListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {

        if(mAiOrderListQueryListener != null) {

            AiOrderListQueryResult result = (AiOrderListQueryResult) baseResult;

            if (0L == result.getCode()) {
                mAiOrderListQueryListener.onSuccess(result.getTotalCount(),result.getOrderList());
            } else if (2909 == result.getCode()) {
                mAiOrderListQueryListener.onLoginTimeout();
            } else {
                mAiOrderListQueryListener.onFailure(result.getCode(),result.getMsg());
            }

        }
    }

    /**
     * Does nothing while canRequest() is false; type, pageIndex and keyword reach the service
     * unchanged.
     */
    public void queryAiOrderList(int type, int pageIndex, String keyword) {

        if(canRequest()){
            //开始查询，通知上层
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();

            //查询订单
            StThreadPoolUtil.getInstance().execute(() -> queryOrderListSync(type,pageIndex,keyword));
        }
    }

    private void queryOrderListSync(final int type, final int pageIndex, final String keyword) {
        String username = StSharedPreferenceUtil.getInstance(mContext).getString("username", "");
        final List<Order> inFileList = AiOrderFileManager.getInstance().queryAiOrderList(username);
        // Only the record ids are sent. Unlike the count query, this path deletes nothing locally,
        // whatever the server replies.
        long[] orderRecordIdArray = new long[inFileList.size()];
        for (int i=0;i<inFileList.size();i++) {
            orderRecordIdArray[i] = inFileList.get(i).getOrderRecordId();
        }
        AiOrderListQueryResult result = new ServiceImpl(mContext).queryAiOrderList(type, pageIndex, keyword, orderRecordIdArray);
        if (result == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }

}
