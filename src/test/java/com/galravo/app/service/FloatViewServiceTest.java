/*
 * Builds FloatViewService, binds to it, and counts the views held by the shadow window manager.
 * Without the overlay permission, binding and pushing a frame adds no window. With the permission,
 * binding adds one MyTextureView and destroying the service removes it.
 */
package com.galravo.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.WindowManager;

import com.galravo.app.AppTest;
import com.galravo.rtc2.render.MyTextureView;
import com.tencent.trtc.TRTCCloudDef;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The speaker's floating video while the room is covered, as the room screen binds it; the user's
 * "draw over other apps" setting is the device's.
 */
public class FloatViewServiceTest extends AppTest {

    /**
     * Makes a 32 × 18 frame with a 4:2:0-sized buffer of 32 × 18 × 3 / 2 = 864 bytes, all set to
     * one value.
     */
    private static TRTCCloudDef.TRTCVideoFrame frame() {
        TRTCCloudDef.TRTCVideoFrame frame = new TRTCCloudDef.TRTCVideoFrame();
        frame.width = 32;
        frame.height = 18;
        frame.data = new byte[32 * 18 * 3 / 2];
        java.util.Arrays.fill(frame.data, (byte) 120);
        return frame;
    }

    /**
     * Views added through the application's window manager are the ones these counts see.
     */
    private static ShadowWindowManagerImpl windows() {
        return (ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void theSpeakerFloatsWhileBoundOnlyWithTheOverlayPermission() {
        // The permission must be set before create, since the first service is built under this
        // setting.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<FloatViewService> denied = Robolectric.buildService(FloatViewService.class).create();
        FloatViewService.MyFloatViewServiceBinder binder =
                (FloatViewService.MyFloatViewServiceBinder) denied.get().onBind(null);
        binder.updateSurface(false, frame());
        assertEquals(0, windows().getViews().size());
        // The first service is destroyed before the permission changes, so the next count reflects
        // only the second service.
        denied.destroy();

        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatViewService> shown = Robolectric.buildService(FloatViewService.class).create();
        binder = (FloatViewService.MyFloatViewServiceBinder) shown.get().onBind(null);
        // The window appears as soon as the service is bound, before any frame is pushed.
        assertEquals(1, windows().getViews().size());
        assertTrue(windows().getViews().get(0) instanceof MyTextureView);
        binder.updateSurface(false, frame());
        shown.destroy();
        // Destroying the service must remove the floating view.
        assertEquals(0, windows().getViews().size());
    }
}
