/*
 * Reads the product total and the product array of one query reply, keeping each array element as
 * text.
 */
package com.galravo.sdk.business.result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:查询保险产品列表. Each product is kept as its JSON text; the list is never null.
 */
public class InsuranceProductListQueryResult extends BaseResult {
    private int totalCount;
    private final List<String> productList = new ArrayList<>();

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            // totalCount stays 0 when the code is not 0; a missing key throws JSONException out of
            // parse().
            totalCount = result.getInt("totalCount");
            JSONArray productArray = result.getJSONArray("productList");
            for (int i = 0; i < productArray.length(); i++) {
                // getString turns an object element into its JSON text, so callers parse each
                // product themselves.
                productList.add(productArray.getString(i));
            }
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<String> getProductList() {
        return productList;
    }
}
