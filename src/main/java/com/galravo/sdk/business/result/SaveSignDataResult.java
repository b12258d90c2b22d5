/*
 * Reads an optional errorMsg from the result object. With a nonzero code or no result object,
 * getErrorMsg returns null; a missing key gives an empty string.
 */
package com.galravo.sdk.business.result;

import org.json.JSONObject;

/**
 * Desc:保存签名数据
 *
 */
public class SaveSignDataResult extends BaseResult {

    private String errorMsg;


    @Override
    protected void parseResult() {
        if (code != 0) {
            return;
        }

        JSONObject jsonObject = reply.optJSONObject("result");
        if (jsonObject != null) {
            errorMsg = jsonObject.optString("errorMsg");
        }

    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
