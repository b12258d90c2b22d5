package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for finishing the remote recording.
 */
public interface IStopRecordListener extends IStBaseListener {
    void onSuccess();

    void onLoginTimeout();
}
