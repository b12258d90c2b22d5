/*
 * Shows the revoked-order list on top of the shared order list screen. It sets the title, builds
 * an adapter over the inherited orders list with no item listener, and forces every query to the
 * revoked type.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;

import com.galravo.app.adapter.AiOrderListRevokedAdapter;
import com.galravo.sdk.business.entity.ListType;

/**
 * 已撤单列表
 */
public class AiOrderListRevokedActivity extends AiOrderListActivity {
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, AiOrderListRevokedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        super.initData();
        initTitleBar();
        setLeftClickListener(null);
        setTitleText("已撤单列表");
        setupRecyclerView();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        orderAdapter = new AiOrderListRevokedAdapter(this, orders);
        // No item operation listener is set here, so this screen adds no handling for row buttons.
        orderAdapter.setItemOperationListener(null);
        recyclerView.setAdapter(orderAdapter);
    }

    @Override
    protected void queryOrderList(ListType type, int page, String searchContent) {
        // The caller's type argument is ignored, and only page and search text pass through to the
        // shared query.
        super.queryOrderList(ListType.TYPE_REVOKED, page, searchContent);
    }
}
