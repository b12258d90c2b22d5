package com.galravo.sdk.business.result;

import org.json.JSONException;

/**
 * Desc:获取附件图片
 *
 */
public class RemoteGetSignResult extends BaseResult {

    private String imgUrl;

    @Override
    protected void a() throws JSONException {
        if (a != 0) {
            return;
        }
        // Here the result field is the image URL string itself, not a nested object.
        imgUrl = c.getString("result");
    }

    public String getImgUrl() {
        return imgUrl;
    }

}
