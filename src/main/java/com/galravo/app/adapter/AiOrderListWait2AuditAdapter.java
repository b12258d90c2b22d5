package com.galravo.app.adapter;

import android.content.Context;

import com.galravo.sdk.business.entity.Order;

import java.util.List;

/**
 * 待审核订单列表适配器: the rows show the order only.
 */
public class AiOrderListWait2AuditAdapter extends BaseAiOrderListAdapter {

    public AiOrderListWait2AuditAdapter(Context context, List<Order> orderList) {
        super(context, orderList);
    }

    @Override
    protected void bindOperations(ItemViewHolder holder, Order order) {
        // No operation on these rows.
    }
}
