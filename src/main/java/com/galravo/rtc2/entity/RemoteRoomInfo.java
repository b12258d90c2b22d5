package com.galravo.rtc2.entity;

import java.io.Serializable;

/**
 * The room the server gave for a remote recording: the room, this device's user in it and its
 * signature, the recording info id and the invite link. Passed between screens as an extra.
 */
public class RemoteRoomInfo implements Serializable {
    private String userId;
    private int roomId;
    private String userSig;
    private String privateMapKey;
    private int rciId;
    private String weChatUrl;

    public String getUserId() {
        return userId;
    }

    public RemoteRoomInfo setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public int getRoomId() {
        return roomId;
    }

    public RemoteRoomInfo setRoomId(int roomId) {
        this.roomId = roomId;
        return this;
    }

    public String getUserSig() {
        return userSig;
    }

    public RemoteRoomInfo setUserSig(String userSig) {
        this.userSig = userSig;
        return this;
    }

    public String getPrivateMapKey() {
        return privateMapKey;
    }

    public RemoteRoomInfo setPrivateMapKey(String privateMapKey) {
        this.privateMapKey = privateMapKey;
        return this;
    }

    public int getRciId() {
        return rciId;
    }

    public RemoteRoomInfo setRciId(int rciId) {
        this.rciId = rciId;
        return this;
    }

    public String getWeChatUrl() {
        return weChatUrl;
    }

    public RemoteRoomInfo setWeChatUrl(String weChatUrl) {
        this.weChatUrl = weChatUrl;
        return this;
    }
}
