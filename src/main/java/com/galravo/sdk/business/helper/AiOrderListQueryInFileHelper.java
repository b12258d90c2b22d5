/*
 * Loads the current user's AI-recorded orders from local files, sorted by descending createTime,
 * and removes copies that share an order id. It does not extend BaseHelper. Its own nested handler
 * carries START from the caller and COMPLETION from a pool thread to the listener. The handler
 * holds the context only weakly and drops messages once the context is gone, so the callbacks stop
 * then. The list is read again after any duplicate is removed, so the listener gets what is still
 * stored.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.listener.IAiOrderListQueryInFileListener;
import com.galravo.sdk.util.AiOrderFileManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ai录制订单列表查询(已经保存在本地文件)
 *
 */

public final class AiOrderListQueryInFileHelper {

    //查询基本信息句柄
    public static class BaseHandler extends Handler {

        public static final int START = 1;
        public static final int COMPLETION = 2;

        /**
         * Weak so a pending message does not keep the context alive; the helper itself is held
         * strongly.
         */
        private final WeakReference<Context> reference;
        private final AiOrderListQueryInFileHelper mAiOrderListQueryInFileHelper;

        public BaseHandler(Context context, AiOrderListQueryInFileHelper helper) {
            this.reference = new WeakReference<>(context);
            this.mAiOrderListQueryInFileHelper = helper;
        }

        @Override
        public void handleMessage(Message msg) {

            if (this.reference.get() == null)
                return;

            switch (msg.what) {
                case START:
                    mAiOrderListQueryInFileHelper.notifyStart();
                    break;
                case COMPLETION:
                    // COMPLETION is posted only by removeDuplicateOrders, and it always carries
                    // the order list, which is what makes this cast hold.
                    mAiOrderListQueryInFileHelper.notifySuccess((List<Order>) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    private final Context mContext;
    private final BaseHandler mHandler;

    public static AiOrderListQueryInFileHelper config(Context context) {
        return new AiOrderListQueryInFileHelper(context);
    }

    private IAiOrderListQueryInFileListener mAiOrderListQueryInFileListener;

    private AiOrderListQueryInFileHelper(Context context) {
        this.mContext = context;
        this.mHandler = new BaseHandler(context, this);
    }

    public AiOrderListQueryInFileHelper addListener(IAiOrderListQueryInFileListener listener) {
        this.mAiOrderListQueryInFileListener = listener;
        return this;
    }

    protected void notifySuccess(List<Order> data) {
        //更新界面
        if (mAiOrderListQueryInFileListener != null) {
            mAiOrderListQueryInFileListener.onSuccess(data);
        }
    }

    protected void notifyStart() {
        //开始拉取，通知上层
        if (mAiOrderListQueryInFileListener != null) {
            mAiOrderListQueryInFileListener.onStart();
        }
    }

    /**
     * Unlike the server-backed helpers there is no canRequest() gate, so every call posts START
     * and starts a new scan.
     */
    public void queryAiOrderListInFile() {

        //开始查询，通知上层
        mHandler.obtainMessage(BaseHandler.START).sendToTarget();

        //文件中获取订单数据
        StThreadPoolUtil.getInstance().execute(this::removeDuplicateOrders);
    }

    /*
    根据订单号去除重复
    */
    private void removeDuplicateOrders() {

        String username = StSharedPreferenceUtil.getInstance(mContext).getString("username", "");

        // Sorting before the scan means the first copy of each order id, the one with the greatest
        // createTime, is kept and later copies count as duplicates. For example, with two orders
        // of id A, the one sorted second has its directory deleted and its upload status reset.
        List<Order> orderList = queryAiOrderListAndSort(username);

        // Order ids kept so far; contains is a linear search, so the scan grows with the square of
        // the number of orders.
        List<String> orderIdList = new ArrayList<>();

        List<Long> duplicateRecordIdList = new ArrayList<>();

        for (Order order : orderList) {
            if (orderIdList.contains(order.getOrderId())) {//发现重复的
                //更新该订单的录制文件本地删除
                AiOrderFileManager.getInstance().deleteAiOrderDir(username, String.valueOf(order.getOrderRecordId()));
                //更新该订单的视频上传标记
                OssVideoUploadHelper.config(mContext).resetOrderVideoUploadStatus(order);
                duplicateRecordIdList.add(order.getOrderRecordId());
            } else {
                orderIdList.add(order.getOrderId());//保存未重复的
            }
        }
        // The list is re-read and re-sorted only when something was deleted, and the fresh list is
        // not scanned for duplicates again.
        if (!duplicateRecordIdList.isEmpty()) {
            orderList = queryAiOrderListAndSort(username);
        }
        mHandler.obtainMessage(BaseHandler.COMPLETION,orderList).sendToTarget();
    }

    /*
    查询待上传订单列表并排序
    */
    private List<Order> queryAiOrderListAndSort(String username) {
        final List<Order> wait2SortOrderList = AiOrderFileManager.getInstance().queryAiOrderList(username);
        // A null or empty list is returned as it is, without sorting.
        if (wait2SortOrderList != null && !wait2SortOrderList.isEmpty()) {
            // o2 is compared against o1, which sorts in descending createTime order.
            Collections.sort(wait2SortOrderList, (o1, o2) -> o2.getCreateTime().compareTo(o1.getCreateTime()));
        }
        return wait2SortOrderList;
    }

}
