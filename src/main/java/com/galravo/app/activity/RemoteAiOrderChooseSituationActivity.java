/*
 * Lets the user pick one of five recording scenes for an order and, after checks, opens a remote
 * video room. The order and a TTS speed arrive as intent extras. initViews selects the first
 * scene, and each tap on a scene view goes through setTextViewStatus, which keeps one view
 * selected and records its index in mCurrentSituation. The confirm button requests camera and
 * microphone permission and checks that index 0 is chosen exactly when the order's isSamePerson is
 * true. It then locks the scene on the server, fetches room credentials and starts
 * RemoteVideoRoomActivity.
 */
package com.galravo.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galreza.cv.R;
import com.galravo.base.activity.StBaseActivity;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StToastUtil;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.helper.RoomInfoQueryHelper;
import com.galravo.sdk.business.helper.SelectSceneHelper;
import com.galravo.sdk.business.listener.IRoomInfoQueryListener;
import com.galravo.sdk.business.listener.ISelectSceneListener;

public class RemoteAiOrderChooseSituationActivity extends BaseActivity {

    private TextView tvSituation1;
    private TextView tvSituation2;
    private TextView tvSituation3;
    private TextView tvSituation4;
    private TextView tvSituation5;
    /**
     * Scene views in display order. An array index is the value stored in mCurrentSituation, and
     * that index plus one is sent to the server as the scene number.
     */
    private TextView[] tvSituationArray;
    private Button btnConfirm;
    private Order order;
    /**
     * Index 0 to 4 of the selected scene; it starts at 0 because initViews selects tvSituation1.
     */
    private int mCurrentSituation;
    /**
     * TTS speed from the intent, 0 if absent, passed unchanged to the video room.
     */
    private int ttsSpeed;

    /**
     * Shared by all six clickable views and dispatched by view id.
     */
    private OnNonDoubleClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            // The scene views use ids from com.galravo.zxbc.R, while the confirm button uses R
            // from com.galreza.cv.
            switch (v.getId()) {
                case com.galravo.zxbc.R.id.tv_situation1:
                    setTextViewStatus(tvSituation1);
                    break;
                case com.galravo.zxbc.R.id.tv_situation2:
                    setTextViewStatus(tvSituation2);
                    break;
                case com.galravo.zxbc.R.id.tv_situation3:
                    setTextViewStatus(tvSituation3);
                    break;
                case com.galravo.zxbc.R.id.tv_situation4:
                    setTextViewStatus(tvSituation4);
                    break;
                case com.galravo.zxbc.R.id.tv_situation5:
                    setTextViewStatus(tvSituation5);
                    break;
                case R.id.btn_confirm:
                    checkEffectivePermission();
                    break;
            }
        }
    };

    /**
     * Both permissions must be granted before any scene check. Index 0 is the same-person scene:
     * it is accepted only when order.isSamePerson() is true, and any other index only when it is
     * false. A mismatch shows a toast and sends nothing. Accepted choices always start with status
     * 0.
     */
    private void checkEffectivePermission() {
        checkPermissions(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, new StBaseActivity.IPermissionRequestListener() {
            @Override
            public void onPermissionsGranted() {
                if (order.isSamePerson()) {//同一个人
                    if (mCurrentSituation == 0) {//选择的是同一人场景
                        confirmScene(0);
                    } else {
                        StToastUtil.showShort(RemoteAiOrderChooseSituationActivity.this, "系统检测到投被保人为同一人，请您重新选择正确的场景");
                    }
                } else {//不是同一个人
                    if (mCurrentSituation == 0) {//选择的是同一人场景
                        StToastUtil.showShort(RemoteAiOrderChooseSituationActivity.this, "系统检测到投被保人不为同一人，请您重新选择正确的场景");
                    } else {
                        confirmScene(0);
                    }
                }
            }

            @Override
            public void onPermissionsDenied(String[] permissions) {
                StToastUtil.showShort(RemoteAiOrderChooseSituationActivity.this, "请前往打开相机和麦克风权限");
            }
        });
    }

    /**
     * 锁定场景
     */
    private void confirmScene(int status) {
        //确定当前场景
        SelectSceneHelper.config(this)
                .addListener(new ISelectSceneListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(R.string.msg_loading));
                    }

                    @Override
                    public void onFailure(long code, final String msg) {
                        closeLoadingDialog();
                        // Failure code 2908 brings up a dialog asking whether to force-stop the
                        // recording in progress and restart. Only its confirm listener is set, and
                        // it resends the request with status 1. Example: scene index 2 first goes
                        // out as scene 3 with status 0, then as scene 3 with status 1.
                        if (code == 2908) {
                            showConfirmDialog(getString(R.string.tip), "检测订单在双录录制中，是否强制终止，重新开始双录？", "取消", "确认", null, new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    confirmScene(1);
                                }
                            });
                        } else {
                            StToastUtil.showShort(RemoteAiOrderChooseSituationActivity.this, msg);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // The room query runs only after the scene has been locked.
                        closeLoadingDialog();
                        getRemoteRoomInfo();
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        handleLoginTimeout();
                    }
                })
                .selectScene(order.getOrderRecordId(), mCurrentSituation + 1, status);
    }

    /**
     * Fetches room credentials for the order and packs them into RemoteRoomInfo. That object goes
     * to RemoteVideoRoomActivity together with the order, ttsSpeed and the scene index.
     */
    private void getRemoteRoomInfo() {
        RoomInfoQueryHelper.config(this)
                .addListener(new IRoomInfoQueryListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(R.string.msg_loading));
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        StToastUtil.showShort(RemoteAiOrderChooseSituationActivity.this, msg);
                    }

                    @Override
                    public void onSuccess(String roomId, String userId, String userSig, String privateMapKey, int rciId, String wechatUrl) {
                        closeLoadingDialog();

                        // roomId arrives as a String but is stored as an int, so it must be
                        // decimal digits within int range, or Integer.parseInt throws
                        // NumberFormatException.
                        RemoteRoomInfo remoteRoomInfo = new RemoteRoomInfo();
                        remoteRoomInfo.setUserId(userId)
                                .setRoomId(Integer.parseInt(roomId))
                                .setUserSig(userSig)
                                .setPrivateMapKey(privateMapKey)
                                .setRciId(rciId)
                                .setWeChatUrl(wechatUrl);

                        // This activity stays open after launching the room.
                        RemoteVideoRoomActivity.startActivity(RemoteAiOrderChooseSituationActivity.this, order, ttsSpeed, remoteRoomInfo, mCurrentSituation);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        handleLoginTimeout();
                    }
                })
                .queryRoomInfo(order.getOrderRecordId());
    }

    private void initData() {
        // getSerializableExtra returns null when the extra is missing. Later calls to
        // order.isSamePerson() and order.getOrderRecordId() rely on the extra being present.
        order = (Order) getIntent().getSerializableExtra("order");
        ttsSpeed = getIntent().getIntExtra("ttsSpeed", 0);
    }

    private void setTextViewSelected(TextView focusTv) {
        focusTv.setSelected(true);
        focusTv.setTextColor(getResources().getColor(com.galravo.zxbc.R.color.color0));
    }

    /**
     * Walks all five views: the matching one is selected and its index saved, and the rest are
     * unselected. Example: tapping tvSituation4 sets mCurrentSituation to 3 and clears the other
     * four. If focusTv is not in the array, all are cleared and the index is left unchanged.
     */
    private void setTextViewStatus(TextView focusTv) {
        for (int i = 0; i < tvSituationArray.length; i++) {
            if (tvSituationArray[i] == focusTv) {
                setTextViewSelected(focusTv);
                mCurrentSituation = i;
            } else {
                setTextViewUnSelected(tvSituationArray[i]);
            }
        }
    }

    private void setTextViewUnSelected(TextView textView) {
        textView.setSelected(false);
        textView.setTextColor(getResources().getColor(com.galravo.zxbc.R.color.color24));
    }

    /**
     * The keys "order" and "ttsSpeed" are the ones initData reads; FLAG_ACTIVITY_NEW_TASK allows a
     * non-Activity context.
     */
    public static void startActivity(Context context, Order order, int ttsSpeed) {
        Intent intent = new Intent(context, RemoteAiOrderChooseSituationActivity.class);
        intent.putExtra("order", order);
        intent.putExtra("ttsSpeed", ttsSpeed);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before the base onCreate runs, so order and ttsSpeed are already set
        // during any setup it triggers.
        initData();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return com.galravo.zxbc.R.layout.activity_ai_order_prepare_remote_choose_situation;
    }

    @Override
    protected void bindListeners() {
        // Every view gets the same listener, which tells them apart by id.
        tvSituation1.setOnClickListener(mOnNonDoubleClickListener);
        tvSituation2.setOnClickListener(mOnNonDoubleClickListener);
        tvSituation3.setOnClickListener(mOnNonDoubleClickListener);
        tvSituation4.setOnClickListener(mOnNonDoubleClickListener);
        tvSituation5.setOnClickListener(mOnNonDoubleClickListener);
        btnConfirm.setOnClickListener(mOnNonDoubleClickListener);
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        initTitleBar();
        setLeftClickListener(null);
        setTitleText("双录场景");
    }

    /**
     * The array must be built before setTextViewStatus, which loops over it. Selecting
     * tvSituation1 makes index 0 the default.
     */
    @Override
    protected void initViews() {
        initTitle();
        tvSituation1 = findViewById(com.galravo.zxbc.R.id.tv_situation1);
        tvSituation2 = findViewById(com.galravo.zxbc.R.id.tv_situation2);
        tvSituation3 = findViewById(com.galravo.zxbc.R.id.tv_situation3);
        tvSituation4 = findViewById(com.galravo.zxbc.R.id.tv_situation4);
        tvSituation5 = findViewById(com.galravo.zxbc.R.id.tv_situation5);
        tvSituationArray = new TextView[]{tvSituation1, tvSituation2, tvSituation3, tvSituation4, tvSituation5};
        btnConfirm = findViewById(R.id.btn_confirm);

        setTextViewStatus(tvSituation1);
    }
}
