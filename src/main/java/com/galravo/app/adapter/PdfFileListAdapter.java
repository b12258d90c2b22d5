/*
 * Feeds a RecyclerView with PDF file entries, showing each file's name and size, plus a download
 * icon when the entry has no local file path. Row clicks, long clicks and download-icon taps are
 * forwarded, with the matching PdfFileInfo, to the one ItemOperationListener set through
 * setItemOperationListener. Until a listener is set, all three events are ignored. The list passed
 * to the constructor is kept as given and read again on each bind and each tap.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.sdk.business.entity.PdfFileInfo;
import com.galravo.zxbc.R;

import java.util.List;

/**
 * 【pdf文件列表】适配器类
 */
public class PdfFileListAdapter extends RecyclerView.Adapter {
    /**
     * Shows one row per PdfFileInfo. A null or empty list yields a single placeholder row of
     * TYPE_EMPTY instead.
     */
    private final static int TYPE_ITEM = 0;
    private final static int TYPE_EMPTY = 1;

    private Context mContext;
    private LayoutInflater mInflater;
    private List<PdfFileInfo> pdfFileInfoList;
    // 长按/单击 item 回调
    private ItemOperationListener mItemOperationListener;

    public PdfFileListAdapter(Context context, List<PdfFileInfo> pdfFileInfoList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.pdfFileInfoList = pdfFileInfoList;
    }

    @Override
    public int getItemCount() {
        // A null or empty list still counts as 1, so the placeholder row appears. For example, 0
        // files give 1 row and 4 files give 4 rows.
        return this.pdfFileInfoList != null && !pdfFileInfoList.isEmpty() ? pdfFileInfoList.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the list, never on the position, so either every row is a file
        // row or the single row is the placeholder.
        return pdfFileInfoList == null || pdfFileInfoList.isEmpty() ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Placeholder holders fail this check and are not bound at all.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.tvFileName.setText(pdfFileInfoList.get(position).getFileName());
            itemViewHolder.tvFileSize.setText(pdfFileInfoList.get(position).getFileSize());

            /* 是否显示下载图标 */
            itemViewHolder.ivDownload.setVisibility(TextUtils.isEmpty(pdfFileInfoList.get(position).getFilePath()) ? View.VISIBLE : View.INVISIBLE);

            // 注册监听
            holder.itemView.setOnClickListener(new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    // The position here is the one captured at bind time, so the tap reports
                    // whatever entry sits at that index in the list when the tap happens.
                    if (mItemOperationListener != null) {
                        mItemOperationListener.onItemClick(pdfFileInfoList.get(position));
                    }
                }
            });
            holder.itemView.setOnLongClickListener(view -> handleItemLongClick(position, view));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ITEM:
                return new ItemViewHolder(mInflater.inflate(R.layout.listitem_pdf_file, parent, false));
            case TYPE_EMPTY:
                return new EmptyViewHolder(mInflater.inflate(R.layout.listitem_pdf_file_list_empty, parent, false));
            default:
                // Only TYPE_ITEM and TYPE_EMPTY are ever returned by getItemViewType.
                return null;
        }
    }

    // 长按Item 回调
    private boolean handleItemLongClick(int position, View view) {
        if (mItemOperationListener != null) {
            mItemOperationListener.onLongClick(pdfFileInfoList.get(position));
        }
        // Returning true consumes the long press, so the row's click listener does not also fire
        // for it.
        return true;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView tvFileName, tvFileSize;
        private ImageView ivDownload;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
            // The download listener is attached once per holder. It reads getAdapterPosition() on
            // each tap, so it follows the row's current position rather than the position it was
            // first bound at.
            initListener();
        }

        private void initListener() {
            ivDownload.setOnClickListener(new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    if (mItemOperationListener != null)
                        mItemOperationListener.onDownloadClick(pdfFileInfoList.get(getAdapterPosition()));
                }
            });
        }

        private void initView(View view) {
            ivDownload = view.findViewById(R.id.iv_download);
            tvFileName = view.findViewById(R.id.tv_fileName);
            tvFileSize = view.findViewById(R.id.tv_fileSize);
        }
    }

    /**
     * Wraps the placeholder layout; it has no fields, and nothing is bound to it.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    // 监听
    public void setItemOperationListener(ItemOperationListener listener) {
        // Replaces any earlier listener. Passing null stops all forwarding, because every callback
        // checks for null first.
        mItemOperationListener = listener;
    }

    // 回调接口
    public interface ItemOperationListener {

        void onItemClick(PdfFileInfo pdfFileInfo);

        void onLongClick(PdfFileInfo pdfFileInfo);

        void onDownloadClick(PdfFileInfo pdfFileInfo);
    }
}
