/*
 * Screen shown after a dual recording ends. It reads the Video and a remote flag from the intent,
 * then checks the saved file through StVideoValidityCheckHelper. A valid file gets a toast. An
 * invalid one is reported through ErrorVideoInfoReportHelper with device details and gets a dialog
 * whose button deletes the video's directory and closes the screen. Playback is hidden for remote
 * videos and the back key is ignored, so the user moves on through the on-screen buttons.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galravo.base.business.helper.StVideoValidityCheckHelper;
import com.galravo.base.business.listener.IStVideoValidityCheckListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StDateUtil;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.ErrorVideoInfoReportHelper;
import com.galravo.sdk.business.listener.IErrorVideoInfoReportListener;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;

/**
 * Desc:   双录完成
 */
public class AiOrderFinishActivity extends BaseActivity {
    //双录视频数据
    private Video mVideo;
    //是不是展示的远程办理的视频
    private boolean remoteVideo;
    private Button btnPlayBack;
    private Button btnEnterWait2UploadList;

    /**
     * Shared by both buttons and dispatched by view id. Playback opens the player for this order
     * record and video index and keeps this screen underneath. The list button opens the
     * wait-to-upload list and finishes this screen.
     */
    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.btn_playback:
                    long videoIndex = mVideo.getVideoIndex();
                    //播放界面
                    VideoPlayerActivity.startActivity(AiOrderFinishActivity.this,
                            mVideo.getOrderRecordId(), videoIndex);
                    break;
                case R.id.btn_enterWait2UploadList:
                    AiOrderListWait2UploadActivity.startActivity(AiOrderFinishActivity.this);
                    finish();
                    break;
            }
        }
    };

    /**
     * 校验视频的有效性
     */
    private void checkVideoValidity() {
        // The duration is multiplied by 1000L, so the product is a long; a duration of 90 is
        // passed as 90000. The file checked is the one AiOrderFileManager finds for the stored
        // username (empty when absent), the order record id as text and the video index.
        StVideoValidityCheckHelper.config(this)
                .setVideoDuration(mVideo.getVideoDuration() * 1000L)
                .addListener(new IStVideoValidityCheckListener() {
                    @Override
                    public void onFailure(long errorCode, String errorMsg) {
                        closeProgressDialog();
                        //toast提示
                        StToastUtil.showShort(AiOrderFinishActivity.this, errorMsg);
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onVideoInvalid() {
                        //上报错误记录
                        reportErrorVideoInfo();
                        closeProgressDialog();
                        showSingleButtonDialog(
                                "视频保存失败，请重新录制！\n失败可能原因如下：\n使用内存过低；\n手机机型版本过老；\n手机系统版本过低；\n系统处理器版本过低；\n网络抖动。",
                                "重新录制",
                                new OnNonDoubleClickListener() {
                                    // The directory is deleted under the same username, order id
                                    // and index keys that the validity query used, so it is the
                                    // same recording that failed the check.
                                    @Override
                                    public void onNonDoubleClick(View v) {
                                        //删除AI视频目录
                                        AiOrderFileManager.getInstance().deleteAiVideoDir(StSharedPreferenceUtil.getInstance(mContext).getString("username", ""),
                                                String.valueOf(mVideo.getOrderRecordId()),
                                                mVideo.getVideoIndex());
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onVideoValid() {
                        closeProgressDialog();
                        StToastUtil.showShort(AiOrderFinishActivity.this, "视频保存成功");
                    }
                })
                .check(AiOrderFileManager.getInstance().queryAiVideo(StSharedPreferenceUtil.getInstance(mContext).getString("username", ""), String.valueOf(mVideo.getOrderRecordId()), mVideo.getVideoIndex()));
    }

    /**
     * Sends one error record for this video: order id, the duration as read from the Video (not
     * scaled, unlike the validity check), the formatted begin time, device model, OS release and a
     * fixed app version string. Success and failure only close the loading dialog, so a failed
     * report is not shown to the user; a login timeout goes to handleLoginTimeout.
     */
    private void reportErrorVideoInfo() {
        String orderRecordId = String.valueOf(mVideo.getOrderRecordId());
        long videoDuration = mVideo.getVideoDuration();
        String recordTime = StDateUtil.formatTime(mVideo.getVideoBeginTime(), null);
        ErrorVideoInfoReportHelper errorVideoInfoReportHelper = ErrorVideoInfoReportHelper.config(this).addListener(new IErrorVideoInfoReportListener() {
            @Override
            public void onStart() {
                showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
            }

            @Override
            public void onSuccess() {
                closeLoadingDialog();
            }

            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }

            @Override
            public void onFailure(long errorCode, String errorMsg) {
                closeLoadingDialog();
            }
        });
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Brand and model are joined with no separator; brand abc and model X1 give abcX1.
        String handModel = brand + model;
        String handVersion = Build.VERSION.RELEASE;
        String appVersion = "3.10.6";
        errorVideoInfoReportHelper.reportErrorVideoInfo(orderRecordId, videoDuration, recordTime,
                handModel, handVersion,
                appVersion);
    }

    /**
     * The Video travels as a Serializable extra and is read back with getSerializableExtra in
     * onCreate.
     */
    public static void startActivity(Context context, Video video, boolean remoteVideo) {
        Intent intent = new Intent(context, AiOrderFinishActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("remoteVideo", remoteVideo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_order_finish;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate because initViews reads remoteVideo; they must be
        // set before any view setup the base class runs.
        mVideo = (Video) getIntent().getSerializableExtra("video");
        remoteVideo = getIntent().getBooleanExtra("remoteVideo", false);
        super.onCreate(savedInstanceState);
        checkVideoValidity();
    }

    @Override
    protected void initViews() {
        initTitleBar();
        btnPlayBack = findViewById(R.id.btn_playback);
        btnEnterWait2UploadList = findViewById(R.id.btn_enterWait2UploadList);
        //远程办理的视频不展示播放按钮
        btnPlayBack.setVisibility(remoteVideo ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void bindListeners() {
        btnPlayBack.setOnClickListener(mOnNonDoubleClickListener);
        btnEnterWait2UploadList.setOnClickListener(mOnNonDoubleClickListener);
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        showTitleLeft();
        setTitleText("双录完成");
        showSettingMenu();
    }

    /**
     * Leaving the body empty without calling super is what swallows the back key.
     */
    @Override
    public void onBackPressed() {
        //双录完成之后，点击安卓返回按钮无效，只能点击双录完成界面提供的按钮跳转到指定界面
    }
}
