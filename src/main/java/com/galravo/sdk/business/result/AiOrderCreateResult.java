/*
 * Parses an AI order creation reply into an Order plus an existed flag, reading the inherited code
 * and reply and filling fields only when code is 0.
 */
package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.Order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On a non-zero code, order stays null and existed stays false.
 */
public class AiOrderCreateResult extends BaseResult {
    private Order order;
    private boolean existed;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            // existed is true only for the exact string "1"; any other value, such as "0", gives
            // false.
            existed = "1".equals(result.getString("exist"));
            //orderNoType解析
            int orderNoType = result.getInt("orderNoType");

            // orderNoType picks where the order id comes from: 1 reads orderId, and any other
            // value, for example 2, reads serialNo.
            String orderField = result.getString(orderNoType == 1 ? "orderId" : "serialNo");
            // The get* calls throw JSONException when a key is missing, while samePerson,
            // positioning and shareFlag use opt* and fall back to 0 or an empty string.
            order = new Order().setCustomerName(result.getString("customerName"))
                    .setProductName(result.getString("productName"))
                    .setOrderId(orderField)
                    .setCreateTime(result.getString("createTime"))
                    .setOrderRecordId(result.getLong("orderRecordId"))
                    .setOrderNoType(orderNoType)
                    .setSupportRemote(1 == result.getInt("supportRemote"))
                    .setSamePerson(result.optInt("samePerson"))
                    .setIsNeed2Locate(result.optInt("positioning"))//兼容可能存在的情况
                    .setRange(result.getString("range"))
                    .setArea(result.getInt("area"))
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
