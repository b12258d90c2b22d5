/*
 * Lists local PDF files in a RecyclerView, showing each file's name, its size in decimal megabytes
 * and a preview icon. Row taps are reported, with the matching File, to the listener set through
 * setItemOperationListener. A null list is replaced by an empty one, and every row uses the same
 * item layout, so an empty list shows no rows at all.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.zxbc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 【pdf文件列表】适配器类
 */
public class PdfFileListInCommunicationAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<File> pdfFileList;
    // 单击 item 回调
    private ItemOperationListener mItemOperationListener;

    public PdfFileListInCommunicationAdapter(Context context, List<File> pdfFileList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.pdfFileList = pdfFileList == null ? new ArrayList<>() : pdfFileList;
    }

    @Override
    public int getItemCount() {
        return this.pdfFileList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.tvFileName.setText(pdfFileList.get(position).getName());

            // The size is bytes divided by 1,000,000. For example, 2,345,678 bytes give 2.345678,
            // shown as "2.3M". Anything under 0.1 is shown as "0.1M", including a missing file,
            // since File.length() gives 0 for it.
            float fileSizeM = pdfFileList.get(position).length() / 1000000f;
            itemViewHolder.tvFileSize.setText(fileSizeM < 0.1 ? "0.1M" : String.format("%.1f%s", fileSizeM, "M"));
            // Set on every bind, so a recycled row always shows the icon.
            itemViewHolder.ivPdfFileScreen.setVisibility(View.VISIBLE);

            // 注册监听
            holder.itemView.setOnClickListener(new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    if (mItemOperationListener != null) {
                        // Uses the position captured at bind time, not the holder's current
                        // position.
                        mItemOperationListener.onItemClick(pdfFileList.get(position));
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is only one view type, so viewType is not consulted.
        return new ItemViewHolder(mInflater.inflate(R.layout.listitem_pdf_file_in_communication, parent, false));
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPdfFileScreen;
        private TextView tvFileName, tvFileSize;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View view) {
            ivPdfFileScreen = view.findViewById(R.id.iv_pdfFileScreen);
            tvFileName = view.findViewById(R.id.tv_fileName);
            tvFileSize = view.findViewById(R.id.tv_fileSize);
        }
    }

    // 监听
    public void setItemOperationListener(ItemOperationListener listener) {
        mItemOperationListener = listener;
    }

    // 回调接口
    public interface ItemOperationListener {
        void onItemClick(File pdfFile);
    }
}
