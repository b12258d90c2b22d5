package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.sdk.business.entity.Order;

/**
 * Callback for AI order creation. existed tells whether the server already had this order.
 */
public interface IAiOrderCreateListener extends IStBaseListener {
    /**
     * 创建AI订单成功
     *
     * @param existed 该订单是否已存在
     * @param order   订单实体
     */
    void onSuccess(boolean existed, Order order);

    /**
     * 登录过期
     */
    void onLoginTimeout();
}
