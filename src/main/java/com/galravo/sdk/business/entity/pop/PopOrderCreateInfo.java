/*
 * Carries the inputs for creating an order: the path of the back-side ID card photo, the name and
 * number from the ID card, a position and a record id. They are set through chained setters, and
 * none of them is checked.
 */
package com.galravo.sdk.business.entity.pop;

/**
 * 生保智能双录创建订单的信息
 *
 */

public class PopOrderCreateInfo {

    private String idCardBackPhotoFilePath;//身份证反面照路径
    private String idCardName;//身份证姓名
    private String idCardNum;//身份证号码
    private int position;
    private int recordId;

    public String getIdCardBackPhotoFilePath() {
        return idCardBackPhotoFilePath;
    }

    public String getIdCardName() {
        return idCardName;
    }

    public String getIdCardNum() {
        return idCardNum;
    }

    public int getPosition() {
        return position;
    }

    /**
     * recordId is stored as an int and only widened to long on return, so its value never leaves
     * the int range even though the getter returns long.
     */
    public long getRecordId() {
        return recordId;
    }

    public PopOrderCreateInfo setIdCardBackPhotoFilePath(String idCardBackPhotoFilePath) {
        this.idCardBackPhotoFilePath = idCardBackPhotoFilePath;
        return this;
    }

    public PopOrderCreateInfo setIdCardName(String idCardName) {
        this.idCardName = idCardName;
        return this;
    }

    public PopOrderCreateInfo setIdCardNum(String idCardNum) {
        this.idCardNum = idCardNum;
        return this;
    }

    public PopOrderCreateInfo setPosition(int position) {
        this.position = position;
        return this;
    }

    public PopOrderCreateInfo setRecordId(int recordId) {
        this.recordId = recordId;
        return this;
    }
}
