/*
 * Restarts a countdown, set up with setMaxTime(5), each time a page advances, and calls
 * showSignConfirm on completion if the latest page was marked as last. As a lifecycle observer, it
 * cancels the running countdown when its owner is destroyed.
 */
package com.galravo.app.manager;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.galravo.base.business.helper.StCountdownHelper;
import com.galravo.base.business.listener.IStCountdownListener;

public class SignConfirmManager implements LifecycleObserver {

    private Context mContext;
    private StCountdownHelper mCountdownHelper;
    private boolean mIsLastPage = false;

    public SignConfirmManager(Context context) {
        this.mContext = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY) void onDestroy(LifecycleOwner owner) {
        cancelCountDown();
    }

    /**
     * The old countdown is cancelled before a new one starts, so only the latest page's timer can
     * complete. The completion callback reads mIsLastPage only when it fires, so it sees the value
     * set here.
     */
    public void onNextPage(boolean isLastPage) {
        cancelCountDown();
        startCountDown(mContext);
        this.mIsLastPage = isLastPage;
    }

    /**
     * Overwrites mCountdownHelper, the only reference cancelCountDown can stop, so any running
     * countdown should be cancelled first, as onNextPage does.
     */
    public void startCountDown(Context context) {
        (mCountdownHelper = StCountdownHelper.config(context).setMaxTime(5)
                .addListener(new IStCountdownListener() {
                    @Override
                    public void onCompletion() {
                        if (mIsLastPage) {
                            showSignConfirm();
                        }
                    }

                    @Override
                    public void onProgress(long remainingSeconds) {

                    }

                    @Override
                    public void onStart() {

                    }
                })).start();

    }

    private void showSignConfirm() {
    }

    /**
     * A no-op before the first countdown starts, when the helper is still null.
     */
    private void cancelCountDown() {
        if (mCountdownHelper != null) {
            mCountdownHelper.cancel();
        }
    }


}
