/*
 * Holds the licence server's authentication reply: BaseResult.parse sets the code and whole reply,
 * then calls a() here; on a non-zero code both getters return null.
 */
package com.galreza.cv.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权认证结果. serverSecurityCode and aiModelMd5 are read only when a is 0.
 */
public class AuthenticateResult extends BaseResult {
    private String serverSecurityCode;
    private String aiModelMd5;

    @Override
    protected void a() throws JSONException {
        if (a == 0) {
            // A missing "result" object or key throws JSONException, which ServiceImpl.parse turns
            // into a null result.
            JSONObject result = c.getJSONObject("result");
            serverSecurityCode = result.getString("serverSecurityCode");
            aiModelMd5 = result.getString("aiModelMd5");
        }
    }

    public String getServerSecurityCode() {
        return serverSecurityCode;
    }

    public String getAiModelMd5() {
        return aiModelMd5;
    }
}
