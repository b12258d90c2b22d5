/*
 * Fetches per-status order counts from the server and reconciles them with the AI-recorded orders
 * saved locally for the current user. The worker sends the local record ids with the count query.
 * It then deletes the local directory of each id the server lists for deletion and resets that
 * order's upload status. Finally it overwrites the wait-to-upload count with the number of orders
 * still stored locally. handleResult splits code 0, code 2909 and all other codes into success,
 * login-timeout and failure callbacks.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAiOrderListCountQueryListener;
import com.galravo.sdk.business.result.AiOrderListCountQueryResult;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.util.AiOrderFileManager;

import java.util.List;

/**
 * ai录制订单数量查询
 *
 */

public final class AiOrderListCountQueryHelper extends BaseHelper {

    public static AiOrderListCountQueryHelper config(Context context) {
        return new AiOrderListCountQueryHelper(context);
    }

    private IAiOrderListCountQueryListener mAiOrderListCountQueryListener;

    private AiOrderListCountQueryHelper(Context context) {
        super(context);
    }

    public AiOrderListCountQueryHelper addListener(IAiOrderListCountQueryListener listener) {
        super.registerListener(listener);
        this.mAiOrderListCountQueryListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {

        if(mAiOrderListCountQueryListener != null) {

            AiOrderListCountQueryResult result = (AiOrderListCountQueryResult) baseResult;

            if (0L == result.getCode()) {
                // The six counts go out in this fixed order: wait to record, wait to upload, wait
                // to audit, rejected, completed, cancelled.
                mAiOrderListCountQueryListener.onSuccess(result.getWait2RecordCount(),result.getWait2UploadCount(),result.getWait2AuditCount(),result.getRejectedCount(),result.getCompletedCount(),result.getCancelledCount());
            } else if (2909 == result.getCode()) {
                mAiOrderListCountQueryListener.onLoginTimeout();
            } else {
                mAiOrderListCountQueryListener.onFailure(result.getCode(),result.getMsg());
            }
        }
    }

    public void queryAiOrderListCount() {

        if(canRequest()){
            //开始查询，通知上层
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();

            //查询订单数量
            StThreadPoolUtil.getInstance().execute(this::queryCountSync);
        }
    }

    private void queryCountSync() {
        String username = StSharedPreferenceUtil.getInstance(mContext).getString("username", "");
        List<Order> wait2UploadOrderList = AiOrderFileManager.getInstance().queryAiOrderList(username);
        // Record ids are copied into a primitive array in list order; with no local orders an
        // empty array is sent.
        long[] orderRecordIdArray = new long[wait2UploadOrderList.size()];
        for (int i=0;i<wait2UploadOrderList.size();i++) {
            orderRecordIdArray[i] = wait2UploadOrderList.get(i).getOrderRecordId();
        }
        AiOrderListCountQueryResult result = new ServiceImpl(mContext).queryAiOrderListCount(orderRecordIdArray);
        if (result == null) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            List<Long> needDelList = result.getNeedDelList();
            // A null list from the result would throw here, so the result is expected to carry a
            // list, possibly empty.
            if (!needDelList.isEmpty()) {
                for (Long orderRecordId : needDelList) {
                    //删除本地文件
                    AiOrderFileManager.getInstance().deleteAiOrderDir(username, String.valueOf(orderRecordId));
                    //同步更新订单视频上传状态
                    for (Order order : wait2UploadOrderList) {
                        // Every local order with the deleted record id has its video upload status
                        // reset, not just the first match.
                        if (order.getOrderRecordId() == orderRecordId) {
                            OssVideoUploadHelper.config(mContext).resetOrderVideoUploadStatus(order);
                        }
                    }
                }
                // Re-reads the local list after the deletions so the count leaves out the removed
                // directories; without this, deleted orders would still be counted.
                wait2UploadOrderList = AiOrderFileManager.getInstance().queryAiOrderList(username);
            }
            // The server's wait-to-upload count is replaced by the local one. For example, 5 local
            // orders with 2 flagged for deletion give 3.
            result.setWait2UploadCount(wait2UploadOrderList.size());
            mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
        }
    }

}
