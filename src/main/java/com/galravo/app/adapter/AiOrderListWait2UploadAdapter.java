/*
 * Rows waiting for upload show the selection checkbox, which fills the base adapter's selection
 * list, and the playback and record buttons, reported as onPlaybackButtonClick and
 * onRecordButtonClick.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.View;

import com.galravo.sdk.business.entity.Order;

import java.util.List;

/**
 * 待上传订单列表适配器: selection for the upload, playback and re-record.
 */
public class AiOrderListWait2UploadAdapter extends BaseAiOrderListAdapter {

    public AiOrderListWait2UploadAdapter(Context context, List<Order> orderList) {
        super(context, orderList);
    }

    @Override
    protected void bindOperations(ItemViewHolder holder, Order order) {
        holder.cbSelect.setVisibility(View.VISIBLE);
        holder.btnPlayback.setVisibility(View.VISIBLE);
        holder.btnRecord.setVisibility(View.VISIBLE);
    }
}
