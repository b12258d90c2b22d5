/*
 * Holds the reply ServiceImpl.getModelInfo returns: BaseResult.parse sets the code and whole
 * reply, then a() copies the download address and MD5 out of "result".
 */
package com.galreza.cv.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AI模型信息. aiModelUrl and aiModelMd5 are read only when a is 0.
 */
public class ModelInfoResult extends BaseResult {
    private String aiModelUrl;
    private String aiModelMd5;

    @Override
    protected void a() throws JSONException {
        if (a == 0) {
            // A missing key throws JSONException, so ServiceImpl.parse returns null instead.
            JSONObject result = c.getJSONObject("result");
            aiModelUrl = result.getString("aiModelUrl");
            aiModelMd5 = result.getString("aiModelMd5");
        }
    }

    public String getAiModelUrl() {
        return aiModelUrl;
    }

    public String getAiModelMd5() {
        return aiModelMd5;
    }
}
