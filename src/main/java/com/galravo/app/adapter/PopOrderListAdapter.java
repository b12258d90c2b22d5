/*
 * Shows POP orders in a RecyclerView with a load-more footer as the last row, or a single
 * placeholder row when there are no orders. Each order row lists up to three customer names, the
 * number of customers, the creation time and an action icon. The icon's image follows the order's
 * upload and recording state. Only the icon reacts to taps, passing the order's index to the
 * listener. The footer state is set through changeLoadMoreStatus and orders are removed through
 * remove, and both notify the RecyclerView.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.zxbc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * POP任务列表适配器
 */
public class PopOrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Order rows come first and the footer takes the last position. The empty type replaces both
     * of them when there are no orders.
     */
    private final static int TYPE_ITEM = 0;
    private final static int TYPE_FOOTER = 1;
    private final static int TYPE_EMPTY = 2;

    //上拉加载更多
    private static final int NORMAL = 0;            // 能上拉
    private static final int LOADING = 1;           // 展开进度条 "正在加载".
    private static final int DONE = 2;              // 表示已经加载完全 "-已经到底了哦".
    /**
     * Starts at 0, so the footer shows the NORMAL text until changeLoadMoreStatus is first called.
     */
    private int loadMoreStatus;

    private final Context mContext;
    private LayoutInflater mInflater;
    private List<PopOrder> orderList;

    private ItemOperationListener mItemOperationListener;

    public PopOrderListAdapter(Context context, List<PopOrder> orderList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // A null list is swapped for an empty one, so size() and isEmpty() below can always be
        // called.
        this.orderList = orderList == null ? new ArrayList<>() : orderList;
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, or the placeholder when there are no orders. For example, 5
        // orders give 6 rows with the footer at position 5, and 0 orders give a single placeholder
        // row.
        return orderList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With no orders there is one row in total, and it is the placeholder.
        if (orderList.isEmpty()) {
            return TYPE_EMPTY;
        }
        // Only the last position is the footer. With 5 orders, position 5 gives 5 + 1 == 6, which
        // equals the item count.
        return (position + 1 == getItemCount()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            PopOrder popOrder = orderList.get(position);
            List<String> customerNameList = popOrder.getCustomerNameList();
            // The first name is read without a size check, so each order needs at least one
            // customer name. Names two and three are hidden and their text cleared when the list
            // is shorter, so a recycled row never keeps earlier names.
            itemViewHolder.tvCustomerName1.setVisibility(View.VISIBLE);
            itemViewHolder.tvCustomerName1.setText("客户1姓名：" + customerNameList.get(0));
            itemViewHolder.tvCustomerName2.setVisibility((customerNameList.size() > 1) ? View.VISIBLE : View.GONE);
            itemViewHolder.tvCustomerName2.setText((customerNameList.size() > 1) ? "客户2姓名：" + customerNameList.get(1) : "");
            itemViewHolder.tvCustomerName3.setVisibility((customerNameList.size() > 2) ? View.VISIBLE : View.GONE);
            itemViewHolder.tvCustomerName3.setText((customerNameList.size() > 2) ? "客户3姓名：" + customerNameList.get(2) : "");

            // The count covers every name in the list, including any beyond the three that are
            // shown.
            itemViewHolder.tvTitle.setText("录制人数：" + customerNameList.size() + "人");
            itemViewHolder.tvCreateTime.setText("任务创建时间：" + orderList.get(position).getCreateTime());

            // Status 1 disables the icon and shows the uploaded image. Any other status keeps the
            // icon tappable: it shows the upload image once the video is complete and the record
            // image before that.
            if (orderList.get(position).getStatus() == 1) { // 已上传
                itemViewHolder.ivFunction.setEnabled(false);
                itemViewHolder.ivFunction.setImageResource(R.drawable.ic_pop_order_list_item_uploaded);
            } else {
                itemViewHolder.ivFunction.setEnabled(true);
                if (orderList.get(position).isVideoCompleted()) { // 录制完成
                    itemViewHolder.ivFunction.setImageResource(R.drawable.ic_pop_order_list_item_upload);
                } else {
                    itemViewHolder.ivFunction.setImageResource(R.drawable.ic_pop_order_list_item_record);
                }
            }
        } else if (holder instanceof FootViewHolder) {
            // Each case sets both the progress bar's visibility and the text, so a recycled footer
            // is fully redrawn. A status outside the three constants matches no case and leaves
            // the footer as it was last bound.
            switch (loadMoreStatus) {
                case NORMAL:
                    FootViewHolder footViewHolderNormal = ((FootViewHolder) holder);
                    footViewHolderNormal.progressbar.setVisibility(View.GONE);
                    footViewHolderNormal.tvFooter.setText("上拉加载更多");
                    break;

                case LOADING:
                    FootViewHolder footViewHolderLoading = ((FootViewHolder) holder);
                    footViewHolderLoading.progressbar.setVisibility(View.VISIBLE);
                    footViewHolderLoading.tvFooter.setText("正在加载...");
                    break;

                case DONE:
                    FootViewHolder footViewHolderDone = ((FootViewHolder) holder);
                    footViewHolderDone.progressbar.setVisibility(View.GONE);
                    footViewHolderDone.tvFooter.setText("-已经到底了哦");
                    break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ITEM:
                return new ItemViewHolder(mInflater.inflate(R.layout.listitem_pop_order, parent, false));
            case TYPE_FOOTER:
                return new FootViewHolder(mInflater.inflate(R.layout.listitem_order_footer, parent, false));
            case TYPE_EMPTY:
                return new EmptyViewHolder(mInflater.inflate(R.layout.listitem_pop_order_empty, parent, false));
            default:
                // getItemViewType only ever returns the three types handled above.
                return null;
        }
    }

    private final class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvCustomerName1, tvCustomerName2, tvCustomerName3, tvCreateTime;
        private ImageView ivFunction;

        private ItemViewHolder(View itemView) {
            super(itemView);
            initView();
            initListener(itemView);
        }

        private void initListener(View itemView) {
            // 条目本身不响应点击
            itemView.setEnabled(false);

            // 图标 单击事件
            ivFunction.setOnClickListener(new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    if (mItemOperationListener != null) {
                        // Reads the holder's position at tap time. The range check drops the tap
                        // when the position is -1, meaning the holder is no longer bound, or when
                        // it falls outside the order list.
                        int position = getAdapterPosition();
                        if (position >= 0 && position < orderList.size()) {
                            mItemOperationListener.onDetailButtonClick(position);
                        }
                    }
                }
            });
        }

        private void initView() {
            // The title id is looked up from a different R class than the other views in this row.
            tvTitle = itemView.findViewById(com.galreza.cv.R.id.tv_title);
            tvCustomerName1 = itemView.findViewById(R.id.tv_customer1);
            tvCustomerName2 = itemView.findViewById(R.id.tv_customer2);
            tvCustomerName3 = itemView.findViewById(R.id.tv_customer3);
            tvCreateTime = itemView.findViewById(R.id.tv_popCreateTime);
            ivFunction = itemView.findViewById(R.id.iv_function);
        }
    }

    /**
     * Holds the footer's text and progress bar, which onBindViewHolder sets according to
     * loadMoreStatus.
     */
    public static class FootViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFooter;
        public ProgressBar progressbar;

        public FootViewHolder(View view) {
            super(view);
            initView(view);
        }

        private void initView(View view) {
            tvFooter = view.findViewById(R.id.tv_footer);
            progressbar = view.findViewById(R.id.progressbar);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    // 监听
    public void setItemOperationListener(ItemOperationListener listener) {
        this.mItemOperationListener = listener;
    }

    public interface ItemOperationListener {
        void onDetailButtonClick(int index);
    }

    // 修改 上拉加载状态
    public void changeLoadMoreStatus(int status) {
        // The value should be one of the constants above (0 NORMAL, 1 LOADING, 2 DONE). After
        // storing it, every row is rebound through notifyDataSetChanged, not just the footer.
        loadMoreStatus = status;
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // Removes the order from the list the caller passed in, because the constructor keeps that
        // list by reference unless it was null. Only that row is animated away; later rows,
        // including the footer, move up by one.
        orderList.remove(position);
        notifyItemRemoved(position);
    }
}
