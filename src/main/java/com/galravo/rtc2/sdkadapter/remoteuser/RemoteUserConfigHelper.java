package com.galravo.rtc2.sdkadapter.remoteuser;

import java.util.HashMap;
import java.util.Map;

/**
 * What is known of each remote user: whether its video and audio are available.
 */
public class RemoteUserConfigHelper {
    private static RemoteUserConfigHelper instance;

    private final Map<String, Boolean> videoAvailable = new HashMap<>();

    public static synchronized RemoteUserConfigHelper getInstance() {
        if (instance == null) {
            instance = new RemoteUserConfigHelper();
        }
        return instance;
    }

    public synchronized void setVideoAvailable(String userId, boolean available) {
        videoAvailable.put(userId, available);
    }

    public synchronized boolean isVideoAvailable(String userId) {
        return Boolean.TRUE.equals(videoAvailable.get(userId));
    }

    public synchronized void removeUser(String userId) {
        videoAvailable.remove(userId);
    }

    public synchronized void clear() {
        videoAvailable.clear();
    }
}
