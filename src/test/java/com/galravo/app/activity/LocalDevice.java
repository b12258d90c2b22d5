package com.galravo.app.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.galravo.app.AppTest;
import com.galreza.sdk.location.StLocationHelperTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stub.host.CaptureConsent;
import stub.host.DeviceCamera;
import stub.host.PermissionDialog;

/**
 * The device and the people in front of it while an order is recorded on it: where it is, how it
 * is held, what its camera sees, the screen capture consent, its speaker, and its toasts.
 */
final class LocalDevice extends AppTest {
    /** What the camera sees: the customer, or someone else in the customer's place. */
    static final int CUSTOMER = 0, SOMEONE_ELSE = 1;

    private LocalDevice() {
    }

    /**
     * The device's camera: the ID-card shutter of DeviceCamera, and a preview that answers each
     * snapshot with a frame of the scene in front of it.
     */
    @Implements(Camera.class)
    public static class SceneCamera extends DeviceCamera {
        static volatile int scene = CUSTOMER;
        @RealObject
        private Camera camera;

        @Implementation
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            super.setOneShotPreviewCallback(callback);
            if (callback != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                byte[] frame = nv21(size.width, size.height, scene);
                new Thread(() -> {
                    try {
                        callback.onPreviewFrame(frame, camera);
                    } catch (NullPointerException e) {
                        // The library's snapshot may already be done on its worker thread when its
                        // preview callback restores frame processing; the snapshot is delivered.
                    }
                }).start();
            }
        }

        /** Grey frame: a bright face on a dark ground, or the reverse. */
        private static byte[] nv21(int width, int height, int scene) {
            byte[] frame = new byte[width * height * 3 / 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double dx = (x - width / 2.0) / (width / 5.0), dy = (y - height / 2.0) / (height / 3.0);
                    boolean face = dx * dx + dy * dy <= 1;
                    frame[y * width + x] = (byte) (face == (scene == CUSTOMER) ? 220 : 30);
                }
            }
            for (int i = width * height; i < frame.length; i++) {
                frame[i] = (byte) 128;
            }
            return frame;
        }
    }

    /**
     * The device's JPEG encoder for camera frames (NV21), which Robolectric's native graphics does
     * not have.
     */
    @Implements(YuvImage.class)
    public static class FrameEncoder {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] yuv = image.getYuvData();
            int width = image.getWidth(), height = image.getHeight();
            int[] pixels = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    int luma = yuv[y * width + x] & 0xFF;
                    int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                    int v = (yuv[chroma] & 0xFF) - 128, u = (yuv[chroma + 1] & 0xFF) - 128;
                    int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
                    pixels[(y - rect.top) * rect.width() + (x - rect.left)] = 0xFF000000 | r << 16 | g << 8 | b;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(double value) {
            return (int) Math.max(0, Math.min(255, value));
        }
    }

    /**
     * The device's geocoder: the address of the place the device is at, for every Geocoder; while
     * a gate is set, the answer waits for it to open (a slow lookup).
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        static volatile List<Address> addresses = Collections.emptyList();
        static volatile CountDownLatch gate;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
            CountDownLatch closed = gate;
            if (closed != null) {
                closed.await();
            }
            return addresses;
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device is in the province and city, location allowed and a fix at hand. */
    static void at(String province, String city) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.13);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        PlaceGeocoder.addresses = Collections.singletonList(
                StLocationHelperTest.address(province, city, "西湖区", province + city + "西湖区文三路"));
    }

    /** The camera, the microphone, an accelerometer (before the screen is built) and the speaker. */
    static void recorder() {
        deviceCamera();
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SceneCamera.scene = CUSTOMER;
    }

    /** Held upright (portrait), or turned on its side so the camera reports 270. */
    static void hold(boolean landscape) {
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float[] gravity = landscape ? new float[]{9.8f, 0f, 0f} : new float[]{0f, 9.8f, 0f};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(gravity).setTimestamp(System.nanoTime()).build());
        pass(100);
    }

    /** The AI resource package on the server, named by the version check as the login screen keeps it. */
    static void resourcePackage() {
        SERVER.setResourceFiles("mnn model".getBytes(StandardCharsets.UTF_8), "asr model".getBytes(StandardCharsets.UTF_8));
        checkVersion();
    }

    /** The user answers the screen capture consent the activity asked for last. */
    static void answerConsent(Activity activity, boolean startNow) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, startNow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                startNow ? CaptureConsent.startNow() : null);
    }

    /** The user answers the permission request the activity made last (the system's dialog). */
    static void answerPermissions(Activity activity, boolean allow) {
        PermissionDialog.answer(activity, allow);
        pass(100);
    }

    /**
     * Device time goes on with real time for the device's background work (camera frames), until
     * the condition holds.
     */
    static void live(Activity activity, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + LocalRecordingTest.screen(activity));
            }
            pass(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Device time goes on with real time for the milliseconds. */
    static void live(Activity activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        live(activity, () -> System.currentTimeMillis() >= end);
    }

    /** The toast on screen shows its time out and leaves, as the window system shows and removes it. */
    static void toastLeaves(Activity activity) {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast.getView();
        WindowManager windows = activity.getWindowManager();
        windows.addView(view, new WindowManager.LayoutParams());
        pass(2000);
        windows.removeView(view);
        pass(100);
    }
}
