/*
 * Finishes a remote AI-order recording. On creation it merges the screen recording, audio and
 * video files named in the intent into one video, and shows progress in a loading dialog. A failed
 * merge offers a retry. After a successful merge it deletes the screen and audio inputs, then
 * checks the stored video for this user, order and video index against the recorded duration. An
 * invalid result reports device and video details and lets the user delete the recording and
 * leave. A valid one only shows a toast.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.galravo.base.business.helper.StVideoValidityCheckHelper;
import com.galravo.base.business.listener.IStVideoValidityCheckListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StDateUtil;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.ErrorVideoInfoReportHelper;
import com.galravo.sdk.business.helper.RemoteVideoCreateHelper;
import com.galravo.sdk.business.listener.IErrorVideoInfoReportListener;
import com.galravo.sdk.business.listener.IRemoteCreateVideoListener;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;

import java.util.Locale;

public class AiOrderRemoteFinishActivity extends BaseActivity {

    /**
     * Set from the intent in onCreate. Its order record id, video index, duration and begin time
     * feed the validity check, the error report and playback. It is dereferenced with no null
     * check, so callers must pass a Video.
     */
    private Video mVideo;
    /**
     * The three merge inputs. screenVideoPath and audioPath are deleted once the merge succeeds,
     * while videoPath is left in place.
     */
    private String screenVideoPath;
    private String audioPath;
    private String videoPath;

    private Button btnPlayBack;
    private Button btnEnterWait2UploadList;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be called from a non-activity Context. The extra keys here
     * must match the ones onCreate reads back, with the Video travelling as a Serializable.
     */
    public static void startActivity(Context context, Video video, String screenVideoPath, String audioPath, String videoPath) {
        context.startActivity(new Intent(context, AiOrderRemoteFinishActivity.class)
                .putExtra("video", video)
                .putExtra("screenVideoPath", screenVideoPath)
                .putExtra("audioPath", audioPath)
                .putExtra("videoPath", videoPath)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_order_finish;
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();

        hideTitleLeft();

        setTitleText("双录完成");

        refreshTitleBar();
    }

    @Override
    protected void bindViews() {
        initTitleBar();

        btnPlayBack = findViewById(R.id.btn_playback);

        btnEnterWait2UploadList = findViewById(R.id.btn_enterWait2UploadList);

        btnPlayBack.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindListeners() {
        btnPlayBack.setOnClickListener(mOnNonDoubleClickListener);

        btnEnterWait2UploadList.setOnClickListener(mOnNonDoubleClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All four extras are read before anything else in onCreate. onCreate ends by starting the
        // merge, so these fields must be set by then.
        mVideo = (Video) getIntent().getSerializableExtra("video");

        screenVideoPath = getIntent().getStringExtra("screenVideoPath");

        audioPath = getIntent().getStringExtra("audioPath");

        videoPath = getIntent().getStringExtra("videoPath");

        super.onCreate(savedInstanceState);

        // Keeps the display awake for the life of this window, covering long merges and the
        // validity check.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startCreateVideo();
    }

    /**
     * The empty body swallows the back key, and the title's left button is hidden. Leaving
     * therefore goes through the upload-list button or the re-record dialog.
     */
    @Override
    public void onBackPressed() {
    }

    private void checkVideoValidity() {
        // The expected duration is multiplied by 1000 as a long, so a duration of 90 is passed as
        // 90000. The checked file is whatever AiOrderFileManager finds under the saved username
        // (empty string if none), the order id as text and the video index.
        StVideoValidityCheckHelper.config(this)
                .setVideoDuration(mVideo.getVideoDuration() * 1000L)
                .addListener(new IStVideoValidityCheckListener() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onVideoValid() {
                        closeProgressDialog();
                        StToastUtil.showShort(AiOrderRemoteFinishActivity.this, "视频保存成功");
                    }

                    @Override
                    public void onVideoInvalid() {

                        // The report is started before the progress dialog closes. It opens its
                        // own loading dialog through showLoadingDialog, which is a different
                        // dialog from the progress one.
                        reportErrorVideoInfo();

                        closeProgressDialog();

                        showSingleButtonDialog("视频保存失败，请重新录制！" +
                                "\n失败可能原因如下：" +
                                "\n使用内存过低；" +
                                "\n手机机型版本过老；" +
                                "\n手机系统版本过低；" +
                                "\n系统处理器版本过低；" +
                                "\n网络抖动。", "重新录制", new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View v) {
                                // Deletes the same username, order and index entry that the check
                                // queried, then finishes so the user can record again.
                                AiOrderFileManager.getInstance().deleteAiVideoDir(StSharedPreferenceUtil.getInstance(mContext).getString("username", ""),
                                        String.valueOf(mVideo.getOrderRecordId()), mVideo.getVideoIndex());

                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(long errorCode, String message) {
                        closeProgressDialog();

                        StToastUtil.showShort(AiOrderRemoteFinishActivity.this, message);
                    }
                })
                .check(AiOrderFileManager.getInstance().queryAiVideo(StSharedPreferenceUtil.getInstance(mContext).getString("username", ""),
                        String.valueOf(mVideo.getOrderRecordId()), mVideo.getVideoIndex()));
    }

    private void startCreateVideo() {
        RemoteVideoCreateHelper.config(this)
                .setParams(screenVideoPath, audioPath, videoPath)
                .setListener(new IRemoteCreateVideoListener() {
                    @Override
                    public void onCreateStart() {
                        showLoadingDialog("视频生成准备中...");
                    }

                    @Override
                    public void onCreateProgress(int progress) {
                        // Each progress callback reuses showLoadingDialog to replace the message;
                        // progress 42 shows "视频生成中:42%".
                        showLoadingDialog(
                                String.format(Locale.getDefault(), "视频生成中:%s", progress + "%"));
                    }

                    @Override
                    public void onCreateSuccess() {
                        closeLoadingDialog();

                        StToastUtil.showShort(AiOrderRemoteFinishActivity.this, "生成视频成功");

                        // The deletion runs before the validity check. If the video then turns out
                        // invalid, these inputs are already gone, and the dialog only offers
                        // re-recording.
                        StFileUtil.getInstance().deleteFile(screenVideoPath);
                        StFileUtil.getInstance().deleteFile(audioPath);

                        checkVideoValidity();
                    }

                    @Override
                    public void onCreateFail() {
                        closeLoadingDialog();

                        // Retrying calls startCreateVideo again with the same three paths, which
                        // still exist because they are deleted only on success.
                        showRetryDialog("视频生成失败,请重试", new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View v) {
                                startCreateVideo();
                            }
                        });
                    }
                })
                .startCreate();
    }


    private void reportErrorVideoInfo() {
        // Sends the order id, the duration, the begin time formatted with a null pattern argument,
        // brand and model joined with no separator ("X" and "Y1" give "XY1"), the Android release
        // and a fixed version literal. Every outcome closes the loading dialog; a login timeout
        // also goes to handleLoginTimeout.
        ErrorVideoInfoReportHelper.config(this)
                .addListener(new IErrorVideoInfoReportListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess() {
                        closeLoadingDialog();
                    }

                    @Override
                    public void onFailure(long errorCode, String message) {
                        closeLoadingDialog();
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();

                        handleLoginTimeout();
                    }
                })
                .reportErrorVideoInfo(
                        String.valueOf(mVideo.getOrderRecordId()),
                        mVideo.getVideoDuration(),
                        StDateUtil.formatTime(mVideo.getVideoBeginTime(), null),
                        Build.BRAND + Build.MODEL,
                        Build.VERSION.RELEASE,
                        "3.10.6"
                );
    }

    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.btn_playback:
                    // Playback opens the player for this order and index and keeps this screen on
                    // the stack. The upload-list button opens that list and finishes this screen.
                    long videoIndex = mVideo.getVideoIndex();
                    VideoPlayerActivity.startActivity(AiOrderRemoteFinishActivity.this, mVideo.getOrderRecordId(), videoIndex);
                    break;
                case R.id.btn_enterWait2UploadList:
                    AiOrderListWait2UploadActivity.startActivity(AiOrderRemoteFinishActivity.this);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
