/*
 * Callbacks for an order-list read from a file: a start signal and the resulting list.
 */
package com.galravo.sdk.business.listener;

import com.galravo.sdk.business.entity.Order;

import java.util.List;

public interface IAiOrderListQueryInFileListener {

    void onStart();

    void onSuccess(List<Order> orderList);
}
