/*
 * Rejected-order rows offer only the detail button, whose click the base adapter passes to
 * onDetailButtonClick with the row's position.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.View;

import com.galravo.sdk.business.entity.Order;

import java.util.List;

/**
 * 已驳回订单列表适配器: detail.
 */
public class AiOrderListRejectedAdapter extends BaseAiOrderListAdapter {

    public AiOrderListRejectedAdapter(Context context, List<Order> orderList) {
        super(context, orderList);
    }

    @Override
    protected void bindOperations(ItemViewHolder holder, Order order) {
        holder.btnDetail.setVisibility(View.VISIBLE);
    }
}
