package com.galravo.app.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.rtc2.RemoteTestBase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The agent's phone in a remote recording and the people at it: its camera, microphone, speaker,
 * overlay setting, the system binding its services, its toasts and its media framework.
 */
final class RemoteDevice extends RemoteTestBase {
    private RemoteDevice() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The agent logged in on a phone with camera, microphone, speaker and the overlay allowed, the
     * AI resources named by the version check; the system binds the app's services for real.
     */
    static void agentPhone() throws ReflectiveOperationException {
        resetRoom();
        loginAs("agent01", "pass1357");
        StSharedPreferenceUtil.getInstance(context()).setString("name", "王建国");
        StSharedPreferenceUtil.getInstance(context()).setString("address", "北京市西城区");
        LocalDevice.resourcePackage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Time goes on for the app and the world around it until the condition holds (60 s at most). */
    static void live(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pass(200);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static final Set<Toast> LEFT = ConcurrentHashMap.newKeySet();

    /** The latest toast showing the text in its own view that has not left yet, or null. */
    private static Toast viewToast(String text) {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toasts.size() - 1; i >= 0; i--) {
            View view = toasts.get(i).getView();
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && !LEFT.contains(toasts.get(i))) {
                return toasts.get(i);
            }
        }
        return null;
    }

    /** The toast showing the text appears and, its time out, leaves the screen. */
    static void toastLeaves(Activity activity, String text) {
        live(() -> viewToast(text) != null);
        Toast toast = viewToast(text);
        LEFT.add(toast);
        WindowManager windows = activity.getWindowManager();
        windows.addView(toast.getView(), new WindowManager.LayoutParams());
        pass(2000);
        windows.removeView(toast.getView());
        pass(100);
    }
}
