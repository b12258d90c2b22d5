/*
 * Paged, searchable order list with pull-to-refresh. Loads go through getListData into
 * queryOrderList, which lets one request run at a time. On success it hands the page to
 * showOrderPage, which replaces (page 1) or extends the shared orders list and sets the adapter's
 * load-more state. Page 1 is reloaded with an empty search on each onResume and on
 * pull-to-refresh. The scroll listener asks for mCurPage + 1 with the current search text when the
 * last row shows and more remain. Subclasses can change the list type by overriding getListData
 * and set up the title and adapter in initData.
 */
package com.galravo.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galravo.app.adapter.BaseAiOrderListAdapter;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.ListType;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.helper.AiOrderListQueryHelper;
import com.galravo.sdk.business.listener.IAiOrderListQueryListener;
import com.galravo.zxbc.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Desc:   AI订单列表
 */
public class AiOrderListActivity extends BaseActivity {
    protected SwipeRefreshLayout refreshLayout;
    private EditText etName;
    private ImageView ivSearch;
    protected RecyclerView recyclerView;
    protected BaseAiOrderListAdapter orderAdapter;
    /**
     * Advanced only when a page query succeeds, so after a failed next-page load the same page is
     * requested again.
     */
    private int mCurPage = 1;// 订单列表当前页
    /**
     * Set when a query starts and cleared in every result callback; volatile so each read sees the
     * latest write.
     */
    protected volatile boolean isQuerying;

    private InputMethodManager imm;
    protected List<Order> orders = new ArrayList<>();
    /**
     * Total from the last successful query; compared with orders.size() to decide whether more
     * pages exist.
     */
    private int totalCount;
    /**
     * Search text of the current listing, reused by loadNextPage so later pages keep the same
     * filter.
     */
    private String searchContent;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_order_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        initData();
    }

    /**
     * Runs once the views and listeners are set up; each list sets its title bar and rows here.
     */
    protected void initData() {
    }

    /**
     * Separates the rows of the order list.
     */
    protected void setupRecyclerView() {
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    protected void hideKeyboard() {
        imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOrderList();
    }

    /**
     * 查询订单列表
     *
     * @param type 查询类型
     */
    protected void queryOrderList(final ListType type, final int page, final String searchContent) {
        // A call made while another query runs is dropped, not queued; this also stops repeated
        // scroll events from firing duplicate next-page loads.
        if (isQuerying) {
            return;
        }
        isQuerying = true;
        this.searchContent = searchContent;
        AiOrderListQueryHelper.config(this)
                .addListener(new IAiOrderListQueryListener() {
                    @Override
                    public void onStart() {
                        // During pull-to-refresh the layout's own spinner shows progress, so the
                        // dialog is skipped.
                        if (!refreshLayout.isRefreshing()) {
                            showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                        }
                    }

                    @Override
                    public void onSuccess(int total, List<Order> orders) {
                        closeLoadingDialog();
                        refreshLayout.setRefreshing(false);
                        // The orders parameter shadows the field; showOrderPage merges this page
                        // into the field. mCurPage is set after that, so it always names the last
                        // page shown.
                        showOrderPage(page, orders, total);
                        isQuerying = false;
                        mCurPage = page;
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        //刷新控件停止加载
                        refreshLayout.setRefreshing(false);
                        handleLoginTimeout();
                        // Clearing the flag in each callback matters: a callback that left it set
                        // would block every later load.
                        isQuerying = false;
                    }

                    @Override
                    public void onFailure(long errorCode, String errorMsg) {
                        closeLoadingDialog();
                        refreshLayout.setRefreshing(false);
                        StToastUtil.showShort(AiOrderListActivity.this, errorMsg);
                        isQuerying = false;
                    }

                })
                .queryAiOrderList(type.getValue(), page, searchContent);
    }

    protected void refreshOrderList() {
        getListData(1, "");
        etName.setText("");
    }

    /**
     * Page 1 clears the selection and list first, so a refresh or new search replaces rather than
     * appends. With total 25 and pages of 10, 10 and 5, the size reaches 25 on the third page and
     * the status becomes 2; before that it stays 0.
     */
    protected void showOrderPage(int page, Collection<Order> orders, int total) {
        hideKeyboard();
        if (page == 1) {
            orderAdapter.clearSelectedOrder();
            this.orders.clear();
        }
        this.orders.addAll(orders);
        totalCount = total;
        // 2：没有更多数据，0：还有更多数据
        if (this.orders.size() >= total) {
            orderAdapter.changeLoadMoreStatus(2);
        } else {
            orderAdapter.changeLoadMoreStatus(0);
        }
    }

    /**
     * 加载列表下一页数据
     */
    private void loadNextPage() {
        getListData(mCurPage + 1, searchContent);
    }

    /**
     * onScrolled records the last visible adapter position. On any scroll state change, if fewer
     * than totalCount orders are held and that position is the adapter's final item, the footer
     * shows status 1 and the next page is requested.
     */
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {

        private int lastVisibleItem;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (orders.size() >= totalCount) {
                return;
            }
            if (lastVisibleItem + 1 == orderAdapter.getItemCount()) {
                // 1：正在加载更多
                orderAdapter.changeLoadMoreStatus(1);
                loadNextPage();
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The cast relies on the LinearLayoutManager set in bindListeners.
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
        }
    };

    /**
     * 绑定事件
     */
    @Override
    protected void bindListeners() {
        //刷新控件刷新时的监听事件
        refreshLayout.setOnRefreshListener(this::refreshOrderList);

        // The layout manager is set just below, before any scroll can reach onScrolled.
        recyclerView.addOnScrollListener(mOnScrollListener);

        //设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        ivSearch.setOnClickListener(mOnNonDoubleClickListener);
    }

    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.iv_search: {
                    searchAfterVerifyInput();
                    break;
                }
                default: {

                }
            }
        }

        private void searchAfterVerifyInput() {
            // Only non-empty text starts a search, always from page 1; empty text shows a toast
            // and sends no query.
            searchContent = etName.getText().toString();
            if (TextUtils.isEmpty(searchContent)) {
                StToastUtil.showShort(AiOrderListActivity.this, "输入内容不能为空");
            } else {
                searchList(searchContent);
            }
        }
    };

    /**
     * In this class every load uses the default list type.
     */
    public void getListData(int page, String searchContent) {
        queryOrderList(ListType.TYPE_DEFAULT, page, searchContent);
    }

    public void searchList(String searchContent) {
        getListData(1, searchContent);
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        initTitleBarMenu();
    }

    @Override
    protected void initViews() {
        //初始化标题栏
        initTitleBar();
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        etName = findViewById(R.id.et_name);
        ivSearch = findViewById(R.id.iv_search);
        recyclerView = findViewById(R.id.recyclerView);

        refreshLayout.setColorSchemeResources(R.color.color0);
        // The refresh spinner stops 150 pixels from the top, with no scaling.
        refreshLayout.setProgressViewEndTarget(false, 150);
    }
}
