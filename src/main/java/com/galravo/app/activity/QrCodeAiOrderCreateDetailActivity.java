/*
 * Builds a detail form from the order information fetched for a scanned QR code, adds a required
 * recording-location field, and turns the submission into a new order. On create, initData reads
 * the qrCodeInfo extra, appends the location input and queries the order JSON. A non-empty result
 * is rendered and kept in orderInfo; otherwise the submit view is hidden. submit merges the
 * trimmed location into that JSON under a supplementary-info object and sends it to createAiOrder.
 * If the server reports that the task already exists, the user chooses between cancelling and
 * overwriting, and each successful create or overwrite ends in showCreateSuccessDialog.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galreza.cv.R;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.helper.AiOrderCoverOrCancelCreateHelper;
import com.galravo.sdk.business.helper.AiOrderCreateHelper;
import com.galravo.sdk.business.helper.QrCodeOrderInfoQueryHelper;
import com.galravo.sdk.business.listener.IAiOrderCoverOrCancelCreateListener;
import com.galravo.sdk.business.listener.IAiOrderCreateListener;
import com.galravo.sdk.business.listener.IQrCodeOrderInfoQueryListener;
import com.galravo.sdk.util.AiOrderFileManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码查询后获得的详情页面,多了双录地点信息
 */
public class QrCodeAiOrderCreateDetailActivity extends BaseAiOrderDetailActivity {

    /**
     * Raw order JSON from the QR query. It stays null until a non-empty query result arrives, and
     * submit parses it as the base of the create request.
     */
    private String orderInfo;

    /**
     * Recording-location input created in initData; submit requires it to be non-blank after
     * trimming.
     */
    private EditText etAddress;

    /**
     * Sends a cover-or-cancel request for an order whose task already exists. With type 1 a
     * success opens the create-success dialog; with any other type, such as the 2 sent from the
     * duplicate-task dialog, it only shows a cancelled toast. The loading dialog opens on start
     * and closes on every outcome.
     */
    private void coverOrCancelCreateAiOrder(final Order order,int type){
        AiOrderCoverOrCancelCreateHelper.config(this)
                .addListener(new IAiOrderCoverOrCancelCreateListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(R.string.msg_loading));
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        StToastUtil.showShort(QrCodeAiOrderCreateDetailActivity.this, msg);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        handleLoginTimeout();
                    }

                    @Override
                    public void onSuccess() {
                        closeLoadingDialog();
                        if(type==1){
                            showCreateSuccessDialog(order);
                        }else{
                            StToastUtil.showShort(QrCodeAiOrderCreateDetailActivity.this,"已取消成功");
                        }
                    }
                })
                .coverOrCancelCreateAiOrder(order.getOrderRecordId(),type);
    }

    /**
     * Posts the merged order JSON. When taskExist is true, a confirm dialog offers to overwrite:
     * its first listener, listed with the cancel label, sends type 2, and its second, listed with
     * the confirm label, sends type 1. Without an existing task it goes straight to the success
     * dialog.
     */
    private void createAiOrder(String orderInfo){
        AiOrderCreateHelper.config(this)
                .addListener(new IAiOrderCreateListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(R.string.msg_loading));
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        StToastUtil.showShort(QrCodeAiOrderCreateDetailActivity.this, msg);
                    }

                    @Override
                    public void onSuccess(boolean taskExist, final Order order) {
                        closeLoadingDialog();
                        if (taskExist) {//任务重复
                            showConfirmDialog(getString(R.string.tip), "任务已存在,继续创建任务会覆盖当前信息,您确定要覆盖吗?", getString(R.string.cancel), getString(R.string.confirm), new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    coverOrCancelCreateAiOrder(order,2);
                                }
                            }, new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    coverOrCancelCreateAiOrder(order, 1);
                                }
                            });
                        } else {
                            showCreateSuccessDialog(order);
                        }
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        handleLoginTimeout();
                    }
                })
                .createAiOrder(orderInfo);
    }

    /**
     * The location field is added before the query starts, so it is present however the query
     * ends.
     */
    private void initData(){
        String qrCodeInfo=getIntent().getStringExtra("qrCodeInfo");

        addSectionTitle("补充信息");
        //地址
        etAddress=addEditItem("双录地点","",true);

        queryQrCodeOrderInfo(qrCodeInfo);

    }

    /**
     * 查询二维码对应的订单信息
     */
    private void queryQrCodeOrderInfo(String qrCodeInfo){
        // On failure or an empty result the submit view is hidden, which keeps submit from being
        // offered while orderInfo is unset; a login timeout is handed to handleLoginTimeout.
        QrCodeOrderInfoQueryHelper.config(this)
                .addListener(new IQrCodeOrderInfoQueryListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(R.string.msg_loading));
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        StToastUtil.showShort(QrCodeAiOrderCreateDetailActivity.this, msg);
                        submitView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        handleLoginTimeout();
                    }

                    @Override
                    public void onSuccess(String result) {
                        closeLoadingDialog();
                        // TextUtils.isEmpty treats both null and "" as empty, so either result
                        // hides submit.
                        if (TextUtils.isEmpty(result)) {
                            submitView.setVisibility(View.GONE);
                        } else {
                            //解析
                            showOrderInfo(result);
                            orderInfo=result;
                        }


                    }
                })
                .queryQrCodeOrderInfo(qrCodeInfo);
    }

    /**
     * 返回列表 opens the wait-to-record list. The confirm label first writes the order to a text file
     * keyed by its orderRecordId through AiOrderFileManager, then opens the recording preparation
     * screen. Both paths finish this activity, so back navigation does not return to the filled
     * form.
     */
    private void showCreateSuccessDialog(final Order order){
        showConfirmDialog("创建成功", "是否立即开始录制？", "返回列表", getString(R.string.confirm)
                , new OnNonDoubleClickListener() {//返回
                    @Override
                    public void onNonDoubleClick(View v) {
                        AiOrderListWait2RecordActivity.startActivity(QrCodeAiOrderCreateDetailActivity.this);
                        finish();
                    }
                }, new OnNonDoubleClickListener() {//开始录制

                    @Override
                    public void onNonDoubleClick(View v) {
                        AiOrderFileManager.getInstance().write2AiOrderTxtFile(mContext, String.valueOf(order.getOrderRecordId()), order);

                        AiOrderPrepareRecordActivity.startActivity(QrCodeAiOrderCreateDetailActivity.this, order, false);
                        finish();
                    }
                });
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context; qrCodeInfo is the extra
     * that initData reads back.
     */
    public static void startActivity(Context context,String qrCodeInfo){
        context.startActivity(new Intent(context, QrCodeAiOrderCreateDetailActivity.class)
                .putExtra("qrCodeInfo",qrCodeInfo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void submit() {
        // A blank or whitespace-only address stops here with a toast, and no request is sent.
        String address=etAddress.getText().toString().trim();
        if(TextUtils.isEmpty(address)){
            StToastUtil.showShort(this,"双录地点未填写");
            return;
        }

        // Example: orderInfo {"name":"x"} with address " Room 5 " becomes
        // {"name":"x","补充信息":{"双录地点":"Room 5"}}. If orderInfo is not valid JSON, the JSONException
        // is only printed and no order is created.
        try {
            JSONObject jsonObject=new JSONObject(orderInfo);
            JSONObject jsonPatchInfo=new JSONObject();
            jsonPatchInfo.put("双录地点",address);

            jsonObject.put("补充信息",jsonPatchInfo);

            createAiOrder(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        setTitleText("填写双录相关信息");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
    }
}
