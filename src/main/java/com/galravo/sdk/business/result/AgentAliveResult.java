package com.galravo.sdk.business.result;

import org.json.JSONException;

/**
 * force is read only when a is 0. Otherwise isForce() returns false.
 */
public class AgentAliveResult extends BaseResult {
    private boolean force;

    @Override
    protected void a() throws JSONException {
        if (a == 0) {
            force = c.getJSONObject("result").getBoolean("force");
        }
    }

    public boolean isForce() {
        return force;
    }
}
