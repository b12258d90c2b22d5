/*
 * Parses a paper AI order creation reply into an Order and an existed flag, filling both only when
 * code is 0.
 */
package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.Order;

import org.json.JSONException;
import org.json.JSONObject;

public class PaperAiOrderCreateResult extends BaseResult {
    private Order order;
    private boolean existed;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            // Only the exact string "1" counts as existing.
            existed = "1".equals(result.getString("exist"));
            // Differs from AiOrderCreateResult: the order id always comes from serialNo whatever
            // orderNoType is, and range and area use opt*, so a missing range gives an empty
            // string and a missing area gives 0.
            order = new Order().setCustomerName(result.getString("customerName"))
                    .setProductName(result.getString("productName"))
                    .setOrderId(result.getString("serialNo"))
                    .setCreateTime(result.getString("createTime"))
                    .setOrderRecordId(result.getLong("orderRecordId"))
                    .setOrderNoType(result.getInt("orderNoType"))
                    .setSupportRemote(1 == result.getInt("supportRemote"))
                    .setSamePerson(result.optInt("samePerson"))
                    .setIsNeed2Locate(result.optInt("positioning"))//兼容可能存在的情况
                    .setRange(result.optString("range"))
                    .setArea(result.optInt("area"))
                    .setShareFlag(result.optString("shareFlag"));
        }
    }

    public boolean isExisted() {
        return existed;
    }

    public Order getOrder() {
        return order;
    }
}
