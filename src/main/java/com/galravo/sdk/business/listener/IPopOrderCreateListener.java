package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for creating a pop order. It delivers the new record id and order id.
 */
public interface IPopOrderCreateListener extends IStBaseListener {
    void onSuccess(int currentOrderRecordId, String orderId);

    void onLoginTimeout();
}
