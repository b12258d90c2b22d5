package com.galravo.app.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.rtc2.RemoteTestBase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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

    /**
     * The device's muxer: besides writing the samples, it keeps the time span of each finished
     * file, as the container would hold it.
     */
    @Implements(MediaMuxer.class)
    public static class DeviceMuxer extends ShadowMediaMuxer {
        static final Map<String, Long> DURATIONS = new ConcurrentHashMap<>();
        @RealObject
        private MediaMuxer muxer;
        private String path;
        private long firstUs = -1, lastUs;

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            this.path = path;
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            reflector(MuxerReflector.class, muxer).writeSampleData(track, data, info);
            if (info.size > 0) {
                firstUs = firstUs < 0 ? info.presentationTimeUs : Math.min(firstUs, info.presentationTimeUs);
                lastUs = Math.max(lastUs, info.presentationTimeUs);
            }
        }

        @Implementation
        protected void stop() {
            reflector(MuxerReflector.class, muxer).stop();
            DURATIONS.put(content(path), firstUs < 0 ? 0 : (lastUs - firstUs) / 1000);
        }
    }

    @ForType(MediaMuxer.class)
    interface MuxerReflector {
        @Direct
        void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info);

        @Direct
        void stop();
    }

    /** The device's media reader: a video's duration as its muxer wrote it (copies included). */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        private String path;

        @Override
        @Implementation
        protected void setDataSource(String path) {
            super.setDataSource(path);
            this.path = path;
        }

        @Override
        @Implementation
        protected String extractMetadata(int keyCode) {
            String value = super.extractMetadata(keyCode);
            Long duration = path == null ? null : DeviceMuxer.DURATIONS.get(content(path));
            return value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && duration != null
                    ? String.valueOf(duration) : value;
        }
    }

    /** The duration the device's muxer wrote into the file, null if none. */
    static Long durationOf(File file) {
        return DeviceMuxer.DURATIONS.get(content(file.getAbsolutePath()));
    }

    private static String content(String path) {
        try {
            return Arrays.hashCode(Files.readAllBytes(new File(path).toPath())) + ":" + new File(path).length();
        } catch (IOException e) {
            return "";
        }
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
