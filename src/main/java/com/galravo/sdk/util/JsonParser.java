package com.galravo.sdk.util;

import android.text.TextUtils;

import com.galravo.sdk.business.result.BaseResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server reply into its result object.
 */
public final class JsonParser {

    private JsonParser() {
    }

    /**
     * Returns null for a null or empty reply and for a reply that cannot be parsed, so callers
     * treat all three as a failed request.
     */
    public static BaseResult json2Result(BaseResult result, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return result.parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
