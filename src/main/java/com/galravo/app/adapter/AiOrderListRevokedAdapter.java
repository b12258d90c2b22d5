package com.galravo.app.adapter;

import android.content.Context;

import com.galravo.sdk.business.entity.Order;

import java.util.List;

/**
 * 已撤单订单列表适配器: the rows show the order only.
 */
public class AiOrderListRevokedAdapter extends BaseAiOrderListAdapter {

    public AiOrderListRevokedAdapter(Context context, List<Order> orderList) {
        super(context, orderList);
    }

    @Override
    protected void bindOperations(ItemViewHolder holder, Order order) {
        // No operation on these rows.
    }
}
