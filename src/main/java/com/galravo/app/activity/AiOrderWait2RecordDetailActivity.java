/*
 * Shows the detail of one AI order still awaiting recording. The order record id arrives as an
 * intent extra and is sent to a query helper once the base setup in onCreate has run. Non-empty
 * result text is handed to showOrderDetail; empty text, a failure toast or a login timeout leaves
 * the detail view hidden.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galreza.cv.R;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.helper.AiOrderWait2RecordDetailQueryHelper;
import com.galravo.sdk.business.listener.IAiOrderWait2RecordDetailQueryListener;

public class AiOrderWait2RecordDetailActivity extends BaseAiOrderDetailActivity {

    private long orderRecordId;

    @Override
    protected void initExtra() {

    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();

        setTitleText("保单详情");
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        // Hidden from the start, so nothing shows until a successful query returns non-empty data.
        detailView.setVisibility(View.GONE);
    }

    private void initData() {
        // A missing extra yields -1, which is still passed to the query unchanged.
        orderRecordId = getIntent().getLongExtra("orderRecordId", -1);
    }

    public static void startActivity(Context context, long orderRecordId) {
        context.startActivity(new Intent(context, AiOrderWait2RecordDetailActivity.class)
                .putExtra("orderRecordId", orderRecordId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the query below, which sends orderRecordId; until then the field holds
        // 0.
        initData();

        queryAiOrderWait2RecordDetail();
    }

    private void queryAiOrderWait2RecordDetail() {
        AiOrderWait2RecordDetailQueryHelper.config(this)
                .addListener(new IAiOrderWait2RecordDetailQueryListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess(String data) {
                        closeLoadingDialog();

                        if (TextUtils.isEmpty(data)) {
                            detailView.setVisibility(View.GONE);
                        } else {
                            showOrderDetail(data);
                        }
                    }

                    @Override
                    public void onFailure(long errorCode, String message) {
                        closeLoadingDialog();

                        StToastUtil.showShort(AiOrderWait2RecordDetailActivity.this, message);

                        detailView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();

                        // The detail view stays hidden here; handleLoginTimeout takes over from
                        // this point.
                        handleLoginTimeout();
                    }
                }).queryAiOrderWait2RecordDetail(orderRecordId);
    }
}
