/*
 * Shows the rejected-order list on top of the shared order list screen. Rows are backed by the
 * inherited orders list. Tapping a row's detail button writes that order to a text file named by
 * its record id, then opens the rejected-order detail screen with the same order. Every query is
 * forced to the rejected type.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;

import com.galravo.app.adapter.AiOrderListRejectedAdapter;
import com.galravo.app.adapter.BaseAiOrderListAdapter;
import com.galravo.sdk.business.entity.ListType;
import com.galravo.sdk.util.AiOrderFileManager;

/**
 * 已驳回订单列表
 */
public class AiOrderListRejectedActivity extends AiOrderListActivity {
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, AiOrderListRejectedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        super.initData();
        initTitleBar();
        setLeftClickListener(null);
        setTitleText("已驳回列表");
        setupRecyclerView();
    }


    @Override
    protected void bindListeners() {
        super.bindListeners();
        orderAdapter = new AiOrderListRejectedAdapter(this, orders);
        orderAdapter.setItemOperationListener(new BaseAiOrderListAdapter.ItemOperationListener() {
            @Override
            public void onDetailButtonClick(int position) {
                long orderRecordId = orders.get(position).getOrderRecordId();
                // The write happens before the detail screen starts. The file key is the record id
                // as a decimal string, so id 1024 gives "1024".
                AiOrderFileManager.getInstance().write2AiOrderTxtFile(mContext, String.valueOf(orderRecordId), orders.get(position));
                AiOrderRejectedDetailActivity.startActivity(AiOrderListRejectedActivity.this, orders.get(position));
            }
        });
        recyclerView.setAdapter(orderAdapter);
    }

    @Override
    protected void queryOrderList(ListType type, int page, String searchContent) {
        // Whatever type the caller passes is replaced with the rejected type, while page and
        // search text are kept.
        super.queryOrderList(ListType.TYPE_REJECTED, page, searchContent);
    }

}
