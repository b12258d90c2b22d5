/*
 * Reads an env id and a face hash from the reply's result object when code is 0.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceAuthHashResult extends BaseResult {
    private String envId;
    private String faceHash;

    @Override
    protected void parseResult() throws JSONException {
        // Both values are required and stay null unless code is 0.
        if (code == 0) {
            // A missing result object throws JSONException before either field is set.
            JSONObject result = reply.getJSONObject("result");
            envId = result.getString("envId");
            // The hash comes from the hashCodeStr key.
            faceHash = result.getString("hashCodeStr");
        }
    }

    public String getEnvId() {
        return envId;
    }

    public String getFaceHash() {
        return faceHash;
    }
}
