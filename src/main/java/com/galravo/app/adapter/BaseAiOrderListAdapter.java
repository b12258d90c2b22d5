/*
 * Lays out an order list for RecyclerView, with each subclass deciding which operation controls a
 * row shows. Items are followed by one footer that reflects a load-more status set from outside,
 * and an empty list gives one empty-state row instead. Binding resets all controls to hidden and
 * then calls bindOperations. Button clicks pass the row's position to the listener. The checkbox
 * keeps its own selection list, which callers read as a copy, clear, or shrink through
 * removeSelectedOrder. The order list is the caller's own object, so the caller's changes show
 * only after a notify call.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.sdk.business.entity.Order;
import com.galravo.zxbc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * AI订单列表适配器基类: one row per order, then the load-more footer, or one empty row when there
 * is no order. Subclasses choose the row's operations.
 */
public abstract class BaseAiOrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds from getItemViewType; onCreateViewHolder treats any kind other than item or footer
     * as the empty row.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_EMPTY = 2;

    /**
     * The values callers pass to changeLoadMoreStatus; the field starts at 0, so the footer first
     * reads "上拉加载更多".
     */
    private static final int NORMAL = 0;
    private static final int LOADING = 1;
    private static final int DONE = 2;
    private int loadMoreStatus;

    private final LayoutInflater mInflater;
    /**
     * Not copied: items the caller adds or removes here change what the adapter shows.
     */
    private final List<Order> orderList;
    private final List<Order> selectedOrderList = new ArrayList<>();

    private ItemOperationListener mItemOperationListener;

    public BaseAiOrderListAdapter(Context context, List<Order> orderList) {
        mInflater = LayoutInflater.from(context);
        this.orderList = orderList;
    }

    /**
     * Shows the row's operations for the order; every operation starts hidden.
     */
    protected abstract void bindOperations(ItemViewHolder holder, Order order);

    @Override
    public int getItemCount() {
        // One extra row is always counted: the footer after the orders, or the empty row when
        // there are none.
        return orderList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (orderList.isEmpty()) {
            return TYPE_EMPTY;
        }
        // With 3 orders the count is 4, so positions 0 to 2 are items and position 3 is the
        // footer.
        return (position + 1 == getItemCount()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ITEM:
                return new ItemViewHolder(mInflater.inflate(R.layout.listitem_ai_order, parent, false));
            case TYPE_FOOTER:
                return new FootViewHolder(mInflater.inflate(R.layout.listitem_order_footer, parent, false));
            default:
                return new EmptyViewHolder(mInflater.inflate(R.layout.listitem_ai_order_empty, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Item rows only occur at positions below orderList.size(), so this get stays in
            // range.
            Order order = orderList.get(position);
            itemHolder.tvCustomerName.setText("投保人：" + order.getCustomerName());
            itemHolder.tvProductName.setText("产品名称：" + order.getProductName());
            itemHolder.tvOrderId.setText("订单号：" + order.getOrderId());
            itemHolder.tvCreateTime.setText("创建时间：" + order.getCreateTime());
            // Holders are reused between rows, so every control is hidden first and bindOperations
            // only turns on what its rows offer.
            itemHolder.btnDetail.setVisibility(View.GONE);
            itemHolder.btnRecord.setVisibility(View.GONE);
            itemHolder.btnPlayback.setVisibility(View.GONE);
            itemHolder.cbSelect.setVisibility(View.GONE);
            // The checked state comes from the selection list, not the recycled view, so a reused
            // row cannot show another order's tick.
            itemHolder.cbSelect.setChecked(selectedOrderList.contains(order));
            bindOperations(itemHolder, order);
        } else if (holder instanceof FootViewHolder) {
            FootViewHolder footHolder = (FootViewHolder) holder;
            // The spinner shows only while loading; otherwise the text tells whether everything is
            // loaded or more can be pulled up.
            footHolder.progressbar.setVisibility(loadMoreStatus == LOADING ? View.VISIBLE : View.GONE);
            footHolder.tvFooter.setText(loadMoreStatus == LOADING ? "正在加载..."
                    : loadMoreStatus == DONE ? "-已经到底了哦" : "上拉加载更多");
        }
    }

    public void setItemOperationListener(ItemOperationListener listener) {
        mItemOperationListener = listener;
    }

    /**
     * 0 more to load, 1 loading, 2 all loaded.
     */
    public void changeLoadMoreStatus(int status) {
        loadMoreStatus = status;
        // The whole list is redrawn, even though only the footer depends on the status.
        notifyDataSetChanged();
    }

    public void clearSelectedOrder() {
        // Nothing is redrawn here; checkboxes show the cleared state the next time their rows are
        // bound.
        selectedOrderList.clear();
    }

    public List<Order> getSelectedOrderList() {
        // A copy, so callers cannot change the selection through the returned list.
        return new ArrayList<>(selectedOrderList);
    }

    /**
     * Removes the order from the list and the selection, by identity.
     */
    public void removeSelectedOrder(Order order) {
        // Both removals go through List.remove, so they use the Order's equals; the whole list is
        // then redrawn.
        selectedOrderList.remove(order);
        orderList.remove(order);
        notifyDataSetChanged();
    }

    protected final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvCustomerName;
        private final TextView tvProductName;
        private final TextView tvOrderId;
        private final TextView tvCreateTime;
        protected final Button btnDetail;
        protected final Button btnRecord;
        protected final Button btnPlayback;
        protected final CheckBox cbSelect;

        private ItemViewHolder(View itemView) {
            super(itemView);
            tvCustomerName = itemView.findViewById(R.id.tv_customerName);
            tvProductName = itemView.findViewById(R.id.tv_productName);
            tvOrderId = itemView.findViewById(R.id.tv_orderId);
            tvCreateTime = itemView.findViewById(R.id.tv_createTime);
            btnDetail = itemView.findViewById(R.id.btn_detail);
            btnRecord = itemView.findViewById(R.id.btn_record);
            btnPlayback = itemView.findViewById(R.id.btn_playback);
            cbSelect = itemView.findViewById(R.id.cb_select);
            btnDetail.setOnClickListener(mOnNonDoubleClickListener);
            btnRecord.setOnClickListener(mOnNonDoubleClickListener);
            btnPlayback.setOnClickListener(mOnNonDoubleClickListener);
            // getAdapterPosition gives -1 while a row is being removed; the bounds check skips
            // that and any position outside the orders.
            cbSelect.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position >= 0 && position < orderList.size()) {
                    Order order = orderList.get(position);
                    // The box has already toggled when this runs, so isChecked is the new state.
                    if (cbSelect.isChecked()) {
                        selectedOrderList.add(order);
                    } else {
                        selectedOrderList.remove(order);
                    }
                }
            });
        }

        private final OnNonDoubleClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                int position = getAdapterPosition();
                // Clicks with no listener set, or from a row with no valid order position, are
                // dropped.
                if (mItemOperationListener == null || position < 0 || position >= orderList.size()) {
                    return;
                }
                if (v == btnDetail) {
                    mItemOperationListener.onDetailButtonClick(position);
                } else if (v == btnRecord) {
                    mItemOperationListener.onRecordButtonClick(position);
                } else {
                    mItemOperationListener.onPlaybackButtonClick(position);
                }
            }
        };
    }

    private static final class FootViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvFooter;
        private final ProgressBar progressbar;

        private FootViewHolder(View view) {
            super(view);
            tvFooter = view.findViewById(R.id.tv_footer);
            progressbar = view.findViewById(R.id.progressbar);
        }
    }

    private static final class EmptyViewHolder extends RecyclerView.ViewHolder {
        private EmptyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Each list implements the operations its rows offer.
     */
    public interface ItemOperationListener {
        default void onDetailButtonClick(int position) {
        }

        default void onRecordButtonClick(int position) {
        }

        default void onPlaybackButtonClick(int position) {
        }
    }
}
