package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for starting the remote recording; open tells whether the customer joined from the app.
 */
public interface IStartRecordListener extends IStBaseListener {
    void onSuccess(boolean open);

    void onLoginTimeout();
}
