package com.galravo.base.business.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galravo.base.business.listener.IStCountdownListener;

/**
 * Counts down whole seconds on the main looper: onStart, onProgress(max - 1) ... onProgress(1)
 * once a second, then onCompletion when max seconds have passed.
 */
public final class StCountdownHelper {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mMaxTime;
    private IStCountdownListener mListener;
    private long mStartTime;
    private int mRemaining;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mRemaining--;
            if (mRemaining > 0) {
                mListener.onProgress(mRemaining);
                mHandler.postAtTime(this, mStartTime + (mMaxTime - mRemaining + 1) * 1000L);
            } else {
                mListener.onCompletion();
            }
        }
    };

    private StCountdownHelper() {
    }

    /**
     * The context is not kept: the ticks only need the main looper.
     */
    public static StCountdownHelper config(Context context) {
        return new StCountdownHelper();
    }

    /**
     * @param maxTime length of the countdown in seconds
     */
    public StCountdownHelper setMaxTime(int maxTime) {
        mMaxTime = maxTime;
        return this;
    }

    public StCountdownHelper addListener(IStCountdownListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Starts, or restarts, the countdown. onStart is posted to the main looper too.
     */
    public void start() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(() -> {
            mStartTime = SystemClock.uptimeMillis();
            mRemaining = mMaxTime;
            mListener.onStart();
            mHandler.postAtTime(mTick, mStartTime + 1000L);
        });
    }

    /**
     * Stops the countdown; no further callback follows.
     */
    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
