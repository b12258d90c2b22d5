/*
 * Adds no fields, so parsing a pop order submit reply extracts nothing.
 */
package com.galravo.sdk.business.result;

/**
 * Desc:提交pop 订单
 **/
public class PopOrderSubmitResult extends BaseResult {

    @Override
    protected void parseResult() {

    }
}
