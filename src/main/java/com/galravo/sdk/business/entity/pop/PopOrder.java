/*
 * Models an order with a status, creation time, record id, duration, video-completed flag and list
 * of customer names, and converts it to and from a JSON string. json2PopOrder reads the keys
 * popStatus, createTime, popRecordId, duration, videoCompleted and a customerInfos array of
 * objects that each hold a name. popOrder2Json writes those same keys, so a round trip keeps those
 * six values. videoOssUrl is in neither conversion and is lost in a round trip, and it is the only
 * setter that does not return this.
 */
package com.galravo.sdk.business.entity.pop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生保智能双录订单
 *
 */

public class PopOrder implements Serializable {

    /**
     * A missing key or a wrong type throws JSONException, which is printed and turns the whole
     * result into null, so callers must check for null. For example, an object without
     * customerInfos yields null rather than an order with an empty name list.
     */
    public static PopOrder json2PopOrder(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("customerInfos");
            List<String> customerNameList = new ArrayList<>();
            // Each element must be an object with a name string; one bad element makes the whole
            // parse return null.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String name = object.getString("name");
                customerNameList.add(name);
            }
            return new PopOrder()
                    .setStatus(jsonObject.getInt("popStatus"))
                    .setCreateTime(jsonObject.getString("createTime"))
                    .setRecordId(jsonObject.getInt("popRecordId"))
                    .setDuration(jsonObject.getInt("duration"))
                    .setVideoCompleted(jsonObject.getBoolean("videoCompleted"))
                    .setCustomerNameList(customerNameList);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null if the JSON library throws. Names are written back as objects holding only a
     * name, which is the shape json2PopOrder reads. A null popOrder or a null name list throws
     * NullPointerException, which this catch does not handle.
     */
    public static String popOrder2Json(PopOrder popOrder) {
        try {
            List<String> customerNameList = popOrder.getCustomerNameList();
            JSONArray array = new JSONArray();
            for (String name : customerNameList){
                JSONObject object = new JSONObject();
                object.put("name",name);
                array.put(object);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("popStatus",popOrder.getStatus())
                    .put("createTime",popOrder.getCreateTime())
                    .put("popRecordId",popOrder.getRecordId())
                    .put("duration",popOrder.getDuration())
                    .put("videoCompleted",popOrder.isVideoCompleted())
                    .put("customerInfos",array);

            return jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    private int status;
    private String createTime;
    private int recordId;
    private int duration;
    private boolean videoCompleted;
    /**
     * Starts as an empty list, so the getter returns null only after setCustomerNameList(null).
     * The setter stores the caller's list itself, so later changes to that list show up here.
     */
    private List<String> customerNameList = new ArrayList<>();
    private String videoOssUrl;

    public String getCreateTime() {
        return createTime;
    }

    public List<String> getCustomerNameList() {
        return customerNameList;
    }

    public int getDuration() {
        return duration;
    }

    public int getRecordId() {
        return recordId;
    }

    public int getStatus() {
        return status;
    }

    public String getVideoOssUrl() {
        return videoOssUrl;
    }

    public boolean isVideoCompleted() {
        return videoCompleted;
    }

    public PopOrder setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public PopOrder setCustomerNameList(List<String> customerNameList) {
        this.customerNameList = customerNameList;
        return this;
    }

    public PopOrder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public PopOrder setRecordId(int recordId) {
        this.recordId = recordId;
        return this;
    }

    public PopOrder setStatus(int status) {
        this.status = status;
        return this;
    }

    public PopOrder setVideoCompleted(boolean videoCompleted) {
        this.videoCompleted = videoCompleted;
        return this;
    }

    public void setVideoOssUrl(String videoOssUrl) {
        this.videoOssUrl = videoOssUrl;
    }
}
