/*
 * Holds a place as province, city, district and a detailed address. Each setter returns the
 * instance, so a value can be built in one chained expression, as IStLocationListener does.
 */
package com.galreza.sdk.location;

public class StLocationInfo {
    /**
     * 详细的位置
     */
    private String detailLocation;
    /**
     * 区，县
     */
    private String district;
    /**
     * 城市
     */
    private String city;
    /**
     * 省份
     */
    private String province;

    public String getDetailLocation() {
        return detailLocation;
    }

    /**
     * Fields stay null until set, and the setters store whatever they are given, null included.
     */
    public StLocationInfo setDetailLocation(String detailLocation) {
        this.detailLocation = detailLocation;
        return this;
    }

    public String getDistrict() {
        return district;
    }

    public StLocationInfo setDistrict(String district) {
        this.district = district;
        return this;
    }

    public String getCity() {
        return city;
    }

    public StLocationInfo setCity(String city) {
        this.city = city;
        return this;
    }

    public String getProvince() {
        return province;
    }

    public StLocationInfo setProvince(String province) {
        this.province = province;
        return this;
    }
}
