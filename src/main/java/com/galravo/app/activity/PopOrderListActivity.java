/*
 * Shows a paged, pull-to-refresh list of PopOrder entries and lets the user record a video for an
 * order or upload one already recorded. queryPopOrderList runs at most one query at a time,
 * guarded by the querying flag. appendPopOrderPage merges each result into popOrderList, the same
 * list the adapter displays. Scrolling to the last item requests the next page until the list size
 * reaches the reported total. Uploads go through PopOrderVideoFileListUploadHelper, whose
 * callbacks drive an upload dialog. The list reloads page 1 on every resume, and any upload is
 * cancelled on pause or destroy.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galreza.cv.R;
import com.galravo.app.adapter.PopOrderListAdapter;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StNetUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.UploadInfo;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.sdk.business.helper.PopOrderListQueryHelper;
import com.galravo.sdk.business.helper.PopOrderVideoFileListUploadHelper;
import com.galravo.sdk.business.listener.IPopOrderListQueryListener;
import com.galravo.sdk.business.listener.IPopOrderVideoDirListOssUploadListener;
import com.galravo.sdk.util.PopOrderFileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PopOrderListActivity extends BaseActivity {

    /**
     * Set true when a query starts and reset only in onFailure, onLoginTimeout and onSuccess. A
     * call made while it is true is dropped, not queued.
     */
    protected volatile boolean querying;
    private PopOrderListAdapter mPopOrderListAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private PopOrderVideoFileListUploadHelper mPopOrderVideoFileListUploadHelper;
    /**
     * This same list instance is given to the adapter in bindListeners, and appendPopOrderPage
     * changes it in place rather than replacing it.
     */
    private List<PopOrder> popOrderList = new ArrayList<>();
    /**
     * Total reported by the last successful query. It starts at 0, so the scroll listener returns
     * early (size 0 >= 0) until a first page has arrived.
     */
    private int totalCount;
    /**
     * Last page loaded successfully, updated only in onSuccess, so a failed next-page load asks
     * for the same page again. Example: after page 2, loadNextPage requests 3; if that fails this
     * stays 2 and the next trigger requests 3 again.
     */
    private int mCurPage = 1;
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        // Adapter position of the last visible row, refreshed in onScrolled and read when the
        // scroll state changes.
        private int lastVisibleItem;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (popOrderList.size() >= totalCount)
                return;
            // True when the last adapter item is on screen. For example, with 20 items and
            // position 19 visible, 19 + 1 == 20 and the next page is requested.
            if (lastVisibleItem + 1 == mPopOrderListAdapter.getItemCount()) {
                // 显示正在加载更多
                mPopOrderListAdapter.changeLoadMoreStatus(1);
                loadNextPage();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // This cast needs the RecyclerView to keep the LinearLayoutManager set in
            // bindListeners.
            lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        }
    };

    /**
     * The position indexes popOrderList directly, so adapter positions must match list indices.
     * Orders with a completed video are uploaded; any other order opens the recording screen.
     */
    private void handleItemClick(final int position) {

        final PopOrder order = popOrderList.get(position);
        if (order.isVideoCompleted()) {
            // On 4G the upload starts only after the user taps continue. The cancel button has no
            // listener and simply leaves the order unsent.
            if (StNetUtil.isNetwork4G(this)) {
                String title = getString(R.string.tip);
                String content = "您正在使用4G移动网络上传视频，是否继续？";
                showConfirmDialog(title, content, getString(R.string.cancel), "继续", null, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        uploadPopVideo(order);
                    }
                });
            } else {
                uploadPopVideo(order);
            }
        } else {
            PopOrderRecordVideoActivity.startActivity(this, order);
        }
    }

    private void loadNextPage() {
        queryPopOrderList(mCurPage + 1);
    }

    private void queryPopOrderList(final int page) {
        if (querying) {
            return;
        }

        querying = true;
        // Each call configures the helper and attaches a new listener. The final page parameter is
        // captured so onSuccess knows which page arrived.
        PopOrderListQueryHelper.config(this)
                .addListener(new IPopOrderListQueryListener() {
                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Status 0 resets the load-more indicator, so a later scroll to the end
                        // can try again.
                        mPopOrderListAdapter.changeLoadMoreStatus(0);
                        StToastUtil.showShort(PopOrderListActivity.this, msg);
                        querying = false;
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        mSwipeRefreshLayout.setRefreshing(false);
                        handleLoginTimeout();
                        querying = false;
                    }

                    @Override
                    public void onStart() {
                        // 下拉刷新不显示正在加载
                        if (!mSwipeRefreshLayout.isRefreshing()) {
                            showLoadingDialog(getString(R.string.msg_loading));
                        }
                    }

                    @Override
                    public void onSuccess(List<PopOrder> list, int total) {
                        closeLoadingDialog();
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The page is merged before mCurPage moves to it. For page 1 this also
                        // replaces the whole list.
                        appendPopOrderPage(page, list, total);
                        querying = false;
                        mCurPage = page;
                    }
                }).queryPopOrderList(page);
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, PopOrderListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );
    }

    @Override
    protected int getLayoutId() {
        return com.galravo.zxbc.R.layout.activity_pop_order_list;
    }

    /**
     * Wraps the single order in a list for the helper. The field is replaced on each upload, so
     * onPause and onDestroy cancel the most recent one.
     */
    private void uploadPopVideo(final PopOrder order) {
        List<PopOrder> list = new ArrayList<>();
        list.add(order);

        mPopOrderVideoFileListUploadHelper = PopOrderVideoFileListUploadHelper.config(this)
                .addListener(new IPopOrderVideoDirListOssUploadListener() {

                    // Passed to the upload dialog as its retry action and re-sends one file
                    // through the same helper.
                    private void retryUpload(UploadInfo uploadInfo) {
                        mPopOrderVideoFileListUploadHelper.reUpload(uploadInfo);
                    }

                    @Override
                    public void onCancelSuccess() {
                        closeUploadDialog();
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeUploadDialog();
                        StToastUtil.showShort(PopOrderListActivity.this, msg);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeUploadDialog();
                        handleLoginTimeout();
                    }

                    @Override
                    public void onStart(SparseArray<UploadInfo> uploadInfoSparseArray) {
                        // The dialog gets two actions: a cancel button that calls cancelUpload on
                        // the current helper, and retryUpload for single items.
                        showUploadDialog(uploadInfoSparseArray, new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View v) {
                                mPopOrderVideoFileListUploadHelper.cancelUpload();
                            }
                        }, this::retryUpload);
                    }

                    @Override
                    public void onUploadCompletion() {
                        closeUploadDialog();
                        StToastUtil.showShort(PopOrderListActivity.this, "上传成功");
                        // After a successful upload the order's local directory, keyed by
                        // recordId, is deleted. Page 1 is then reloaded.
                        PopOrderFileManager.getInstance()
                                .deletePopOrderDir(mContext, String.valueOf(order.getRecordId()));
                        refreshPopOrders();
                    }

                    @Override
                    public void onUploadInfoUpdate(SparseArray<UploadInfo> uploadInfoSparseArray) {
                        updateUploadDialog(uploadInfoSparseArray);
                    }
                });
        mPopOrderVideoFileListUploadHelper.uploadPopVideos(list);
    }

    protected void refreshPopOrders() {
        queryPopOrderList(1);
    }

    /**
     * Page 1 empties the list first; other pages append. Example: with total 25 and ten orders per
     * page, after page 3 the size is 25 >= 25, so status 2 ends further loading.
     */
    protected void appendPopOrderPage(int page,
                                      Collection<PopOrder> orderCollection,
                                      int total) {
        if (page == 1) {
            popOrderList.clear();
        }

        this.popOrderList.addAll(orderCollection);
        this.totalCount = total;

        if (popOrderList.size() >= total) {
            mPopOrderListAdapter.changeLoadMoreStatus(2); // 没有更多数据
        } else {
            mPopOrderListAdapter.changeLoadMoreStatus(0); // 重置状态
        }
    }

    @Override
    protected void bindListeners() {
        // Pull-to-refresh always reloads from page 1.
        mSwipeRefreshLayout.setOnRefreshListener(this::refreshPopOrders);

        mRecyclerView.addOnScrollListener(mOnScrollListener);
        // The scroll listener casts to LinearLayoutManager, so this must stay a
        // LinearLayoutManager.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter is given popOrderList itself, which later changes in place.
        mPopOrderListAdapter = new PopOrderListAdapter(this, popOrderList);
        mPopOrderListAdapter.setItemOperationListener(this::handleItemClick);
        mRecyclerView.setAdapter(mPopOrderListAdapter);
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        showTitleBar();
        setLeftClickListener(null);
        setTitleText("性格测试");
        // The right-hand icon opens the screen for creating a new order.
        setTitleRightIcon(com.galravo.zxbc.R.drawable.ic_pop_order_list_add, new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                PopOrderCreateActivity.startActivity(PopOrderListActivity.this);
            }
        });
    }

    @Override
    protected void initViews() {
        initTitleBar();
        mRecyclerView = findViewById(com.galravo.zxbc.R.id.recyclerView);
        mSwipeRefreshLayout = findViewById(com.galravo.zxbc.R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(com.galravo.zxbc.R.color.color0);
        mSwipeRefreshLayout.setProgressViewEndTarget(false, 150);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPopOrderVideoFileListUploadHelper != null)
            mPopOrderVideoFileListUploadHelper.cancelUpload();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen, including to the background, cancels any running upload.
        if (mPopOrderVideoFileListUploadHelper != null)
            mPopOrderVideoFileListUploadHelper.cancelUpload();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads page 1 on every resume, including when returning from the recording or creation
        // screens.
        refreshPopOrders();
    }
}
