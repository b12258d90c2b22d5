/*
 * Turns a list query reply into a total count, a list of ids from needDelList, and one PopOrder
 * per popList entry. Each PopOrder carries the entry's status, creation time, record id and
 * customer names. Both lists start empty, so a nonzero code or a JSON null needDelList leaves an
 * empty list rather than null.
 */
package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.pop.PopOrder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:查询订单列表
 **/
public class PopOrderListQueryResult extends BaseResult {

    private List<Long> needDelList = new ArrayList<>();

    private List<PopOrder> popOrderList = new ArrayList<>();

    private int totalCount;

    @Override
    protected void parseResult() throws JSONException {
        if (code != 0) {
            return;
        }
        JSONObject jsonResult = reply.getJSONObject("result");
        totalCount = jsonResult.getInt("totalCount");
        // A JSON null value prints as the text "null", so this test skips the array read that
        // would otherwise throw on it; a missing needDelList key still throws from get.
        if (!"null".equals(jsonResult.get("needDelList").toString())) {
            JSONArray needDelJsonArray = jsonResult.getJSONArray("needDelList");
            for (int i = 0; i < needDelJsonArray.length(); i++) {
                needDelList.add(needDelJsonArray.getLong(i));
            }
        }
        JSONArray popJsonArray = jsonResult.getJSONArray("popList");
        for (int i = 0; i < popJsonArray.length(); i++) {
            // Each customer object is reduced to its name string; an entry with an empty customers
            // array yields an empty name list.
            JSONArray customersJsonArray =
                    popJsonArray.getJSONObject(i).getJSONArray("customers");
            List<String> customersList = new ArrayList<>();
            for (int j = 0; j < customersJsonArray.length(); j++) {
                customersList.add(customersJsonArray.getJSONObject(j).getString("name"));
            }
            int popStatus = popJsonArray.getJSONObject(i).getInt("popStatus");
            String createTime = popJsonArray.getJSONObject(i).getString("createTime");
            int recordId = popJsonArray.getJSONObject(i).getInt("popRecordId");
            popOrderList.add(new PopOrder().setStatus(popStatus).setCreateTime(createTime)
                    .setRecordId(recordId).setCustomerNameList(customersList));
        }
    }

    public List<Long> getNeedDelList() {
        return needDelList;
    }

    public List<PopOrder> getPopOrderList() {
        return popOrderList;
    }

    public PopOrderListQueryResult setPopOrderList(List<PopOrder> popOrderList) {
        this.popOrderList = popOrderList;
        return this;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
