package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for the detail of an order waiting to be recorded. onSuccess carries the detail JSON as
 * text, empty when the server sent none.
 */
public interface IAiOrderWait2RecordDetailQueryListener extends IStBaseListener {
    void onSuccess(String data);

    void onLoginTimeout();
}
