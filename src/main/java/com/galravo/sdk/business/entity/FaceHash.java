/*
 * Pairs an envId string with a faceHash string; both setters return this so they can be chained.
 */
package com.galravo.sdk.business.entity;

/**
 * desc ：人脸信息
 */
public class FaceHash {
    private String envId;
    private String faceHash;

    public String getEnvId() {
        return envId;
    }

    public String getFaceHash() {
        return faceHash;
    }

    public FaceHash setEnvId(String envId) {
        this.envId = envId;
        return this;
    }

    public FaceHash setFaceHash(String faceHash) {
        this.faceHash = faceHash;
        return this;
    }
}
