// Stand-in for the BJCA AnySign e-signature SDK (AnySignLogger): the SDK's log.
package cn.org.bjca.anysign.android.api.exceptions;

import android.util.Log;

public class AnySignLogger {
    public static void w_full(String msg) {
        Log.w("AnySign", msg);
    }
}
