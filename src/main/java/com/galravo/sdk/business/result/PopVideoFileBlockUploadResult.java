/*
 * Adds no fields, so parsing a block upload reply extracts nothing.
 */
package com.galravo.sdk.business.result;

/**
 * Desc:上传pop 订单分片
 *
 */
public class PopVideoFileBlockUploadResult extends BaseResult {

    @Override
    protected void parseResult() {

    }
}
