package com.galravo.base.business.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a click coming sooner than MIN_CLICK_DELAY_TIME after the previous
 * one it let through. The first click always passes.
 */
public abstract class OnNonDoubleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 500L;

    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onNonDoubleClick(v);
        }
    }

    public abstract void onNonDoubleClick(View v);
}
