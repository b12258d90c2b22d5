package com.galravo.rtc2.sdkadapter.feature;

/**
 * A connection to another room, if any.
 */
public class PkConfig {
    private String connectRoomId = "";
    private String connectUserName = "";
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(String roomId, String userName) {
        connectRoomId = roomId;
        connectUserName = userName;
        connected = true;
    }

    public void reset() {
        connectRoomId = "";
        connectUserName = "";
        connected = false;
    }
}
