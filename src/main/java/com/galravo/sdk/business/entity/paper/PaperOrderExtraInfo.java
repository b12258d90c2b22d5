/*
 * Holds three string fields of extra info for a paper policy order: an address, a related-policy
 * flag and a self-insured flag. Each setter returns this so calls can be chained, and no field
 * value is checked.
 */
package com.galravo.sdk.business.entity.paper;

import java.io.Serializable;

/**
 * 纸质保单扩展信息
 *
 */

public class PaperOrderExtraInfo implements Serializable {

    private String address;//地址
    private String hasRelatedInsurance;//是否有关联保单
    private String insureOneself;//是否是本人投保

    public String getAddress() {
        return address;
    }

    public String getHasRelatedInsurance() {
        return hasRelatedInsurance;
    }

    public String getInsureOneself() {
        return insureOneself;
    }

    public PaperOrderExtraInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public PaperOrderExtraInfo setHasRelatedInsurance(String hasRelatedInsurance) {
        this.hasRelatedInsurance = hasRelatedInsurance;
        return this;
    }

    public PaperOrderExtraInfo setInsureOneself(String insureOneself) {
        this.insureOneself = insureOneself;
        return this;
    }
}
