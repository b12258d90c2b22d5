/*
 * Reads whether the face match passed, and the similarity text, from the reply's result object
 * when the server code is 0.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:人脸比对. pass and similarity are read only when code is 0.
 */
public class FacePairResult extends BaseResult {
    private boolean pass;
    private String similarity;

    @Override
    protected void parseResult() throws JSONException {
        // If either key is missing, getBoolean or getString throws JSONException out of parse().
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            pass = result.getBoolean("pass");
            similarity = result.getString("similarity");
        }
    }

    public boolean isPass() {
        return pass;
    }

    public String getSimilarity() {
        return similarity;
    }
}
