/*
 * Shows orders still waiting to be recorded on top of the shared order list screen. A row's detail
 * button opens the detail screen with only the record id. Its record button first writes the whole
 * order to a text file named by that id, then opens the prepare-record screen with the order.
 * Every query is forced to the wait-to-record type. Both the title bar's left button and system
 * back start MainActivity and finish this screen.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galravo.app.adapter.AiOrderListWait2RecordAdapter;
import com.galravo.app.adapter.BaseAiOrderListAdapter;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.sdk.business.entity.ListType;
import com.galravo.sdk.util.AiOrderFileManager;

/**
 * 待录制订单列表
 */
public class AiOrderListWait2RecordActivity extends AiOrderListActivity {
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, AiOrderListWait2RecordActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        super.initData();
        initTitleBar();
        // The left button routes through onBackPressed, so it shares the override at the bottom of
        // the class rather than plain back navigation.
        setLeftClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                onBackPressed();
            }
        });
        setTitleText("待录制列表");
        setupRecyclerView();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        orderAdapter = new AiOrderListWait2RecordAdapter(this, orders);
        orderAdapter.setItemOperationListener(new BaseAiOrderListAdapter.ItemOperationListener() {
            @Override
            public void onDetailButtonClick(int position) {
                long orderRecordId = orders.get(position).getOrderRecordId();
                // Only the record id is handed over here, whereas the record path passes the full
                // order object.
                AiOrderWait2RecordDetailActivity.startActivity(AiOrderListWait2RecordActivity.this, orderRecordId);
            }

            @Override
            public void onRecordButtonClick(int position) {
                long orderRecordId = orders.get(position).getOrderRecordId();
                // The order is written to file before the prepare screen starts. The file key is
                // the id as a decimal string, so id 77 gives "77".
                AiOrderFileManager.getInstance().write2AiOrderTxtFile(mContext, String.valueOf(orderRecordId), orders.get(position));
                AiOrderPrepareRecordActivity.startActivity(AiOrderListWait2RecordActivity.this, orders.get(position), false);
            }
        });
        recyclerView.setAdapter(orderAdapter);
    }

    @Override
    protected void queryOrderList(ListType type, int page, String searchContent) {
        // The caller's type is replaced with the wait-to-record type, while page and search text
        // are kept.
        super.queryOrderList(ListType.TYPE_WAIT2RECORD, page, searchContent);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to whatever screen lies below. It starts MainActivity and finishes
        // this one.
        MainActivity.startActivity(this);
        finish();
    }
}
