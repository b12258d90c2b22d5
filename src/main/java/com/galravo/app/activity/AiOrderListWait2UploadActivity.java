/*
 * Lists orders waiting for upload, read from local files instead of through the shared query. The
 * title bar's right icon uploads whichever orders are selected in the adapter, asking for
 * confirmation first on a 4G connection. The upload helper reports progress to an upload dialog,
 * drops each finished order from the selection, and is cancelled when the screen pauses or is
 * destroyed. Row buttons play back the latest video, or re-record after a confirmation. The
 * display is kept awake while the window is shown, and back goes to MainActivity.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import com.galreza.cv.R;
import com.galravo.app.adapter.AiOrderListWait2UploadAdapter;
import com.galravo.app.adapter.BaseAiOrderListAdapter;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StNetUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.ListType;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.UploadInfo;
import com.galravo.sdk.business.helper.AiOrderListQueryInFileHelper;
import com.galravo.sdk.business.helper.AiOrderVideoFileListUploadHelper;
import com.galravo.sdk.business.listener.IAiOrderListQueryInFileListener;
import com.galravo.sdk.business.listener.IAiOrderVideoDirListOssUploadListener;

import java.util.Collection;
import java.util.List;

/**
 * 待上传订单列表
 */
public class AiOrderListWait2UploadActivity extends AiOrderListActivity {
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, AiOrderListWait2UploadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        super.initData();
        setLeftClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                onBackPressed();
            }
        });
        setTitleText("待上传列表");
        setTitleRightIcon(com.galravo.zxbc.R.drawable.ic_upload, new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                // The selection is read at click time. A null or empty selection shows a toast and
                // stops before any network check.
                List<Order> orders = orderAdapter.getSelectedOrderList();
                if (orders == null || orders.isEmpty()) {
                    StToastUtil.showShort(AiOrderListWait2UploadActivity.this, "请选择需要上传的视频");
                    return;
                }
                // On 4G the upload starts only from the dialog's continue button. Its cancel
                // button gets a null listener. Any other connection uploads immediately.
                if (StNetUtil.isNetwork4G(AiOrderListWait2UploadActivity.this)) {
                    showConfirmDialog(getString(R.string.tip), "您正在使用4G移动网络上传视频，是否继续？", getString(R.string.cancel), "继续", null, new OnNonDoubleClickListener() {
                        @Override
                        public void onNonDoubleClick(View v) {
                            // This orders is the local selected list, which shadows the activity's
                            // orders field.
                            uploadVideos(orders);
                        }
                    });
                } else {
                    uploadVideos(orders);
                }
            }
        });
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        orderAdapter = new AiOrderListWait2UploadAdapter(this, orders);
        orderAdapter.setItemOperationListener(new BaseAiOrderListAdapter.ItemOperationListener() {
            @Override
            public void onPlaybackButtonClick(int position) {
                // The video to play is chosen by the record id together with the index of the
                // order's latest video.
                long videoIndex = orders.get(position).getLatestVideo().getVideoIndex();
                VideoPlayerActivity.startActivity(AiOrderListWait2UploadActivity.this, orders.get(position).getOrderRecordId(), videoIndex);
            }

            @Override
            public void onRecordButtonClick(int position) {
                // The confirm dialog is required because, per its text, the new recording
                // overwrites the current video. Only the confirm button opens the prepare-record
                // screen.
                showConfirmDialog(getString(R.string.tip), "重录完成后会覆盖当前的视频，您确定要重新录制吗？", getString(R.string.cancel), getString(R.string.confirm), null, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        AiOrderPrepareRecordActivity.startActivity(AiOrderListWait2UploadActivity.this, orders.get(position), false);
                    }
                });
            }
        });
        recyclerView.setAdapter(orderAdapter);
    }

    @Override
    protected void queryOrderList(ListType type, int page, String searchContent) {
        // isQuerying blocks overlapping queries. It is cleared only in onSuccess, so later calls
        // return at once until a query succeeds.
        if (isQuerying) return;
        isQuerying = true;

        // Orders are read from local files, not through super.queryOrderList. The type, page and
        // searchContent arguments are not used.
        AiOrderListQueryInFileHelper.config(this).addListener(new IAiOrderListQueryInFileListener() {
            @Override
            public void onStart() {
                showLoadingDialog(getString(R.string.msg_loading));
            }

            @Override
            public void onSuccess(List<Order> orders) {
                closeLoadingDialog();
                refreshLayout.setRefreshing(false);
                // The page passed here is replaced with 1 by the showOrderPage override, and the
                // total is simply the number of orders read from files.
                showOrderPage(page, orders, orders.size());
                isQuerying = false;
            }
        }).queryAiOrderListInFile();
    }

    /**
     * 本地订单列表总是作为第一页显示
     */
    @Override
    protected void showOrderPage(int page, Collection<Order> orderList, int total) {
        super.showOrderPage(1, orderList, total);
    }

    @Override
    public void onBackPressed() {
        MainActivity.startActivity(this);
        finish();
    }

    /**
     * Holds the helper of the most recent upload so the dialog's cancel button, the retry callback
     * and the lifecycle hooks can reach it. Each call to uploadVideos replaces it.
     */
    private AiOrderVideoFileListUploadHelper mAiOrderVideoFileListUploadHelper;

    private void uploadVideos(List<Order> orders) {
        // The listener is attached before the upload starts at the end of this method, so no start
        // or progress callback is missed.
        mAiOrderVideoFileListUploadHelper = AiOrderVideoFileListUploadHelper.config(this).addListener(new IAiOrderVideoDirListOssUploadListener() {
            @Override
            public void onStart(SparseArray<UploadInfo> uploadInfoSparseArray) {
                showUploadDialog(uploadInfoSparseArray, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        // The field is read at click time, so cancel targets whichever helper was
                        // created last.
                        mAiOrderVideoFileListUploadHelper.cancelUpload();
                    }
                }, uploadInfo -> retryUpload(uploadInfo));
            }

            @Override
            public void onUploadInfoUpdate(SparseArray<UploadInfo> uploadInfoSparseArray) {
                updateUploadDialog(uploadInfoSparseArray);
            }

            @Override
            public void onUploadCompletion(Order order) {
                // Finished orders leave the adapter's selection one at a time, so a later tap on
                // the upload icon only sends orders still selected.
                orderAdapter.removeSelectedOrder(order);//移除已完成的指定订单
            }

            @Override
            public void onFailure(long errorCode, String msg) {
                // The error code is not used: the dialog closes and only the message is shown.
                closeUploadDialog();
                StToastUtil.showShort(AiOrderListWait2UploadActivity.this, msg);
            }

            @Override
            public void onLoginTimeout() {
                closeUploadDialog();
                // The dialog is closed before the login timeout is handled.
                handleLoginTimeout();
            }

            @Override
            public void onCancelSuccess() {
                closeUploadDialog();
            }

            private void retryUpload(UploadInfo uploadInfo) {
                // A retry resends a single UploadInfo through the same helper instead of
                // restarting the whole batch.
                mAiOrderVideoFileListUploadHelper.reUpload(uploadInfo);
            }
        });

        mAiOrderVideoFileListUploadHelper.uploadVideos(orders);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag holds only while this window is visible, so the screen does not time out during
        // a long upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is null until the first upload starts, hence the check.
        if (mAiOrderVideoFileListUploadHelper != null) {
            mAiOrderVideoFileListUploadHelper.cancelUpload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause means that leaving the screen, not only destroying it, stops any
        // upload in progress.
        if (mAiOrderVideoFileListUploadHelper != null) {
            mAiOrderVideoFileListUploadHelper.cancelUpload();
        }
    }
}
