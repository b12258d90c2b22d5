package com.galreza.cv.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every licence server result. The reply envelope is {"code":..,"msg":..,"result":..}: a
 * holds the code, msg the message and c the whole reply, from which subclasses read "result" in
 * a().
 */
public abstract class BaseResult {
    /**
     * The server code: 0 is success.
     */
    protected long a;
    /**
     * The whole reply object.
     */
    protected JSONObject c;
    protected String msg;

    /**
     * Called once the fields are filled. Subclasses read their payload here.
     */
    protected void a() throws JSONException {
    }

    /**
     * Fills the fields from the reply envelope and runs a(). A missing "code" or a payload error
     * in a() throws JSONException.
     */
    public final BaseResult parse(JSONObject response) throws JSONException {
        c = response;
        a = response.getLong("code");
        msg = response.isNull("msg") ? "" : response.getString("msg");
        a();
        return this;
    }

    public long getCode() {
        return a;
    }

    public String getMsg() {
        return msg;
    }
}
