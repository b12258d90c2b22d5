package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every server result. The reply envelope is {"code":..,"msg":..,"result":..}: code
 * holds the code, msg the message and reply the whole reply, from which subclasses read "result"
 * in parseResult().
 */
public abstract class BaseResult {
    /**
     * The server code: 0 is success, 2909 a login timeout.
     */
    protected long code;
    /**
     * The whole reply object.
     */
    protected JSONObject reply;
    protected String msg;

    /**
     * Called once the fields are filled. Subclasses read their payload here.
     */
    protected void parseResult() throws JSONException {
    }

    /**
     * Fills the fields from the reply envelope and runs parseResult(). A missing "code" or a
     * payload error in parseResult() throws JSONException.
     */
    public final BaseResult parse(JSONObject response) throws JSONException {
        reply = response;
        code = response.getLong("code");
        msg = response.isNull("msg") ? "" : response.getString("msg");
        parseResult();
        return this;
    }

    public long getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
