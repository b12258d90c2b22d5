package com.galravo.sdk.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.galreza.cv.sdk.helper.MnnClearlyHelper;
import com.galreza.cv.sdk.helper.MnnIdHelper;

/**
 * Tells whether a camera frame shows the photo side of an ID card clearly enough to keep, with the
 * project's ID and clarity detectors. They are built once, on the main thread, at the first call;
 * their models load only once the licence server has authenticated them, and until then every
 * frame answers false (the user takes the picture with the shutter).
 */
public final class IdCardRecognize {
    private static MnnClearlyHelper sClearlyHelper;
    private static MnnIdHelper sIdHelper;
    private static volatile boolean sReady;
    private static boolean sStarted;

    private IdCardRecognize() {
    }

    /**
     * May be called on any thread, e.g. the camera's frame thread.
     */
    public static synchronized boolean recognize(Context context, Bitmap bitmap) {
        if (!sStarted) {
            sStarted = true;
            Context appContext = context.getApplicationContext();
            new Handler(Looper.getMainLooper()).post(() ->
                    sClearlyHelper = MnnClearlyHelper.init(appContext, () ->
                            sIdHelper = MnnIdHelper.init(appContext, sClearlyHelper, () -> sReady = true)));
            return false;
        }
        return sReady && sIdHelper.identify(bitmap) && sIdHelper.isIdClearly() && sIdHelper.isIdFront();
    }
}
