/*
 * Reads the rejected-order detail from the reply's result object: the order status, and one
 * RejectedReason per array element, each with a phase name and a reason.
 */
package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.RejectedReason;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:驳回任务详情. The list is never null and stays empty unless code is 0.
 */
public class AiOrderRejectedDetailQueryResult extends BaseResult {
    /**
     * Stays 0 unless the code is 0.
     */
    private int orderStatus;
    private final List<RejectedReason> rejectedReasonList = new ArrayList<>();

    @Override
    protected void parseResult() throws JSONException {
        // A missing key or wrong type throws JSONException, which parse() passes on, and reasons
        // already added stay in the list.
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            orderStatus = result.getInt("orderStatus");
            JSONArray reasonArray = result.getJSONArray("rejectedReasons");
            for (int i = 0; i < reasonArray.length(); i++) {
                JSONObject reason = reasonArray.getJSONObject(i);
                rejectedReasonList.add(new RejectedReason()
                        .setBigPhaseName(reason.getString("bigPhaseName"))
                        .setReason(reason.getString("reason")));
            }
        }
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public List<RejectedReason> getRejectedReasonList() {
        return rejectedReasonList;
    }
}
