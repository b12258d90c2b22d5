/*
 * Parses login data from the reply's result object when code is 0. All four values are required;
 * on failure, role stays 0 and the strings stay null.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult extends BaseResult {
    private int role;
    private String name;
    private String token;
    private String channel;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            role = result.getInt("role");
            name = result.getString("name");
            token = result.getString("token");
            // The channel field is read from the marketingChannel key.
            channel = result.getString("marketingChannel");
        }
    }

    public int getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getChannel() {
        return channel;
    }
}
