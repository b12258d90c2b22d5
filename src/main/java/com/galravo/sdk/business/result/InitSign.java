/*
 * Result for sign initialisation that exposes no parsed data of its own.
 */
package com.galravo.sdk.business.result;

import org.json.JSONObject;

public class InitSign extends BaseResult {
    @Override
    protected void parseResult() {
        if (code == 0) {
            JSONObject result = reply.optJSONObject("result");
        }
    }
}
