/*
 * Callbacks for a single-order read from a file: a start signal and the order.
 */
package com.galravo.sdk.business.listener;

import com.galravo.sdk.business.entity.Order;

public interface IAiOrderQueryInFileListener {
    void onStart();

    void onSuccess(Order order);
}
