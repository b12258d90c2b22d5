/*
 * Pages through orders, merging the orders stored locally for the current user with a page from
 * the server. performQueryPopOrderList runs on a pool thread, sends the local record ids with the
 * page request, deletes local orders the server lists for deletion, and posts the merged result;
 * handleResult maps its code to IPopOrderListQueryListener.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IPopOrderListQueryListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.PopOrderListQueryResult;
import com.galravo.sdk.util.PopOrderFileManager;

import java.util.List;

/**
 *         描述:查询订单列表辅助类
 */

public final class PopOrderListQueryHelper extends BaseHelper {

    private IPopOrderListQueryListener mOrderListQueryListener;

    private PopOrderListQueryHelper(Context context) {
        super(context);
    }

    public static PopOrderListQueryHelper config(Context context) {
        return new PopOrderListQueryHelper(context);
    }

    private void performQueryPopOrderList(int pageIndex) {
        // The user name read from shared preferences selects which local orders are loaded and
        // deleted.
        String userName = StSharedPreferenceUtil.getInstance(mContext).getString(
                "username", "");

        List<PopOrder> localPopOrderList = PopOrderFileManager.getInstance().queryPopOrderList(userName);
        // Every local record id is sent to the server along with a page size of 10.
        long popRecordIdArr[] = new long[localPopOrderList.size()];
        for (int i = 0; i < localPopOrderList.size(); i++) {
            popRecordIdArr[i] = localPopOrderList.get(i).getRecordId();
        }
        PopOrderListQueryResult queryResult = new ServiceImpl(mContext).queryPopOrderList(
                10,
                pageIndex,
                popRecordIdArr);
        if (null == queryResult) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else {
            // Only the first page is merged. Example: local ids 5 and 6, a delete list [6] and a
            // server page [C, D]: the directory for 6 is removed, the local list is re-read, and
            // the result becomes the re-read local orders followed by C and D. Later pages return
            // the server list unchanged.
            if (1 == pageIndex) {
                if (!queryResult.getNeedDelList().isEmpty()) {
                    for (Long needDelRecordId : queryResult.getNeedDelList()) {
                        PopOrderFileManager.getInstance().deletePopOrderDir(userName, String.valueOf(needDelRecordId));
                    }
                    // Re-read from disk only when something was deleted.
                    localPopOrderList = PopOrderFileManager.getInstance().queryPopOrderList(userName);
                }
                if (!queryResult.getPopOrderList().isEmpty()) {
                    localPopOrderList.addAll(queryResult.getPopOrderList());
                }
                queryResult.setPopOrderList(localPopOrderList);
            }

            mHandler.obtainMessage(BaseHandler.COMPLETION, queryResult).sendToTarget();
        }
    }

    public PopOrderListQueryHelper addListener(IPopOrderListQueryListener orderListQueryListener) {
        super.registerListener(orderListQueryListener);
        this.mOrderListQueryListener = orderListQueryListener;
        return this;
    }

    /**
     * Code 0 passes the merged list and the server total count, 2909 means login timeout, and
     * other codes go to onFailure with the server message.
     */
    @Override
    protected void handleResult(BaseResult result) {
        if (null != mOrderListQueryListener) {
            PopOrderListQueryResult popOrderListQueryResult = (PopOrderListQueryResult) result;
            if (0L == popOrderListQueryResult.getCode()) {
                mOrderListQueryListener.onSuccess(
                        popOrderListQueryResult.getPopOrderList(),
                        popOrderListQueryResult.getTotalCount());
            } else if (2909L == popOrderListQueryResult.getCode()) {
                mOrderListQueryListener.onLoginTimeout();
            } else {
                mOrderListQueryListener.onFailure(popOrderListQueryResult.getCode(), popOrderListQueryResult.getMsg());
            }
        }
    }

    /**
     * Skipped when canRequest() fails. Message 1 is posted before the query is queued.
     */
    public void queryPopOrderList(int pageIndex) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> performQueryPopOrderList(pageIndex));
        }

    }
}
