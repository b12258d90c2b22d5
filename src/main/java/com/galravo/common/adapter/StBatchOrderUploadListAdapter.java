/*
 * Binds a list of upload records, one row per SparseArray entry. Each row shows the customer name,
 * a percentage, a progress bar, the video size, a status label and a state icon. Each row is read
 * with its adapter position used as the SparseArray key. The array is shared by binding and by the
 * click handler in ItemViewHolder, and updateUploadInfo swaps it and rebinds every row. A click on
 * the status label passes that row's UploadInfo to the ItemOperationListener, which is read at
 * click time.
 */
package com.galravo.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.sdk.business.entity.UploadInfo;
import com.galravo.zxbc.R;

import java.util.Locale;

public class StBatchOrderUploadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private SparseArray<UploadInfo> orderUploadInfoSparseArray;
    private LayoutInflater mInflater;
    private Context mContext;
    private ItemOperationListener mItemOperationListener;

    public StBatchOrderUploadListAdapter(Context context, SparseArray<UploadInfo> array) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.orderUploadInfoSparseArray = array;
    }

    @Override
    public int getItemCount() {
        // A null array shows an empty list rather than failing.
        return orderUploadInfoSparseArray == null ? 0 : orderUploadInfoSparseArray.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // get looks up by key, so a row shows data only when an entry is stored under the key
            // equal to its position; a null result leaves the holder's views as they were.
            UploadInfo uploadInfo = orderUploadInfoSparseArray.get(position);
            if (uploadInfo != null) {
                itemHolder.tvName.setText(uploadInfo.getCustomerName());
                // Formats the integer progress with a literal percent sign, e.g. 42 becomes "42%".
                itemHolder.tvProgress.setText(String.format(Locale.getDefault(), "%d%%", uploadInfo.getProgress()));
                itemHolder.pbLoading.setProgress(uploadInfo.getProgress());
                itemHolder.pbLoading.setProgressDrawable(mContext.getDrawable(uploadInfo.isInterrupted() ? R.drawable.st_progress_drawable_batch_order_upload_interrupted : R.drawable.st_progress_drawable_batch_order_upload_normal));
                itemHolder.tvVideoSize.setText(uploadInfo.getVideoSize());
                // Visibility and text are reset on every bind because holders are recycled and may
                // still show another row's success state; INVISIBLE keeps the label's space in the
                // layout.
                itemHolder.tvContinue.setVisibility(uploadInfo.isInterrupted() ? View.VISIBLE : View.INVISIBLE);
                itemHolder.tvContinue.setText("继续上传");

                // Runs after the interrupted check so it wins: a record at 100 shows the success
                // text even when it is also flagged interrupted.
                if (100 == uploadInfo.getProgress()) {
                    itemHolder.tvContinue.setVisibility(View.VISIBLE);
                    itemHolder.tvContinue.setText("上传成功");
                }

                // The interrupted branch clears the background explicitly, since a recycled holder
                // may still carry the normal-state background.
                if (uploadInfo.isInterrupted()) {
                    itemHolder.ivLoading.setBackground(null);
                    itemHolder.ivLoading.setImageResource(R.drawable.st_ic_batch_order_upload_interrupted);
                } else {
                    itemHolder.ivLoading.setBackgroundResource(R.drawable.st_bg_batch_order_upload_normal);
                    itemHolder.ivLoading.setImageResource(R.drawable.st_ic_batch_order_upload_normal);
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only one view type exists, so viewType is ignored and every holder is an ItemViewHolder.
        return new ItemViewHolder(mInflater.inflate(R.layout.st_listitem_batch_order_upload, parent, false));
    }

    /**
     * Non-static, so its click handler reads the adapter's current array and listener rather than
     * the ones present when the holder was created.
     */
    private final class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private ProgressBar pbLoading;
        private TextView tvProgress;
        private TextView tvVideoSize;
        private TextView tvContinue;
        private ImageView ivLoading;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            initView();
            initListener();
        }

        private void initListener() {
            tvContinue.setOnClickListener(new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    if (mItemOperationListener != null) {
                        int adapterPosition = getAdapterPosition();
                        // getAdapterPosition returns -1 for a holder not bound to a position, and
                        // an array replaced since binding may be shorter; both cases skip the
                        // callback.
                        if (adapterPosition >= 0 && adapterPosition < orderUploadInfoSparseArray.size()) {
                            mItemOperationListener.onClick(orderUploadInfoSparseArray.get(adapterPosition));
                        }
                    }
                }
            });
        }

        private void initView() {
            tvName = itemView.findViewById(R.id.tv_name);
            pbLoading = itemView.findViewById(R.id.pb_progress);
            tvProgress = itemView.findViewById(R.id.tv_progress);
            tvVideoSize = itemView.findViewById(R.id.tv_videoSize);
            tvContinue = itemView.findViewById(R.id.tv_continue);
            ivLoading = itemView.findViewById(R.id.iv_loading);
        }
    }

    public void setItemOperationListener(ItemOperationListener operationListener) {
        this.mItemOperationListener = operationListener;
    }

    @FunctionalInterface
    public interface ItemOperationListener {
        void onClick(UploadInfo uploadInfo);
    }

    /**
     * Keeps the caller's array itself, so later changes the caller makes to that same array appear
     * on the next bind.
     */
    public void updateUploadInfo(SparseArray<UploadInfo> array){
        this.orderUploadInfoSparseArray = array;
        notifyDataSetChanged();
    }
}
