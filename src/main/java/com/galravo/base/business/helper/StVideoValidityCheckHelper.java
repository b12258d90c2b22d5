package com.galravo.base.business.helper;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.galravo.base.business.listener.IStVideoValidityCheckListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StThreadPoolUtil;

import java.io.File;
import java.io.IOException;

/**
 * Checks a recorded video: it is valid when the file exists, is not empty and its duration is no
 * more than DURATION_TOLERANCE shorter than the recorded time.
 */
public final class StVideoValidityCheckHelper extends StBaseHelper {
    /**
     * How much shorter than expected, in milliseconds, a video may be.
     */
    private static final long DURATION_TOLERANCE = 5000L;

    private IStVideoValidityCheckListener mListener;
    private long mVideoDuration;

    private StVideoValidityCheckHelper(Context context) {
        super(context);
    }

    public static StVideoValidityCheckHelper config(Context context) {
        return new StVideoValidityCheckHelper(context);
    }

    /**
     * @param videoDuration the recorded time in milliseconds
     */
    public StVideoValidityCheckHelper setVideoDuration(long videoDuration) {
        mVideoDuration = videoDuration;
        return this;
    }

    public StVideoValidityCheckHelper addListener(IStVideoValidityCheckListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    /**
     * A null file is reported as 9003. Otherwise onStart, then onVideoValid or onVideoInvalid.
     */
    public void check(File file) {
        if (!checkFilePath(file == null ? null : file.getAbsolutePath())) {
            return;
        }
        handler.obtainMessage(1).sendToTarget();
        StThreadPoolUtil.getInstance().execute(() -> {
            if (isValid(file)) {
                handler.obtainMessage(3).sendToTarget();
            } else {
                handler.post(() -> {
                    if (mListener != null) {
                        mListener.onVideoInvalid();
                    }
                });
            }
        });
    }

    private boolean isValid(File file) {
        if (!file.isFile() || file.length() == 0) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null && Long.parseLong(duration) >= mVideoDuration - DURATION_TOLERANCE;
        } catch (RuntimeException e) {
            CLog.e("read video duration failed: " + e);
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                CLog.e("release retriever failed: " + e);
            }
        }
    }

    @Override
    protected void onSuccess() {
        if (mListener != null) {
            mListener.onVideoValid();
        }
    }
}
