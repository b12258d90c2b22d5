/*
 * Static event hooks that only write a debug line through CLog; nothing is sent or stored, and the
 * class cannot be instantiated.
 */
package com.galravo.base.statistics;

import com.galravo.base.log.CLog;

/**
 * Usage statistics. Events are only logged.
 */
public final class StStatisticsHelper {
    private StStatisticsHelper() {
    }

    public static void login(String usr) {
        CLog.d("statistics: login " + usr);
    }

    public static void logout() {
        CLog.d("statistics: logout");
    }
}
