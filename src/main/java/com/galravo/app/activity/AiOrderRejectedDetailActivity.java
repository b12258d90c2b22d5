/*
 * Shows why an order was rejected and lets the user re-record it. On creation the Order is read
 * from the intent and the rejection detail is queried by its record id. A success fills the audit
 * advice and reason lists and enables the record button. A failure disables the button and offers
 * going back or retrying. The record button opens the preparation screen for the same order.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.RejectedReason;
import com.galravo.sdk.business.helper.AiOrderRejectedDetailQueryHelper;
import com.galravo.sdk.business.listener.IAiOrderRejectedDetailQueryListener;
import com.galravo.zxbc.R;

import java.util.List;

public class AiOrderRejectedDetailActivity extends BaseActivity {

    private ConstraintLayout clAddedRecord;
    private TextView tvRejectedReasonContent;
    private TextView tvAuditAdviceContent;
    private TextView tvAddedRecordTitle;
    private TextView tvAddedRecordContent;
    private Button btnRecord;
    private Order order;

    public static void startActivity(Context context, Order order) {
        context.startActivity(new Intent(context, AiOrderRejectedDetailActivity.class)
                .putExtra("order", order)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The loading dialog opened in onStart is closed in every outcome callback, including login
     * timeout.
     */
    private void queryAiOrderRejectedDetail() {
        AiOrderRejectedDetailQueryHelper.config(AiOrderRejectedDetailActivity.this)
                .addListener(new IAiOrderRejectedDetailQueryListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess(int orderStatus, List<RejectedReason> rejectedReasonList) {
                        closeLoadingDialog();
                        btnRecord.setEnabled(true);
                        // The colour resource comes back as an ARGB int; toHexString plus
                        // substring(2) drops the alpha byte to leave RRGGBB, e.g. 0xFFE53935 gives
                        // "ffe53935" and then "e53935", quoted for the font tag. The result marks
                        // each entry with a coloured asterisk.
                        String color = "\"#" + Integer.toHexString(ContextCompat.getColor(AiOrderRejectedDetailActivity.this, R.color.color0)).substring(2) + "\"";
                        String pre = String.format("<font color=%s>*</font>", color);
                        tvAuditAdviceContent.setText("");
                        tvAuditAdviceContent.append(Html.fromHtml(pre));
                        // Status 2 means a full re-record, which hides the segment section; any
                        // other status is treated as segmented supplementary recording.
                        tvAuditAdviceContent.append(orderStatus == 2 ? "视频整段重录" : "视频分段补录");
                        clAddedRecord.setVisibility(orderStatus == 2 ? View.GONE : View.VISIBLE);
                        tvAddedRecordTitle.setVisibility(orderStatus == 2 ? View.GONE : View.VISIBLE);
                        tvAddedRecordContent.setVisibility(orderStatus == 2 ? View.GONE : View.VISIBLE);
                        btnRecord.setText(orderStatus == 2 ? "重  录" : "补  录");
                        // Both lists are cleared before appending, so a success after a retry does
                        // not duplicate entries.
                        tvRejectedReasonContent.setText("");
                        tvAddedRecordContent.setText("");
                        // Each reason adds its phase name to the supplementary list and "phase:
                        // reason" to the reason list, one per line. An empty list leaves both
                        // views blank.
                        for (int i = 0; i < rejectedReasonList.size(); i++) {
                            tvAddedRecordContent.append(Html.fromHtml(pre));
                            tvAddedRecordContent.append(rejectedReasonList.get(i).getBigPhaseName());
                            tvAddedRecordContent.append("\n");

                            tvRejectedReasonContent.append(Html.fromHtml(pre));
                            tvRejectedReasonContent.append(rejectedReasonList.get(i).getBigPhaseName());
                            tvRejectedReasonContent.append(": ");
                            tvRejectedReasonContent.append(rejectedReasonList.get(i).getReason());
                            tvRejectedReasonContent.append("\n");
                        }
                    }

                    @Override
                    public void onFailure(long errorCode, String message) {
                        closeLoadingDialog();
                        btnRecord.setEnabled(false);
                        showConfirmDialog(getString(com.galreza.cv.R.string.tip), message, getString(com.galreza.cv.R.string.backToPrePage), getString(com.galreza.cv.R.string.retryAgain), new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View view) {
                                finish();
                            }
                        }, new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View view) {
                                queryAiOrderRejectedDetail();
                            }
                        });
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        handleLoginTimeout();
                    }
                }).queryAiOrderRejectedDetail(order.getOrderRecordId());
    }

    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.btn_record: {
                    AiOrderPrepareRecordActivity.startActivity(AiOrderRejectedDetailActivity.this, order,false);
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void bindListeners() {
        btnRecord.setOnClickListener(mOnNonDoubleClickListener);
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        showTitleBar();
        setLeftClickListener(null);
        setTitleText("驳回详情");
        refreshTitleBar();
    }

    /**
     * initViews sets up the title bar itself before looking up the views.
     */
    @Override
    protected void initViews() {
        initTitleBar();
        clAddedRecord = findViewById(R.id.cl_addedRecord);
        tvRejectedReasonContent = findViewById(R.id.tv_rejectedReasonContent);
        tvAuditAdviceContent = findViewById(R.id.tv_auditAdviceContent);
        tvAddedRecordTitle = findViewById(R.id.tv_addedRecordTitle);
        tvAddedRecordContent = findViewById(R.id.tv_addedRecordContent);
        btnRecord = findViewById(R.id.btn_record);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order must be read before the query, which dereferences it for the record id.
        order = (Order) getIntent().getSerializableExtra("order");
        queryAiOrderRejectedDetail();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_order_rejected_detail;
    }
}
