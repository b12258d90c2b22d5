/*
 * Plays a recorded video for one order record in landscape full screen beside its transcript list.
 * initData finds the video and its text file from the stored user name, the order record id and
 * the video index, then parses the text into a Video. It links the adapter and the player both
 * ways: an item operation from the adapter seeks the player to the position it reports, and each
 * playback position the player reports highlights the matching transcript entry. Missing files or
 * an unparseable transcript show a toast and close the screen. Pause, resume and destroy are
 * forwarded to the player.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galravo.app.adapter.VideoPlayTxtListAdapter;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.VideoPlayer;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;

import java.io.File;

public class VideoPlayerActivity extends BaseActivity {
    private VideoPlayer mLocalVideoPlayer;
    private RecyclerView mRecyclerView;
    private VideoPlayTxtListAdapter mVideoPlayTxtListAdapter;
    private ImageView ivTitleLeft;

    /**
     * 快进视频
     */
    private void seekVideo(int position) {
        mLocalVideoPlayer.seekTo(position);
    }

    /**
     * 文字、视频时间轴同步
     */
    private void updateSubtitleHighlight(int position) {
        // Integer division by 1000 drops the sub-second part before the adapter lookup, so 12750
        // becomes 12 and the adapter only sees whole-second values.
        position /= 1000;
        mVideoPlayTxtListAdapter.update(position);
    }

    private void initData() {
        // A missing extra defaults to -1 and is passed to the file lookup as is; the file check
        // below catches a lookup that finds nothing.
        long orderRecordId = getIntent().getLongExtra("orderRecordId", -1);
        long videoIndex = getIntent().getLongExtra("videoIndex", -1);
        // Both lookups use the user name saved in shared preferences (an empty string if absent),
        // the record id as text and the video index, so the video and its transcript come from the
        // same record.
        File videoFile = AiOrderFileManager.getInstance().queryAiVideo(StSharedPreferenceUtil.getInstance(mContext).getString("username", ""),String.valueOf(orderRecordId), videoIndex);
        File videoTxtFile = AiOrderFileManager.getInstance().queryAiVideoTxtFile(StSharedPreferenceUtil.getInstance(mContext).getString("username", ""),String.valueOf(orderRecordId), videoIndex);
        // A null result or a path that is not a regular file ends the screen before any parsing,
        // so the adapter and player are not set up.
        if (videoFile == null || !videoFile.isFile()
                || videoTxtFile == null || !videoTxtFile.isFile()) {
            StToastUtil.showShort(this, "文件路径异常");
            this.finish();
            return;
        }
        Video video = Video.json2Video(StFileUtil.getInstance().getJsonStringFromFile(videoTxtFile));
        // Transcript text that json2Video cannot turn into a Video is handled the same way as a
        // missing file.
        if (video == null) {
            StToastUtil.showShort(this, "文件路径异常");
            this.finish();
            return;
        }
        mVideoPlayTxtListAdapter = new VideoPlayTxtListAdapter(this, video);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mVideoPlayTxtListAdapter);
        mVideoPlayTxtListAdapter.setItemOperationListener((position) -> {
            seekVideo(position);
        });
        //加载播放视频
        mLocalVideoPlayer.setAutoPlay(true).setVideoFilePath(videoFile.getAbsolutePath())
                .addVideoPlaybackListener(this::updateSubtitleHighlight);
    }

    public static void startActivity(Context context, long orderRecordId, long videoIndex) {
        // The order record id and video index travel as long extras and are read back in initData;
        // NEW_TASK lets callers start the screen from any Context.
        context.startActivity(new Intent(context, VideoPlayerActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("orderRecordId", orderRecordId)
                .putExtra("videoIndex", videoIndex));
    }

    @Override
    protected void bindListeners() {
        ivTitleLeft.setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void initViews() {
        mLocalVideoPlayer = findViewById(R.id.videoPlayer);
        ivTitleLeft = findViewById(com.galreza.cv.R.id.iv_title_left);
        mRecyclerView = findViewById(R.id.recyclerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置当前Activity为横屏
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each player lifecycle call (destroy here, pause and resume below) runs after the
        // activity's own super call.
        mLocalVideoPlayer.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocalVideoPlayer.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Landscape is requested again on restart and on resume, so the orientation is reasserted
        // whenever the screen comes back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocalVideoPlayer.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_videoplay;
    }
}
