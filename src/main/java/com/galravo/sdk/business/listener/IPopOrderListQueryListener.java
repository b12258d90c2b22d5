/*
 * Callbacks for a pop order list query; here the list comes before the total count in onSuccess.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.sdk.business.entity.pop.PopOrder;

import java.util.List;

public interface IPopOrderListQueryListener extends IStBaseListener {
    void onSuccess(List<PopOrder> orderList, int totalCount);

    void onLoginTimeout();
}
