/*
 * Queries a page of insurance products on a pool thread and returns it on the main thread. The
 * caller passes the page size, the page index and three filter values, and none of them are
 * checked here. The request goes through canRequest, message 1 and a service call made through a
 * new ServiceImpl. A null return is then reported as a network failure, and any other result is
 * passed to handleResult. Code 0 gives the total count and the product list for that page, code
 * 2909 gives onLoginTimeout, and any other code gives onFailure.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IInsuranceProductListQueryListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.business.result.InsuranceProductListQueryResult;

/**
 * 保险产品列表查询
 */
public final class InsuranceProductListQueryHelper extends BaseHelper {

    /**
     * The same listener that registerListener puts in the base, stored here with its own type.
     */
    private IInsuranceProductListQueryListener mListener;

    private InsuranceProductListQueryHelper(Context context) {
        super(context);
    }

    public static InsuranceProductListQueryHelper config(Context context) {
        return new InsuranceProductListQueryHelper(context);
    }

    public InsuranceProductListQueryHelper addListener(IInsuranceProductListQueryListener listener) {
        super.registerListener(listener);
        mListener = listener;
        return this;
    }

    @Override
    protected void handleResult(BaseResult baseResult) {
        if (mListener != null) {
            InsuranceProductListQueryResult result = (InsuranceProductListQueryResult) baseResult;
            if (0L == result.getCode()) {
                // The total count comes from the result, separate from the size of the returned
                // list.
                mListener.onSuccess(result.getTotalCount(), result.getProductList());
            } else if (2909L == result.getCode()) {
                mListener.onLoginTimeout();
            } else {
                mListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * Does nothing when canRequest is false. Otherwise message 1 is posted before the query is
     * queued.
     */
    public void queryInsuranceProductList(int perPage, int pageIndex, int productType, int insuranceType, int wholeRisk) {
        if (canRequest()) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> {
                InsuranceProductListQueryResult result = new ServiceImpl(mContext)
                        .queryInsuranceProductList(perPage, pageIndex, productType, insuranceType, wholeRisk);
                if (result == null) {
                    mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
                } else {
                    mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
                }
            });
        }
    }
}
