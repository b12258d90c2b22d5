/*
 * Shows the completed-order list on top of the shared order list screen. It sets the title, builds
 * an adapter over the inherited orders list with no item listener, and pins every query to the
 * completed type.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;

import com.galravo.app.adapter.AiOrderListCompletedAdapter;
import com.galravo.sdk.business.entity.ListType;

/**
 * 已完成订单列表
 */
public class AiOrderListCompletedActivity extends AiOrderListActivity {
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, AiOrderListCompletedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        super.initData();
        initTitleBar();
        setLeftClickListener(null);
        setTitleText("已完成列表");

        setupRecyclerView();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        orderAdapter = new AiOrderListCompletedAdapter(this, orders);
        // No item operation listener is set here, unlike the rejected and wait-to-record lists,
        // which open other screens from row buttons.
        orderAdapter.setItemOperationListener(null);
        recyclerView.setAdapter(orderAdapter);
    }

    @Override
    protected void queryOrderList(ListType type, int page, String searchContent) {
        // The type passed by the caller is ignored and replaced with the completed type, while
        // page and search text pass through unchanged.
        super.queryOrderList(ListType.TYPE_COMPLETED, page, searchContent);
    }

}
