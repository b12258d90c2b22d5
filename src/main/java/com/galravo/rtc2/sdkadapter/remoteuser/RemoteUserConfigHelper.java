package com.galravo.rtc2.sdkadapter.remoteuser;

/**
 * The remote users' settings, cleared when a room starts; nothing else reads them, so none are kept.
 */
public class RemoteUserConfigHelper {
    private static RemoteUserConfigHelper instance;

    public static synchronized RemoteUserConfigHelper getInstance() {
        if (instance == null) {
            instance = new RemoteUserConfigHelper();
        }
        return instance;
    }

    public synchronized void clear() {
    }
}
