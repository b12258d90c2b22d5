/*
 * Shows the batch upload list in a dialog and relays its clicks. initView, overriding the base
 * dialog, looks up the list and the cancel icon, so setCancelUploadListener and setUploadInfo need
 * it to have run first. setUploadInfo creates the adapter that updateUploadInfo later refreshes.
 * Item clicks go from the adapter to notifyItemClick and then to the listener stored by
 * setItemClickListener, and each setter returns the dialog for chaining.
 */
package com.galravo.common.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galreza.cv.R;
import com.galravo.base.dialog.StBaseDialog;
import com.galravo.common.adapter.StBatchOrderUploadListAdapter;
import com.galravo.sdk.business.entity.UploadInfo;

public class StBatchOrderUploadDialog extends StBaseDialog {
    private Context mContext;
    private StBatchOrderUploadListAdapter mStBatchOrderUploadListAdapter;
    private RecyclerView mRecyclerView;
    private ImageView ivCancel;
    private StBatchOrderUploadListAdapter.ItemOperationListener mItemOperationListener;

    public StBatchOrderUploadDialog(Context context) {
        super(context, R.style.StDialogStyle);
        mContext = context;
    }

    @Override
    protected int getLayoutId() {
        return com.galravo.zxbc.R.layout.st_dialog_batch_order_upload;
    }

    @Override
    public void initView() {
        mRecyclerView = findViewById(com.galravo.zxbc.R.id.recyclerView);
        ivCancel = findViewById(com.galravo.zxbc.R.id.iv_cancel);
    }

    /**
     * A null listener is ignored, keeping any earlier one on the cancel icon.
     */
    public StBatchOrderUploadDialog setCancelUploadListener(View.OnClickListener listener){
        if (listener != null){
            ivCancel.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Stored here rather than handed to the adapter, so it can be set before or after
     * setUploadInfo; null leaves the earlier listener in place.
     */
    public StBatchOrderUploadDialog setItemClickListener(StBatchOrderUploadListAdapter.ItemOperationListener operationListener) {
        if (operationListener != null) {
            this.mItemOperationListener = operationListener;
        }
        return this;
    }

    /**
     * Each call builds a new layout manager and adapter and replaces the previous ones on the
     * list.
     */
    public StBatchOrderUploadDialog setUploadInfo(SparseArray<UploadInfo> array) {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mStBatchOrderUploadListAdapter = new StBatchOrderUploadListAdapter(mContext, array);
        // The lambda goes through notifyItemClick, so the dialog's listener field is read at click
        // time.
        mStBatchOrderUploadListAdapter.setItemOperationListener(uploadInfo -> notifyItemClick(uploadInfo));
        mRecyclerView.setAdapter(mStBatchOrderUploadListAdapter);
        return this;
    }

    private void notifyItemClick(UploadInfo uploadInfo) {
        if (mItemOperationListener != null) {
            mItemOperationListener.onClick(uploadInfo);
        }
    }

    /**
     * Needs a prior setUploadInfo call; until then the adapter field is null.
     */
    public StBatchOrderUploadDialog updateUploadInfo(SparseArray<UploadInfo> array) {
        mStBatchOrderUploadListAdapter.updateUploadInfo(array);
        return this;
    }
}
