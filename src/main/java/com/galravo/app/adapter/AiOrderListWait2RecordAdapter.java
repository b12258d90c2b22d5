/*
 * Rows waiting to be recorded show the detail and record buttons, reported to the listener as
 * onDetailButtonClick and onRecordButtonClick with the row's position.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.View;

import com.galravo.sdk.business.entity.Order;

import java.util.List;

/**
 * 待录制订单列表适配器: detail and record.
 */
public class AiOrderListWait2RecordAdapter extends BaseAiOrderListAdapter {

    public AiOrderListWait2RecordAdapter(Context context, List<Order> orderList) {
        super(context, orderList);
    }

    @Override
    protected void bindOperations(ItemViewHolder holder, Order order) {
        holder.btnDetail.setVisibility(View.VISIBLE);
        holder.btnRecord.setVisibility(View.VISIBLE);
    }
}
