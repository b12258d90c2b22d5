package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

import java.util.List;

/**
 * Callback for one page of insurance products; each product is its JSON text.
 */
public interface IInsuranceProductListQueryListener extends IStBaseListener {
    void onSuccess(int totalCount, List<String> productList);

    void onLoginTimeout();
}
