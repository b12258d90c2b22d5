/*
 * Holds one order's fields and converts between them and a flat JSON object, reading and writing
 * each field under a key constant declared at the top of the class. json2Order fills a fresh
 * instance through chained setters that return this, and order2Json reads the same fields back
 * through the getters; the video list takes no part in either direction. Several int fields are
 * read through small predicates that compare them with a fixed code, and getLatestVideo reorders
 * the shared video list to pick the entry with the highest index.
 */
package com.galravo.base.constant;

import com.galravo.sdk.business.entity.Video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because Order is Serializable, serializing one also writes its video list, which needs the list
 * and its Video elements to be serializable as well.
 */
public class Order implements Serializable
{
    /**
     * JSON keys shared by json2Order and order2Json, so renaming a value changes both the read and
     * the write side; some keys differ from the field they fill, such as avallSignPlace for
     * signPlace, positioning for openAddressWatermark and applicantRemoteFlag for
     * isApplicantRemoteSupported.
     */
    public static final String CUSTOMER_NAME_STR = "customerName";
    public static final String PRODUCT_NAME_STR = "productName";
    public static final String ORDER_ID_STR = "orderId";
    public static final String CREATE_TIME_STR = "createTime";
    public static final String FINISH_TIME_STR = "finishTime";
    public static final String ORDER_RECORD_ID_STR = "orderRecordId";
    public static final String ORDER_NO_TYPE_STR = "orderNoType"; // 2、纸质单
    public static final String SUPPORT_REMOTE_STR = "supportRemote";
    public static final String ORG_HESITATE_STATUS_STR = "orgHesitateStatus";
    public static final String SIGN_WAY_STR = "signWay";  // 签约方式，3：远程
    public static final String SIGN_PLACE_STR = "avallSignPlace";
    public static final String ORDER_TYPE_STR = "orderType";
    public static final String SAME_PERSON_STR = "samePerson";
    public static final String BUSINESS_TYPE_STR = "businessType";
    public static final String SELF_NO_STR = "selfNo";
    public static final String POSITIONING_STR = "positioning"; // 是否开启地址水印
    public static final String RANGE_STR = "range";
    public static final String AREA_STR = "area";  // 地址类型
    public static final String SHARE_FLAG_STR = "shareFlag";
    public static final String VERSION_CODE = "versionCode";  //版本号
    public static final String APPLICATION_REMOTE_STR = "applicantRemoteFlag";  // 投保人是否支持远程
    public static final String MANY_INSURES_STR = "manyInsuresFlag";    // 是否支持多个被保险人
    public static final String SYSTEM_TYPE_STR = "systemType";
    public static final String POLICY_NUM_STR = "policyNo";  // 保单号
    private String customerName;
    private String productName;
    private String orderId;
    private String createTime;
    private String finishTime;
    /**
     * Read with optLong, so a missing or non-numeric value becomes 0.
     */
    private long orderRecordId;
    private int orderNoType;
    private boolean supportRemote;
    /**
     * Defaults to 1 when the key is missing from the JSON, which makes isOrgHesitateOpen true for
     * such orders.
     */
    private int orgHesitateStatus;
    private int signWay;
    private String signPlace;
    private int orderType;
    private int isSamePerson;//投被保人是否为同一人，1：是同一人，0：不是同一人
    private int businessType; // 业务类型
    private String selfNo;
    private int openAddressWatermark; // 是否支持地址水印
    private String range;//支持范围限制
    private int area;  // 地址类型
    private String shareFlag;
    private String versionCode;  //版本号
    private int isApplicantRemoteSupported;  // 投保人是否支持远程
    private int isManyInsuredSupported;  //是否支持多个被保险人签署
    private int systemType;
    private String policyNo; //保单号

    /**
     * Starts as an empty list and is neither read nor written by the JSON methods, so an order
     * built by json2Order has no videos until setVideoList is called or the list itself is filled.
     */
    private List<Video> videoList = new ArrayList<>();

    /**
     * Builds an Order from JSON text, or returns null when the text is not a JSON object or the
     * samePerson key is missing or cannot be read as an integer, since that is the only field read
     * with getInt. Every other missing key falls back to an empty string, 0 or false, except
     * orgHesitateStatus, which falls back to 1.
     */
    public static Order json2Order(String json)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            Order order = new Order();
            // Each setter returns this, so one chain fills all fields; if getInt throws partway
            // through, the half-filled order is dropped and the catch block leads to the null
            // return.
            order.setCustomerName(jsonObject.optString(Order.CUSTOMER_NAME_STR))
                 .setProductName(jsonObject.optString(Order.PRODUCT_NAME_STR))
                 .setOrderId(jsonObject.optString(Order.ORDER_ID_STR))
                 .setCreateTime(jsonObject.optString(Order.CREATE_TIME_STR))
                 .setOrderRecordId(jsonObject.optLong(Order.ORDER_RECORD_ID_STR))
                 .setOrderNoType(jsonObject.optInt(Order.ORDER_NO_TYPE_STR))
                 .setSupportRemote(jsonObject.optBoolean(Order.SUPPORT_REMOTE_STR, false))
                 .setOrgHesitateStatus(jsonObject.optInt(Order.ORG_HESITATE_STATUS_STR, 1))
                 .setSignWay(jsonObject.optInt(Order.SIGN_WAY_STR))
                 .setSignPlace(jsonObject.optString(Order.SIGN_PLACE_STR))
                 .setOrderType(jsonObject.optInt(Order.ORDER_TYPE_STR))
                 .setSamePerson(jsonObject.getInt(Order.SAME_PERSON_STR))
                 .setBusinessType(jsonObject.optInt(Order.BUSINESS_TYPE_STR))
                 .setSelfNo(jsonObject.optString(Order.SELF_NO_STR))
                 .setOpenAddressWatermark(jsonObject.optInt(Order.POSITIONING_STR))
                 .setRange(jsonObject.optString(Order.RANGE_STR))
                 .setArea(jsonObject.optInt(Order.AREA_STR))
                 .setShareFlag(jsonObject.optString(Order.SHARE_FLAG_STR))
                 .setVersionCode(jsonObject.optString(Order.VERSION_CODE))
                 .setApplicantRemoteSupported(jsonObject.optInt(Order.APPLICATION_REMOTE_STR))
                 .setManyInsuredSupported(jsonObject.optInt(Order.MANY_INSURES_STR))
                 .setSystemType(jsonObject.optInt(Order.SYSTEM_TYPE_STR))
                 .setPolicyNo(jsonObject.optString(Order.POLICY_NUM_STR))
                 .setFinishTime(jsonObject.optString(Order.FINISH_TIME_STR))
            ;
            return order;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Reached only after a JSONException, so callers must treat null as a parse failure.
        return null;
    }

    /**
     * Writes the order's fields to a JSON string; order must not be null, since its getters are
     * called directly. Android's JSONObject.put removes the key when the value is null, so a null
     * string field is left out here and comes back as an empty string from json2Order.
     */
    public static String order2Json(Order order)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(Order.CUSTOMER_NAME_STR, order.getCustomerName())
                      .put(Order.PRODUCT_NAME_STR, order.getProductName())
                      .put(Order.ORDER_ID_STR, order.getOrderId())
                      .put(Order.CREATE_TIME_STR, order.getCreateTime())
                      .put(Order.ORDER_RECORD_ID_STR, order.getOrderRecordId())
                      .put(Order.ORDER_NO_TYPE_STR, order.getOrderNoType())
                      .put(Order.SUPPORT_REMOTE_STR, order.isSupportRemote())
                      .put(Order.ORG_HESITATE_STATUS_STR, order.getOrgHesitateStatus())
                      .put(Order.SIGN_WAY_STR, order.getSignWay())
                      .put(Order.SIGN_PLACE_STR, order.getSignPlace())
                      .put(Order.ORDER_TYPE_STR, order.getOrderType())
                      .put(Order.SAME_PERSON_STR, order.isSamePerson() ? 1 : 0)
                      .put(Order.BUSINESS_TYPE_STR, order.getBusinessType())
                      .put(Order.SELF_NO_STR, order.getSelfNo())
                      .put(Order.POSITIONING_STR, order.isOpenAddressWatermark())
                      .put(Order.RANGE_STR, order.getRange())
                      .put(Order.AREA_STR, order.getArea())
                      .put(Order.SHARE_FLAG_STR, order.getShareFlag())
                      .put(Order.VERSION_CODE, order.getVersionCode())
                      .put(Order.APPLICATION_REMOTE_STR, order.isApplicantRemoteSupported())
                      .put(Order.MANY_INSURES_STR, order.isManyInsuredSupported())
                      .put(Order.SYSTEM_TYPE_STR, order.getSystemType())
                      .put(Order.POLICY_NUM_STR, order.getPolicyNo())
                      .put(Order.FINISH_TIME_STR, order.getFinishTime());
            return jsonObject.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public Order setCustomerName(String customerName)
    {
        this.customerName = customerName;
        return this;
    }

    public String getProductName()
    {
        return productName;
    }

    public Order setProductName(String productName)
    {
        this.productName = productName;
        return this;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public Order setOrderId(String orderId)
    {
        this.orderId = orderId;
        return this;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public String getFinishTime()
    {
        return finishTime;
    }

    public Order setFinishTime(String finishTime)
    {
        this.finishTime = finishTime;
        return this;
    }

    public Order setCreateTime(String createTime)
    {
        this.createTime = createTime;
        return this;
    }

    public long getOrderRecordId()
    {
        return orderRecordId;
    }

    public Order setOrderRecordId(long orderRecordId)
    {
        this.orderRecordId = orderRecordId;
        return this;
    }

    public int getOrderNoType()
    {
        return orderNoType;
    }


    public Order setOrderNoType(int orderNoType)
    {
        this.orderNoType = orderNoType;
        return this;
    }

    public boolean isSupportRemote()
    {
        return supportRemote;
    }

    public Order setSupportRemote(boolean supportRemote)
    {
        this.supportRemote = supportRemote;
        return this;
    }

    public int getOrgHesitateStatus()
    {
        return orgHesitateStatus;
    }

    public Order setOrgHesitateStatus(int orgHesitateStatus)
    {
        this.orgHesitateStatus = orgHesitateStatus;
        return this;
    }

    public int getSignWay()
    {
        return signWay;
    }

    public Order setSignWay(int signWay)
    {
        this.signWay = signWay;
        return this;
    }

    public String getSignPlace()
    {
        return signPlace;
    }

    public Order setSignPlace(String signPlace)
    {
        this.signPlace = signPlace;
        return this;
    }

    public int getOrderType()
    {
        return orderType;
    }

    public Order setOrderType(int orderType)
    {
        this.orderType = orderType;
        return this;
    }

    /**
     * True only for exactly 1; 0, 2 or any other value reads as false.
     */
    public boolean isSamePerson()
    {
        return this.isSamePerson == 1;
    }

    public Order setSamePerson(int isSamePerson)
    {
        this.isSamePerson = isSamePerson;
        return this;
    }

    public int getBusinessType()
    {
        return businessType;
    }

    public Order setBusinessType(int businessType)
    {
        this.businessType = businessType;
        return this;
    }

    public String getSelfNo()
    {
        return selfNo;
    }

    public Order setSelfNo(String selfNo)
    {
        this.selfNo = selfNo;
        return this;
    }

    public int isOpenAddressWatermark()
    {
        return openAddressWatermark;
    }

    public Order setOpenAddressWatermark(int openAddressWatermark)
    {
        this.openAddressWatermark = openAddressWatermark;
        return this;
    }

    public String getRange()
    {
        return range;
    }

    public Order setRange(String range)
    {
        this.range = range;
        return this;
    }

    public int getArea()
    {
        return area;
    }

    public Order setArea(int area)
    {
        this.area = area;
        return this;
    }

    public String getShareFlag()
    {
        return shareFlag;
    }

    public Order setShareFlag(String shareFlag)
    {
        this.shareFlag = shareFlag;
        return this;
    }

    /**
     * Code 2 marks a paper order, as the note on ORDER_NO_TYPE_STR says; a missing key parses as 0
     * and so does not count as paper.
     */
    public boolean isPaperOrder()
    {
        return orderNoType == 2;
    }

    public boolean isOrderOfBaoQuan()
    {
        return orderType == 3;
    }

    /**
     * Sign way 3 means remote, as the note on SIGN_WAY_STR says; the separate supportRemote flag
     * is not consulted here.
     */
    public boolean isRemoteOrder()
    {
        return this.signWay == 3;
    }

    /**
     * True for every area except 2, including 0, which json2Order stores when the key is missing.
     */
    public boolean isCheckAddress()
    {
        return area != 2;
    }

    public List<Video> getVideoList()
    {
        return videoList;
    }

    /**
     * Stores the given list itself without copying; passing null makes getVideoList return null
     * and getLatestVideo fail with a NullPointerException.
     */
    public Order setVideoList(List<Video> videoList)
    {
        this.videoList = videoList;
        return this;
    }

    public boolean isEApp()
    {
        return businessType == 1;
    }

    /**
     * Compares with 1, the same value json2Order uses as the default, so an order whose JSON lacks
     * the key counts as open.
     */
    public boolean isOrgHesitateOpen()
    {
        return 1 == orgHesitateStatus;
    }

    public String getVersionCode()
    {
        return versionCode;
    }

    public Order setVersionCode(String versionCode)
    {
        this.versionCode = versionCode;
        return this;
    }

    public int isApplicantRemoteSupported()
    {
        return isApplicantRemoteSupported;
    }

    public Order setApplicantRemoteSupported(int applicantRemoteSupported)
    {
        isApplicantRemoteSupported = applicantRemoteSupported;
        return this;
    }

    public int isManyInsuredSupported()
    {
        return isManyInsuredSupported;
    }

    public Order setManyInsuredSupported(int manyInsuredSupported)
    {
        isManyInsuredSupported = manyInsuredSupported;
        return this;
    }

    public int getSystemType()
    {
        return systemType;
    }

    public Order setSystemType(int systemType)
    {
        this.systemType = systemType;
        return this;
    }

    public String getPolicyNo()
    {
        return policyNo;
    }

    public Order setPolicyNo(String policyNo)
    {
        this.policyNo = policyNo;
        return this;
    }

    /**
     * Sorts the order's own list in place by descending videoIndex and returns the first entry, so
     * callers of getVideoList see the new order afterwards. For indices 1, 3 and 2 the list
     * becomes 3, 2, 1 and the video with index 3 is returned; an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public Video getLatestVideo()
    {
        List<Video> videoList = getVideoList();
        Collections.sort(videoList, (o1, o2) -> (int) (o2.getVideoIndex() - o1.getVideoIndex()));
        return videoList.get(0);
    }
}
