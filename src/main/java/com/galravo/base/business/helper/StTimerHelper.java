package com.galravo.base.business.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galravo.base.business.listener.IStTimerListener;

/**
 * Counts units (1 s unless setUnit) up on the main looper: onStart, onProgress(1) ...
 * onProgress(max - 1) once a unit, then onCompletion when max units have passed.
 */
public final class StTimerHelper {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mMaxTime;
    private long mUnit = 1000L;
    private IStTimerListener mListener;
    private long mStartTime;
    private int mElapsed;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mElapsed++;
            if (mElapsed < mMaxTime) {
                mListener.onProgress(mElapsed);
                mHandler.postAtTime(this, mStartTime + (mElapsed + 1) * mUnit);
            } else {
                mRunning = false;
                mListener.onCompletion();
            }
        }
    };

    private StTimerHelper() {
    }

    /**
     * The context is not kept: the ticks only need the main looper.
     */
    public static StTimerHelper config(Context context) {
        return new StTimerHelper();
    }

    /**
     * @param maxTime number of units until onCompletion
     */
    public StTimerHelper setMaxTime(int maxTime) {
        mMaxTime = maxTime;
        return this;
    }

    /**
     * @param unit length of one unit in milliseconds
     */
    public StTimerHelper setUnit(long unit) {
        mUnit = unit;
        return this;
    }

    public StTimerHelper addListener(IStTimerListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Starts, or restarts, the timer. onStart is posted to the main looper too.
     */
    public void start() {
        mHandler.removeCallbacksAndMessages(null);
        mRunning = true;
        mHandler.post(() -> {
            mStartTime = SystemClock.uptimeMillis();
            mElapsed = 0;
            mListener.onStart();
            mHandler.postAtTime(mTick, mStartTime + mUnit);
        });
    }

    /**
     * Stops the timer; no further callback follows.
     */
    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
        mRunning = false;
    }

    /**
     * @return true from start until onCompletion or cancel
     */
    public boolean isRunning() {
        return mRunning;
    }
}
