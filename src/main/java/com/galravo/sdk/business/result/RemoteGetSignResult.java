/*
 * Here result is a plain string holding the image URL rather than an object; it is read only when
 * the inherited code is 0.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;

/**
 * Desc:获取附件图片
 *
 */
public class RemoteGetSignResult extends BaseResult {

    private String imgUrl;

    @Override
    protected void parseResult() throws JSONException {
        if (code != 0) {
            return;
        }
        imgUrl = reply.getString("result");
    }

    public String getImgUrl() {
        return imgUrl;
    }

}
