package com.galravo.sdk.business.result;

import org.json.JSONObject;

/**
 * Desc:开始录制. open is optional and stays false when result or the key is absent.
 */
public class StartRecordResult extends BaseResult {
    private boolean open;

    @Override
    protected void parseResult() {
        if (code == 0) {
            JSONObject result = reply.optJSONObject("result");
            if (result != null) {
                open = result.optBoolean("open");
            }
        }
    }

    public boolean isOpen() {
        return open;
    }
}
