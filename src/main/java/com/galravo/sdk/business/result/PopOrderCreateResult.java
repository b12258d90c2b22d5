/*
 * Reads the creation time and record id of a newly created pop order from the reply's result
 * object and exposes them through getters; nothing is read unless the inherited code is 0.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:创建pop 订单
 *
 */
public class PopOrderCreateResult extends BaseResult {

    private String popOrderCreateTime;

    private int popRecordId;

    @Override
    protected void parseResult() throws JSONException {
        if (code != 0) {
            return;
        }
        JSONObject result = reply.getJSONObject("result");
        popOrderCreateTime = result.getString("createTime");
        popRecordId = result.getInt("popRecordId");
    }

    public String getPopOrderCreateTime() {
        return popOrderCreateTime;
    }

    public int getPopRecordId() {
        return popRecordId;
    }

}
