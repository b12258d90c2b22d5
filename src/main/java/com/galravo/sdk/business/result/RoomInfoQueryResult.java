/*
 * Copies the room id, user identifier, signature, privateMapKey, rciId and WeChat link out of the
 * result object when code is 0.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:查询/创建房间信息返回
 **/
public class RoomInfoQueryResult extends BaseResult {
    /**
     * 房间id
     */
    private String roomId;

    /**
     * 用户id
     */
    private String uniqueIdentifier;

    /**
     * 签名
     */
    private String userSig;

    private String privateMapKey;

    /**
     * 微信公众号链接
     */
    private String weChatUrl;

    /**
     * 双录信息id
     */
    private int rciId;


    @Override
    protected void parseResult() throws JSONException {
        if (code != 0) {
            return;
        }
        // Every field is read with a strict getter, so a reply missing any one of them throws
        // JSONException, and fields read before the missing one keep their values.
        JSONObject result = reply.getJSONObject("result");
        roomId = result.getString("roomId");
        uniqueIdentifier = result.getString("uniqueIdentifier");
        userSig = result.getString("userSig");
        privateMapKey = result.getString("privateMapKey");
        rciId = result.getInt("rciId");
        weChatUrl = result.getString("weChatUrl");
    }

    public String getPrivateMapKey() {
        return privateMapKey;
    }

    public int getRciId() {
        return rciId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getUserSig() {
        return userSig;
    }

    public String getWeChatUrl() {
        return weChatUrl;
    }
}
