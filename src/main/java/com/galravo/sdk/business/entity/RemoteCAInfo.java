/*
 * Holds the settings for a remote signing step: how many signatures, the method and category
 * codes, prompt texts, and the insured person's name and ID number. Every setter returns this so
 * values can be set in one chain, and no value is validated.
 */
package com.galravo.sdk.business.entity;

import java.io.Serializable;

public class RemoteCAInfo implements Serializable {

    /**
     * 签名次数
     **/
    private int signatureTarget;
    /**
     * 签名方式 0-无 1-CA签名
     **/
    private int signatureWay;
    /**
     * 电子签名组名
     */
    private String signaturePrompt;
    /**
     * 签名类别 1-C端 2-B端
     */
    private int signatureType;
    /**
     * 风险提示名称
     **/
    private String signatureRiskPrompt;
    /**
     * 被保人姓名
     **/
    private String name;
    /**
     * 被保人身份证号
     */
    private String idNum;

    public String getIdNum() {
        return idNum;
    }

    public String getName() {
        return name;
    }

    public String getSignaturePrompt() {
        return signaturePrompt;
    }

    public String getSignatureRiskPrompt() {
        return signatureRiskPrompt;
    }

    /**
     * Returns the count as set, or 0 if it was never set.
     */
    public int getSignatureTarget() {
        return signatureTarget;
    }

    public int getSignatureType() {
        return signatureType;
    }

    public int getSignatureWay() {
        return signatureWay;
    }

    /**
     * True only for method code 1, the CA signature; 0 and any other value give false.
     */
    public boolean isCaSignatureWay() {
        return signatureWay == 1;
    }

    public RemoteCAInfo setIdNum(String idNum) {
        this.idNum = idNum;
        return this;
    }

    public RemoteCAInfo setName(String name) {
        this.name = name;
        return this;
    }

    public RemoteCAInfo setSignaturePrompt(String signaturePrompt) {
        this.signaturePrompt = signaturePrompt;
        return this;
    }

    public RemoteCAInfo setSignatureRiskPrompt(String signatureRiskPrompt) {
        this.signatureRiskPrompt = signatureRiskPrompt;
        return this;
    }

    public RemoteCAInfo setSignatureTarget(int signatureTarget) {
        this.signatureTarget = signatureTarget;
        return this;
    }

    public RemoteCAInfo setSignatureType(int signatureType) {
        this.signatureType = signatureType;
        return this;
    }

    /**
     * Any int is stored as given; isCaSignatureWay is the check that reads it.
     */
    public RemoteCAInfo setSignatureWay(int signatureWay) {
        this.signatureWay = signatureWay;
        return this;
    }
}
