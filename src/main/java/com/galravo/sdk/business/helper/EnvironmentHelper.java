package com.galravo.sdk.business.helper;

import com.galravo.sdk.business.impl.ServiceImpl;

/**
 * The server address the app talks to. All three calls go to ServiceImpl, which holds the
 * address and its lock.
 */
public final class EnvironmentHelper {

    private EnvironmentHelper() {
    }

    public static String getUrl() {
        return ServiceImpl.getUrl();
    }

    public static boolean isOnline() {
        return ServiceImpl.isOnline();
    }

    /**
     * Ignored once the address is the online one (see ServiceImpl.setUrl).
     */
    public static void setUrl(String url) {
        ServiceImpl.setUrl(url);
    }
}
