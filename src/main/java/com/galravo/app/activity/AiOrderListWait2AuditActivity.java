/*
 * Shows the list of orders waiting for audit on top of the shared order list screen. It sets the
 * title, builds an adapter over the inherited orders list with no item listener, and forces every
 * query to the wait-to-audit type.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;

import com.galravo.app.adapter.AiOrderListWait2AuditAdapter;
import com.galravo.sdk.business.entity.ListType;

/**
 * 待审核订单列表
 */
public class AiOrderListWait2AuditActivity extends AiOrderListActivity {
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, AiOrderListWait2AuditActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        super.initData();
        initTitleBar();
        setLeftClickListener(null);
        setTitleText("待审核列表");

        setupRecyclerView();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        orderAdapter = new AiOrderListWait2AuditAdapter(this, orders);
        // No item operation listener is set here, unlike the rejected and wait-to-record lists.
        orderAdapter.setItemOperationListener(null);
        recyclerView.setAdapter(orderAdapter);
    }

    @Override
    protected void queryOrderList(ListType type, int page, String searchContent) {
        // The caller's type is replaced with the wait-to-audit type, while page and search text
        // are kept.
        super.queryOrderList(ListType.TYPE_WAIT2AUDIT, page, searchContent);
    }
}
