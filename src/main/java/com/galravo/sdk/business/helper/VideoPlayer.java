/*
 * A composite view that plays one video file in a VideoView with a play/pause button, a seek bar,
 * elapsed and total time labels, and a cover image shown until playback starts. setVideoFilePath
 * loads the file, rewinds to zero and decodes the first frame on a pool thread, and the frame is
 * posted back through VideoHandler as SHOW. While playing, an UPDATE message repeats every 500 ms
 * to refresh the labels and seek bar and to report the position to an optional listener; pausePlay
 * removes it. onPause saves curPosition and onResume restores it, so the host forwards its
 * lifecycle calls to these methods in that order.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.zxbc.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class VideoPlayer extends FrameLayout {

    /**
     * Receives the current position in milliseconds on each UPDATE tick, and only while the video
     * is playing.
     */
    public interface IVideoPlaybackListener {
        void onProgress(int position);
    }

    private VideoView mVideoView; // 视频
    private TextView tvCurrentTime; // 当前的时间
    private TextView tvTotalTime; // 总时间
    private ImageView ivStartAndPause; // 播放和暂停按钮的图标
    private SeekBar seekBarProgress; // 时间进度条
    private ImageView ivThumb;

    private final Context mContext;
    private final VideoHandler mHandler;
    private IVideoPlaybackListener mVideoPlaybackListener;

    /**
     * Saved position in milliseconds; 0 means the start of the video, which also makes onResume
     * show the cover and lets onPrepared auto-start.
     */
    private int curPosition; // 当前播放的位置
    /**
     * Honoured only in onPrepared, and only when curPosition is 0.
     */
    private boolean autoPlay;

    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for user drags and for programmatic setProgress alike, so the elapsed label
            // follows the bar in both cases.
            tvCurrentTime.setText(formatTime(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // 开始拖动SeekBar时暂停播放
            pausePlay();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 停止拖动SeekBar时跳到指定位置并继续播放
            int progress = seekBar.getProgress();
            // Bar units are milliseconds because updateVideoDuration sets the bar's max to the
            // duration.
            mVideoView.seekTo(progress);
            startPlay();
        }
    };

    private final MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            updateVideoDuration();
            // A nonzero curPosition means a seek or resume already set the position, so
            // preparation does not start playback on its own.
            if (autoPlay && curPosition == 0) {
                startPlay();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Pausing stops the UPDATE loop; the bar and label are then pinned to the full
            // duration, since the last tick may have come up to 500 ms before the end.
            pausePlay();
            int duration = mVideoView.getDuration();
            tvCurrentTime.setText(formatTime(duration));
            seekBarProgress.setProgress(duration);
        }
    };

    private final OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            if (R.id.iv_startAndPause == v.getId()) {
                // The toggle asks the VideoView whether it is playing rather than keeping its own
                // state.
                if (mVideoView.isPlaying()) {
                    pausePlay();
                } else {
                    startPlay();
                }
            }
        }
    };

    public VideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // The handler holds this view strongly and the context only weakly.
        this.mHandler = new VideoHandler(mContext, this);
        initView();
        initListener();
    }

    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.videoplayer, this, true);
        mVideoView = findViewById(R.id.videoView);
        ivThumb = findViewById(R.id.ivThumb);
        ivStartAndPause = findViewById(R.id.iv_startAndPause);
        seekBarProgress = findViewById(R.id.seekBarProgress);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
    }

    private void initListener() {
        seekBarProgress.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mVideoView.setOnPreparedListener(mOnPreparedListener);
        mVideoView.setOnCompletionListener(mOnCompletionListener);
        ivStartAndPause.setOnClickListener(mOnNonDoubleClickListener);
    }

    public VideoPlayer setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public VideoPlayer setVideoFilePath(@NonNull String filePath) {
        // The path is set first so the rewind seeks within the new video, and the cover is reset
        // before its decode starts.
        mVideoView.setVideoPath(filePath);
        back2VideoStart();
        fetchAndShowCoverImage(filePath);
        return this;
    }

    public VideoPlayer addVideoPlaybackListener(IVideoPlaybackListener listener) {
        this.mVideoPlaybackListener = listener;
        return this;
    }

    public void seekTo(int progress) {
        pausePlay();
        // The argument is in seconds: progress 3 gives 3000 ms, and the stored position is moved
        // 2000 ms further, to 5000 ms, which is also the value placed on the bar.
        int position = progress * 1000;
        curPosition = position + 2000;
        mVideoView.seekTo(curPosition);
        seekBarProgress.setProgress(curPosition);
        startPlay();
    }

    public void startPlay() {
        mVideoView.start();
        ivThumb.setVisibility(GONE);
        // Posting UPDATE starts the refresh loop in VideoHandler, which reposts itself every 500
        // ms until pausePlay removes it.
        mHandler.obtainMessage(VideoHandler.UPDATE).sendToTarget();
        ivStartAndPause.setImageResource(R.drawable.ic_video_pause_selector);
    }

    public void onPause() {
        // A position at or past the duration is saved as 0, so resuming after the end starts over
        // with the cover shown; for example, 12000 of 12000 ms saves 0.
        curPosition = (mVideoView.getCurrentPosition() >= mVideoView.getDuration()) ? 0 : mVideoView.getCurrentPosition();
        pausePlay();
    }

    public void onResume() {
        mVideoView.seekTo(curPosition);
        seekBarProgress.setProgress(curPosition);
        // The cover reappears only when the saved position is the very start.
        ivThumb.setVisibility(0 == curPosition ? VISIBLE : GONE);
    }

    public void onDestroy() {
        curPosition = 0;
        pausePlay();
        // curPosition is cleared first, so a later onResume would seek to 0, and suspend then
        // releases the VideoView's player.
        mVideoView.suspend();
    }

    // 暂停播放
    private void pausePlay() {
        mVideoView.pause();
        // Removing pending UPDATE messages is what ends the refresh loop.
        mHandler.removeMessages(VideoHandler.UPDATE);
        ivStartAndPause.setImageResource(R.drawable.ic_video_play_selector);
    }

    private void back2VideoStart() {
        curPosition = 0;
        mVideoView.seekTo(0);
        seekBarProgress.setProgress(0);
        ivStartAndPause.setImageResource(R.drawable.ic_video_play_selector);
    }

    private void updateVideoDuration() {
        int duration = mVideoView.getDuration();
        tvTotalTime.setText(formatTime(duration));
        seekBarProgress.setMax(duration);
    }

    // 更新视频的播放进度
    private void updateProgress() {
        int currentTime = mVideoView.getCurrentPosition();
        int duration = mVideoView.getDuration();

        // Ticks while paused leave the views unchanged; the max is refreshed on each tick along
        // with the total label.
        if (mVideoView.isPlaying()) {
            tvCurrentTime.setText(formatTime(currentTime));
            tvTotalTime.setText(formatTime(duration));
            seekBarProgress.setMax(duration);
            seekBarProgress.setProgress(currentTime);
            if (null != mVideoPlaybackListener) {
                mVideoPlaybackListener.onProgress(currentTime);
            }
        }
    }

    private void fetchAndShowCoverImage(@NonNull String filePath) {
        // The old cover is cleared and shown at once, so a previous video's frame is not left
        // visible while the new one decodes.
        ivThumb.setImageBitmap(null);
        ivThumb.setVisibility(VISIBLE);
        StThreadPoolUtil.getInstance().execute(() -> {
            decodeCoverImage(filePath);
        });
    }

    private void decodeCoverImage(@NonNull String filePath) {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        Bitmap bitmap = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            int retry = 0;
            // retry is tested before it is incremented, so the body runs up to 11 times with a 500
            // ms sleep after each miss, about 5.5 s at worst before the fallback.
            while (retry++ <= 10) {
                mediaMetadataRetriever.setDataSource(filePath);
                // 获得首帧图片
                bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                if (null == bitmap) {
                    Thread.sleep(500);
                } else {
                    break;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; bitmap is still null, so the thumbnail fallback below
            // runs.
            Thread.currentThread().interrupt();
        } finally {
            if (null != mediaMetadataRetriever) {
                try {
                    // The nested catch is needed because release declares IOException.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (null != bitmap) {
            // The bitmap reaches the view through SHOW instead of being set here on the pool
            // thread.
            mHandler.obtainMessage(VideoHandler.SHOW, bitmap).sendToTarget();
        } else {
            // Used when every retry failed or an exception cut them short; if the thumbnail is
            // null too, the cover stays blank.
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
            if (null != bitmap) {
                mHandler.obtainMessage(VideoHandler.SHOW, bitmap).sendToTarget();
            }
        }
    }

    private void showCoverImage(Bitmap bitmap) {
        ivThumb.setImageBitmap(bitmap);
        // reset layout.
        ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
        ViewGroup.LayoutParams params = ivThumb.getLayoutParams();
        params.width = layoutParams.width;
        params.height = layoutParams.height;
        ivThumb.setLayoutParams(params);
    }

    /**
     * Handles SHOW and UPDATE on the looper of the thread that built the view; UPDATE sends itself
     * again after 500 ms, so the loop lasts until pausePlay removes it.
     */
    protected static class VideoHandler extends Handler {

        private static final int SHOW = 1;
        private static final int UPDATE = 2;


        private final WeakReference<Context> reference;
        private final VideoPlayer mVideoPlayer;

        public VideoHandler(Context context, VideoPlayer videoPlayer) {
            this.reference = new WeakReference<>(context);
            this.mVideoPlayer = videoPlayer;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = reference.get();
            // Messages are dropped once the context has been collected.
            if (null == context) {
                return;
            }
            switch (msg.what) {
                case SHOW:
                    mVideoPlayer.showCoverImage((Bitmap) msg.obj);
                    break;
                case UPDATE:
                    mVideoPlayer.updateProgress();
                    sendEmptyMessageDelayed(UPDATE, 500);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A static, blocking version of the cover decode with the same 11 tries and 500 ms sleeps. It
     * returns null after an IllegalArgumentException or an interrupt, and an IOException from
     * release propagates to the caller.
     */
    public static Bitmap getCoverImage(@NonNull String filePath) throws IOException {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        Bitmap bitmap = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            int retry = 0;
            while (retry++ <= 10) {
                mediaMetadataRetriever.setDataSource(filePath);
                //获得首帧图片
                bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                if (null == bitmap) {
                    Thread.sleep(500);
                } else {
                    break;
                }
            }
            // 只有正常结束重试时才退回到缩略图
            if (null == bitmap) {
                bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (null != mediaMetadataRetriever) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    /**
     * Truncates to whole seconds: 3725000 ms is 3725 s, so h=1, m=2, s=5, giving 01:02:05, while
     * 65999 ms gives 01:05 with no hours field.
     */
    private String formatTime(int msec) {
        int sec = msec / 1000;
        int h = sec / 60 / 60;
        int m = (sec % (60 * 60)) / 60;
        int s = sec % 60;
        if (h != 0)
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);

        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }
}
