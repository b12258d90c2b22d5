/*
 * Lists the products of one tab at a time, fetched from the server page by page and appended as
 * the list scrolls, and returns the tapped product to the caller. A tab click sets productType and
 * queries page 1. Each reply for the still-chosen tab replaces the list on page 1 or appends to it
 * otherwise, and records the page and the server total that the scroll listener compares against.
 * isQuerying stops the scroll listener from starting a second query while one is pending.
 */
package com.galravo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StDeviceInfoUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.constant.Constant;
import com.galravo.sdk.business.helper.InsuranceProductListQueryHelper;
import com.galravo.sdk.business.listener.IInsuranceProductListQueryListener;
import com.galravo.zxbc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择产品: the individual main-cover products of the chosen kind (tabs), a page at a time as the
 * list scrolls; the chosen product goes back under the Constant.INSURANCE_PRODUCT_* keys.
 */
public class PaperAiOrderProductSelectActivity extends BaseActivity {
    /**
     * The page size sent with each query; with 25 products in total, pages 1 to 3 hold 10, 10 and
     * 5.
     */
    private static final int PER_PAGE = 10;
    private static final int INSURE_TYPE_INDIVIDUAL = 1;
    private static final int RISK_TYPE_MAIN = 1;

    private LinearLayout llTabs;
    private ListView lvProduct;
    /**
     * Backs the adapter and holds every row loaded so far for the current tab.
     */
    private final List<JSONObject> products = new ArrayList<>();
    private ArrayAdapter<JSONObject> productAdapter;

    /** The value of the chosen tab (Constant.getInsuranceTabNameIndex), 0 = all kinds. */
    private int productType;
    /**
     * curPage is the last page loaded and totalCount the server's total for the tab; both change
     * only on a successful reply.
     */
    private int curPage, totalCount;
    /**
     * True from a query's start until its reply, whether success or failure.
     */
    private boolean isQuerying;

    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PaperAiOrderProductSelectActivity.class), requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paper_ai_order_product_select;
    }

    @Override
    protected void bindViews() {
        llTabs = findViewById(R.id.ll_tabs);
        lvProduct = findViewById(R.id.lv_product);
    }

    @Override
    protected void initViews() {
        initTitleBar();
        showTitleLeft();
        setTitleText("选择产品");
        List<String> tabNames = Constant.getInsuranceTabNameList();
        int padding = StDeviceInfoUtil.dip2px(this, 12);
        for (int i = 0; i < tabNames.size(); i++) {
            TextView tab = new TextView(this);
            tab.setText(tabNames.get(i));
            tab.setPadding(padding, padding, padding, padding);
            // A final copy for the listener, since i itself keeps changing.
            int index = i;
            tab.setOnClickListener(new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    selectTab(index);
                }
            });
            llTabs.addView(tab);
        }
        // Resource 0 is unused because getView inflates the two-line system row itself, reusing
        // convertView when one is given.
        productAdapter = new ArrayAdapter<JSONObject>(this, 0, products) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Name on the first line and product kind on the second; a missing key shows as
                // empty.
                View v = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                ((TextView) v.findViewById(android.R.id.text1)).setText(getItem(position).optString("productName"));
                ((TextView) v.findViewById(android.R.id.text2)).setText(getItem(position).optString("productTypeName"));
                return v;
            }
        };
        lvProduct.setAdapter(productAdapter);
    }

    @Override
    protected void bindListeners() {
        lvProduct.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject product = products.get(position);
            // The type code goes back as an int, along with the code, name and type name.
            setResult(RESULT_OK, new Intent()
                    .putExtra(Constant.INSURANCE_PRODUCT_CODE, product.optString("productCode"))
                    .putExtra(Constant.INSURANCE_PRODUCT_NAME, product.optString("productName"))
                    .putExtra(Constant.INSURANCE_PRODUCT_TYPE, product.optInt("productType"))
                    .putExtra(Constant.INSURANCE_PRODUCT_TYPE_NAME, product.optString("productTypeName")));
            finish();
        });
        // The next page loads when the last row comes into view and the server has more.
        lvProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 10 of 25 rows loaded and the last row visible, page 2 is requested; at 25
                // of 25 nothing more loads. totalItemCount > 0 keeps an empty list from triggering
                // a load.
                if (!isQuerying && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && products.size() < totalCount) {
                    queryProductList(curPage + 1);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the first tab and loads its first page when the screen opens.
        selectTab(0);
    }

    private void selectTab(int index) {
        // Each tab position maps to its type value through the index array, so the name list and
        // the index array share one order.
        productType = Constant.getInsuranceTabNameIndex()[index];
        // Only the chosen tab takes the highlight color.
        for (int i = 0; i < llTabs.getChildCount(); i++) {
            ((TextView) llTabs.getChildAt(i)).setTextColor(getResources().getColor(i == index ? R.color.color0 : R.color.text_main));
        }
        // Page 1 replaces the list when it returns; until then the previous tab's rows stay on
        // screen.
        queryProductList(1);
    }

    /**
     * A reply for a tab that is no longer chosen is dropped.
     */
    private void queryProductList(int page) {
        isQuerying = true;
        // The type at send time, compared with productType on reply to detect a tab change.
        int type = productType;
        // Asks for PER_PAGE rows of the given page, filtered by the tab's type and the fixed
        // insure and risk types.
        InsuranceProductListQueryHelper.config(this)
                .addListener(new IInsuranceProductListQueryListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess(int total, List<String> productList) {
                        closeLoadingDialog();
                        // Cleared before the tab check, so a dropped reply still frees the scroll
                        // listener.
                        isQuerying = false;
                        if (type != productType) {
                            return;
                        }
                        // Page 1 replaces the list; later pages are appended.
                        if (page == 1) {
                            products.clear();
                        }
                        for (String product : productList) {
                            try {
                                // An entry that is not valid JSON is logged and skipped, so fewer
                                // rows than requested can arrive.
                                products.add(new JSONObject(product));
                            } catch (JSONException e) {
                                CLog.e(e.getMessage());
                            }
                        }
                        curPage = page;
                        totalCount = total;
                        productAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        // curPage is left unchanged, so the next scroll asks for the same page
                        // again.
                        isQuerying = false;
                        StToastUtil.showShort(PaperAiOrderProductSelectActivity.this, msg);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        isQuerying = false;
                        handleLoginTimeout();
                    }
                })
                .queryInsuranceProductList(PER_PAGE, page, type, INSURE_TYPE_INDIVIDUAL, RISK_TYPE_MAIN);
    }
}
