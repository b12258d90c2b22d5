package com.galravo.sdk.business.entity;

import java.io.Serializable;

/**
 * One rejection reason of an audited order: the big phase it concerns and why. Setters return
 * this for chaining.
 */
public class RejectedReason implements Serializable {

    private String bigPhaseName;//环节名称
    private String reason;//驳回原因

    public String getBigPhaseName() {
        return bigPhaseName;
    }

    public RejectedReason setBigPhaseName(String bigPhaseName) {
        this.bigPhaseName = bigPhaseName;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RejectedReason setReason(String reason) {
        this.reason = reason;
        return this;
    }
}
