/*
 * Carries one order's customer, product, identifiers and capture settings, plus the videos
 * recorded for it. json2Order and order2Json convert between an Order and its JSON text through
 * the shared key constants, and both return null after printing the stack trace when a
 * JSONException occurs. Every setter returns this so the parser can build the object in one chain.
 * Neither JSON method reads or writes the video list, so an order built by json2Order starts with
 * an empty list. getLatestVideo reorders that list in place.
 */
package com.galravo.sdk.business.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Serializable {

    private String customerName;

    private String productName;

    private String orderId;

    private String createTime;

    /**
     * Numeric record id of the order; json2Order requires it, so a missing key makes parsing
     * return null.
     */
    private long orderRecordId;

    //1-电子保单 2-纸质保单
    private int orderNoType;

    //是否支持远程运营中心
    private boolean supportRemote;

    /**
     * 主被保人是否为同一人 0-否 1-是
     **/
    private int isSamePerson;

    /**
     * 0:不拍地址 1:拍省市区 2:拍街道 3:拍门牌号
     */
    private int area;

    /**
     * 0:不定位 1:拍地址时定位 2:交易开始即定位
     */
    private int isNeed2Locate;

    //0-只有省市区 1-省市区和街道 2-街道和门牌号 3-省市区街道和门牌号
    private String range;

    /**
     * Optional when parsing, like range; a missing key gives an empty string rather than null.
     */
    private String shareFlag;

    /**
     * Starts as an empty list, so getVideoList returns null only if setVideoList was given null.
     */
    private List<Video> videoList = new ArrayList<>();

    /**
     * JSON keys shared by json2Order and order2Json, so renaming one changes both the read and the
     * write side. The keys samePerson and positioning differ from the field names isSamePerson and
     * isNeed2Locate.
     */
    public static final String ORDER_RECORD_ID_STR = "orderRecordId";
    public static final String CUSTOMER_NAME_STR = "customerName";
    public static final String PRODUCT_NAME_STR = "productName";
    public static final String ORDER_ID_STR = "orderId";
    public static final String CREATE_TIME_STR = "createTime";
    public static final String ORDER_NO_TYPE_STR = "orderNoType";
    public static final String SUPPORT_REMOTE_STR = "supportRemote";
    public static final String SAME_PERSON_STR = "samePerson";
    public static final String POSITION_STR = "positioning";
    public static final String RANGE_STR = "range";
    public static final String AREA_STR = "area";
    public static final String SHARE_FLAG_STR = "shareFlag";

    /**
     * customerName, productName, orderId, createTime, orderRecordId, orderNoType, samePerson and
     * positioning are required. A missing or mistyped one throws JSONException, which is caught so
     * the method returns null. supportRemote defaults to false, range and shareFlag to an empty
     * string, and area to 0.
     */
    public static Order json2Order(String obj) {
        try {
            JSONObject object = new JSONObject(obj);
            return new Order()
                    .setCustomerName(object.getString(Order.CUSTOMER_NAME_STR))
                    .setProductName(object.getString(Order.PRODUCT_NAME_STR))
                    .setOrderId(object.getString(Order.ORDER_ID_STR))
                    .setCreateTime(object.getString(Order.CREATE_TIME_STR))
                    .setOrderRecordId(object.getLong(Order.ORDER_RECORD_ID_STR))
                    .setOrderNoType(object.getInt(Order.ORDER_NO_TYPE_STR))
                    .setSupportRemote(object.optBoolean(Order.SUPPORT_REMOTE_STR, false))
                    .setSamePerson(object.getInt(Order.SAME_PERSON_STR))
                    .setIsNeed2Locate(object.getInt(Order.POSITION_STR))
                    .setRange(object.optString(RANGE_STR))
                    .setArea(object.optInt(AREA_STR))
                    .setShareFlag(object.optString(SHARE_FLAG_STR));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * positioning is written as the mode itself (0, 1 or 2). samePerson is written as 1 or 0.
     * Returns null on JSONException.
     */
    public static String order2Json(Order obj) {
        try {
            return new JSONObject()
                    .put(Order.CUSTOMER_NAME_STR, obj.getCustomerName())
                    .put(Order.PRODUCT_NAME_STR, obj.getProductName())
                    .put(Order.ORDER_ID_STR, obj.getOrderId())
                    .put(Order.CREATE_TIME_STR, obj.getCreateTime())
                    .put(Order.ORDER_RECORD_ID_STR, obj.getOrderRecordId())
                    .put(Order.ORDER_NO_TYPE_STR, obj.getOrderNoType())
                    .put(Order.SUPPORT_REMOTE_STR, obj.isSupportRemote())
                    .put(Order.SAME_PERSON_STR, obj.isSamePerson() ? 1 : 0)
                    .put(Order.POSITION_STR, obj.isNeed2Locate)
                    .put(Order.RANGE_STR, obj.getRange())
                    .put(Order.AREA_STR, obj.getArea())
                    .put(Order.SHARE_FLAG_STR, obj.getShareFlag())
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getArea() {
        return area;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCustomerName() {
        return customerName;
    }

    /**
     * Sorts the order's own video list in place by videoIndex, highest first, and returns the
     * first entry; for example indices 0, 2, 1 become 2, 1, 0 and the video with index 2 is
     * returned. The list seen through getVideoList keeps that new order afterwards, and an empty
     * list makes get(0) throw IndexOutOfBoundsException.
     */
    public Video getLatestVideo() {
        List<Video> videoList = getVideoList();
        Collections.sort(videoList, (o1, o2) -> (int) (o2.getVideoIndex() - o1.getVideoIndex()));
        return videoList.get(0);
    }

    public String getOrderId() {
        return orderId;
    }

    public int getOrderNoType() {
        return orderNoType;
    }

    public long getOrderRecordId() {
        return orderRecordId;
    }

    public String getProductName() {
        return productName;
    }

    public String getRange() {
        return range;
    }

    public String getShareFlag() {
        return shareFlag;
    }

    public List<Video> getVideoList() {
        return videoList;
    }

    /**
     * 是否需要逐一验证地址
     */
    public boolean isCheckAddress() {
        // True when area is neither 0 nor 2: with the codes above, 1 (province, city, district)
        // and 3 (house number) give true, while 0 (no address) and 2 (street) give false.
        return area != 2 && area != 0;
    }

    public boolean isNeed2Locate() {
        // True only for mode 1, so mode 2, locating from the start of the transaction, gives false
        // here.
        return isNeed2Locate == 1;
    }

    public boolean isPaperOrder() {
        // Type 2 marks a paper order per the field's codes; 1 and any other value give false.
        return orderNoType == 2;
    }

    public boolean isSamePerson() {
        return isSamePerson == 1;
    }

    public boolean isSupportRemote() {
        return supportRemote;
    }

    public Order setArea(int area) {
        this.area = area;
        return this;
    }

    public Order setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public Order setCustomerName(String customerName) {
        this.customerName = customerName;
        return this;
    }


    public Order setIsNeed2Locate(int isNeed2Locate) {
        this.isNeed2Locate = isNeed2Locate;
        return this;
    }

    public Order setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public Order setOrderNoType(int orderNoType) {
        this.orderNoType = orderNoType;
        return this;
    }

    public Order setOrderRecordId(long orderRecordId) {
        this.orderRecordId = orderRecordId;
        return this;
    }

    public Order setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public Order setRange(String range) {
        this.range = range;
        return this;
    }

    /**
     * Stores the raw code. isSamePerson treats only 1 as true and order2Json writes back 1 or 0,
     * so a value such as 2 comes back as 0 after a round trip.
     */
    public Order setSamePerson(int samePerson) {
        isSamePerson = samePerson;
        return this;
    }

    public Order setShareFlag(String shareFlag) {
        this.shareFlag = shareFlag;
        return this;
    }

    public Order setSupportRemote(boolean supportRemote) {
        this.supportRemote = supportRemote;
        return this;
    }

    public Order setVideoList(List<Video> videoList) {
        // Keeps the caller's list itself, so later changes to it, including the sort done by
        // getLatestVideo, are shared.
        this.videoList = videoList;
        return this;
    }
}
