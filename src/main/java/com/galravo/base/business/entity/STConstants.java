/*
 * Collects string keys and integer codes that other classes refer to by name. As interface
 * members, each field is implicitly public, static and final, so every value here is a
 * compile-time constant inlined into the classes that use it, and changing one needs those classes
 * rebuilt.
 */
package com.galravo.base.business.entity;

/**
 * 常量类
 */
public interface STConstants
{
    /**
     * The four keys below use short camelCase values, while the multi-channel keys that follow use
     * their own constant names as values.
     */
    String ST_INCOMING_INFORMATION_AGENT_NUMBER = "agentNo";
    String ST_INCOMING_INFORMATION_ORDER_SOURCE = "orderSource";
    String ST_INCOMING_INFORMATION_DATA = "data";
    String ST_INCOMING_INFORMATION_SYSTEM_SOURCE = "systemSource";
    /**
     * 多渠道支持
     */
    String ST_MULTI_CHANNEL_SUPPORT_CHANNEL_CODE = "ST_MULTI_CHANNEL_SUPPORT_CHANNEL_CODE";
    String ST_MULTI_CHANNEL_SUPPORT_CHANNEL_NAME = "ST_MULTI_CHANNEL_SUPPORT_CHANNEL_NAME";
    String INSURANCE_PRODUCT_NAME = "insurance_product_name";
    String INSURANCE_PRODUCT_CODE = "insurance_product_code";
    String INSURANCE_PRODUCT_TYPE = "insurance_product_type";

    /*录屏请求启动*/
    String ACTION_SCREEN_SERVICE_RECORD_START = "record.screen.start";
    /*录屏服务初始化失败*/
    String ACTION_SCREEN_SERVICE_INITIALIZATION_FAILED = "record.screen.error";
    /*录屏成功*/
    String ACTION_SCREEN_SERVICE_RECORD_SUCCESS = "record.screen.success";

    /*目标地址*/
    String DESTINATION_URL = "DESTINATION_URL";
    /*身份证号码*/
    String IDENTIFY_NUMBER = "IDENTIFY_NUMBER";
    /*签名与批注加载结果*/
    String SIGNATURE_AND_COMMENT_LOADING_RESULT = "SIGNATURE_AND_COMMENT_LOADING_RESULT";
    /*结果code*/
    String SIGNATURE_AND_COMMENT_RESULT_TYPE = "SIGNATURE_AND_COMMENT_RESULT_TYPE";
    /*结果信息*/
    String SIGNATURE_AND_COMMENT_RESULT_RESULT = "SIGNATURE_AND_COMMENT_RESULT_RESULT";
    /*错误信息*/
    String ERROR_MESSAGE = "errorMsg";
    /*已校验次数*/
    String CARD_PHOTO_INTERACTIVE_INFORMATION_ID_NUM_CHECK_COUNT = "idNumCheckCount";

    /**
     * The six request codes in this group (100, 60, 90, 70, 71, 13) differ from one another, so
     * code comparing a returned code against them can tell them apart.
     */
    int QR_CODE_AI_ORDER_CREATE_ACTIVITY_REQUEST_CODE_MAIN = 100;
    int REMOTE_VIDEO_ROOM_ACTIVITY_REQUEST_CODE = 60;
    int AI_ORDER_REJECTED_DETAIL_ACTIVITY_REQUEST_CODE_AI_ORDER_LIST_REJECTED = 90;
    int CARD_PHOTO_CAPTURE_ACTIVITY_REQUEST_CODE_AI_ORDER_CARD_LIST = 70;
    int CARD_PHOTO_CAPTURE_ACTIVITY_REQUEST_CODE_SALESMAN_CARD_LIST = 71;
    int AI_ORDER_PREPARE_RECORD_ACTIVITY_REQUEST_CODE_ORDER_REJECTED_DETAIL = 13;

    /**
     * BOTH (3) equals LOCAL_ONLY | REMOTE_ONLY (1 | 2) when read as bit values.
     */
    int ORDER_RECORD_TYPE_LOCAL_ONLY = 1;   // 只有本地视频
    int ORDER_RECORD_TYPE_REMOTE_ONLY = 2;  // 只有远程视频
    int ORDER_RECORD_TYPE_BOTH = 3;         // 远程和本地视频都有

    /*订单未使用*/
    int STATUS_NOT_USED = 11;
    /*订单使用中*/
    int STATUS_BEING_USED = 12;
    /*订单已完成*/
    int STATUS_COMPLETE = 13;

    int FINISH_REQUEST_CODE_WAIT_TO_UPLOAD = 4;
    int ORIGIN_IDENTITY_NUM = 0;
    /**
     * Role codes 1, 2 and 3 are distinct, and ORIGIN_IDENTITY_NUM above is 0, outside that range.
     */
    int SALESMAN_ROLE_TYPE = 1;
    int APPLICANT_ROLE_TYPE = 2;
    int INSURED_ROLE_TYPE = 3;

    int COMMENT_FUNCTION_THIRD_PART_TYPE_BJCA = 21;

    int REQUEST_CODE_INSURED_PERSON_SELECT = 120;//被保险人选择页面

    int CUSTOM_INPUT_INFORMATION_LIST_TYPE_ZHONGYINGRENSHOU = 2;
}
