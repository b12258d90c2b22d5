/*
 * Callbacks for an order-list query; success carries a total count alongside the order list, or a
 * login timeout.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.sdk.business.entity.Order;

import java.util.List;

public interface IAiOrderListQueryListener extends IStBaseListener {
    void onSuccess(int totalCount, List<Order> orderList);

    void onLoginTimeout();
}
