package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifySignSuccessResult extends BaseResult{
    private String errorMsg;

    @Override
    protected void parseResult() throws JSONException {
        JSONObject result;
        if (code == 0) {
            result = reply.getJSONObject("result");
            // optString yields an empty string, not null, when errorMsg is absent. The field stays
            // null only when code is not 0.
            errorMsg = result.optString("errorMsg");
        }
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
