/*
 * Parses an order list reply into Order entities plus a total count, filling both only when code
 * is 0.
 */
package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.Order;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiOrderListQueryResult extends BaseResult {
    /**
     * Final and created up front, so getOrderList never returns null. It is empty when code is not 0.
     */
    private final List<Order> orderList = new ArrayList<>();
    /**
     * Read from its own key and never checked against the size of orderList.
     */
    private int totalCount;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            totalCount = result.getInt("totalCount");
            JSONArray orderArray = result.getJSONArray("orderList");
            // A missing required key throws JSONException and ends the loop, so orders parsed
            // before it stay in the list; samePerson, positioning and shareFlag default to 0 or an
            // empty string, and supportRemote is true only for 1.
            for (int i = 0; i < orderArray.length(); i++) {
                // Each array element maps to one Order; unlike AiOrderCreateResult, the order id
                // always comes from the orderId key, whatever orderNoType says.
                orderList.add(new Order()
                        .setCustomerName(orderArray.getJSONObject(i).getString("customerName"))
                        .setProductName(orderArray.getJSONObject(i).getString("productName"))
                        .setOrderId(orderArray.getJSONObject(i).getString("orderId"))
                        .setCreateTime(orderArray.getJSONObject(i).getString("createTime"))
                        .setOrderRecordId(orderArray.getJSONObject(i).getLong("orderRecordId"))
                        .setOrderNoType(orderArray.getJSONObject(i).getInt("orderNoType"))
                        .setSupportRemote(1 == orderArray.getJSONObject(i).getInt("supportRemote"))
                        .setSamePerson(orderArray.getJSONObject(i).optInt("samePerson"))
                        .setIsNeed2Locate(orderArray.getJSONObject(i).optInt("positioning"))//兼容可能存在的情况
                        .setRange(orderArray.getJSONObject(i).getString("range"))
                        .setArea(orderArray.getJSONObject(i).getInt("area"))
                        .setShareFlag(orderArray.getJSONObject(i).optString("shareFlag")));
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Order> getOrderList() {
        return orderList;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
