package com.galravo.base.util;

import java.util.regex.Pattern;

/**
 * Mainland China mobile number check.
 */
public final class StPhoneNoUtil {
    private static final Pattern MOBILE_PHONE_NO = Pattern.compile("^1[3-9]\\d{9}$");

    private StPhoneNoUtil() {
    }

    /**
     * @return true for 11 digits starting with 13 to 19
     */
    public static boolean isMobilePhoneNO(String phoneNo) {
        return phoneNo != null && MOBILE_PHONE_NO.matcher(phoneNo).matches();
    }
}
