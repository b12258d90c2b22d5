package com.galravo.sdk.net;

import android.content.Context;

/**
 * The sdk's name for the shared HTTP implementation in StHttpUtils.
 */
public class HttpUtils extends com.galravo.base.util.StHttpUtils {
    public HttpUtils(Context context) {
        super(context);
    }
}
