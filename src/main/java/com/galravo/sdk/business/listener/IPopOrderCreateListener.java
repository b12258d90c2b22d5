package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for creating a pop order. It delivers the new pop record id and its create time.
 */
public interface IPopOrderCreateListener extends IStBaseListener {
    void onSuccess(int popRecordId, String createTime);

    void onLoginTimeout();
}
