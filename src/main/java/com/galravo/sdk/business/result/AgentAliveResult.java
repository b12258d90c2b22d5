package com.galravo.sdk.business.result;

import org.json.JSONException;

/**
 * force is read only when code is 0. Otherwise isForce() returns false.
 */
public class AgentAliveResult extends BaseResult {
    private boolean force;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            force = reply.getJSONObject("result").getBoolean("force");
        }
    }

    public boolean isForce() {
        return force;
    }
}
