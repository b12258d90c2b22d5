package com.galravo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.galravo.app.AppTest;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Preview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The ID-card and recording cameras as their screens drive them through StCameraViewManager, in a
 * small host screen; the test is the device (its camera, shutter, recorder and permissions).
 */
@Config(shadows = {StCameraViewManagerTest.DeviceCamera.class, StCameraViewManagerTest.DeviceMediaRecorder.class})
public class StCameraViewManagerTest extends AppTest {

    /** The device's camera shutter: a full picture comes back as a 1920×1080 JPEG. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /** What the camera sees next, as a JPEG (the start console's "photo"); null: a blue scene. */
        public static volatile byte[] nextPicture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (shutter != null) {
                shutter.onShutter();
            }
            jpeg.onPictureTaken(nextPicture != null ? nextPicture : out.toByteArray(), null);
        }
    }

    /**
     * The device's recorder: what it recorded is in the output file when it stops (about 1 Mbit/s),
     * and the file's duration is what the media store reports.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        /** How many recordings have started, on whichever thread the app starts them. */
        public static volatile int starts;
        private long startedAt;

        @Implementation
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
            starts++;
        }

        @Implementation
        protected void stop() {
            super.stop();
            long duration = SystemClock.uptimeMillis() - startedAt;
            try (RandomAccessFile file = new RandomAccessFile(getOutputPath(), "rw")) {
                file.setLength(4096 + duration * 128);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        }
    }

    /** A screen holding one camera view, set up as the picture (ID card) or video screens do. */
    public static class CameraHostActivity extends Activity {
        final StCameraViewManager manager = new StCameraViewManager();
        final List<String> events = new ArrayList<>();
        CameraView cameraView;
        PictureResult picture;
        VideoResult video;
        CameraException error;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            cameraView = new CameraView(this);
            cameraView.setPreview(Preview.SURFACE);
            setContentView(cameraView);
            CameraListener listener = new CameraListener() {
                @Override
                public void onCameraOpened(@NonNull CameraOptions options) {
                    events.add("opened");
                }

                @Override
                public void onCameraClosed() {
                    events.add("closed");
                }

                @Override
                public void onCameraError(@NonNull CameraException exception) {
                    error = exception;
                }

                @Override
                public void onPictureTaken(@NonNull PictureResult result) {
                    picture = result;
                }

                @Override
                public void onVideoRecordingStart() {
                    events.add("recording");
                }

                @Override
                public void onVideoTaken(@NonNull VideoResult result) {
                    video = result;
                }
            };
            if (getIntent().getBooleanExtra("video", false)) {
                manager.initVideoMode(cameraView, listener);
            } else {
                manager.initPictureMode(cameraView, listener);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            manager.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
            manager.onPause();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            manager.onDestroy();
        }
    }

    /** The device's back camera, its recording profiles and the user's camera and microphone grant. */
    public static void deviceCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        int[][] sizes = {{CamcorderProfile.QUALITY_HIGH, 1920, 1080}, {CamcorderProfile.QUALITY_LOW, 640, 480},
                {CamcorderProfile.QUALITY_1080P, 1920, 1080}, {CamcorderProfile.QUALITY_720P, 1280, 720},
                {CamcorderProfile.QUALITY_480P, 720, 480}};
        for (int[] size : sizes) {
            ShadowCamcorderProfile.addProfile(0, size[0], ShadowCamcorderProfile.createProfile(
                    30, size[0], MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    2_000_000, 30, size[1], size[2], 96_000, MediaRecorder.AudioEncoder.AAC, 44_100, 1));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** The preview surface appears, as the window system would create it. */
    public static void showPreview(CameraView cameraView) {
        SurfaceView surfaceView = findSurfaceView(cameraView);
        SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
    }

    private static SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurfaceView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Background camera work goes on in real time; app time passes with it. */
    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pass(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static CameraHostActivity open(boolean video) {
        ActivityController<CameraHostActivity> controller = Robolectric.buildActivity(CameraHostActivity.class,
                new Intent().putExtra("video", video)).setup();
        CameraHostActivity activity = controller.get();
        waitFor(() -> activity.events.contains("opened") || activity.error != null);
        showPreview(activity.cameraView);
        settle(500);
        return activity;
    }

    @Test
    public void theIdCardCameraTakesAPicture() {
        deviceCamera();
        CameraHostActivity activity = open(false);
        assertTrue(activity.cameraView.isOpened());
        assertEquals(Flash.AUTO, activity.cameraView.getFlash());

        activity.manager.takePicture();
        waitFor(() -> activity.picture != null);

        byte[] jpeg = activity.picture.getData();
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
    }

    @Test
    public void theRecordingCameraRecordsAVideoIntoTheFile() throws IOException {
        deviceCamera();
        CameraHostActivity activity = open(true);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "video.mp4");

        activity.manager.startRecording(file);
        waitFor(() -> activity.events.contains("recording"));
        assertTrue(activity.cameraView.isTakingVideo());
        pass(3000);
        activity.manager.stopRecording();
        waitFor(() -> activity.video != null);

        assertEquals(file, activity.video.getFile());
        assertFalse(activity.cameraView.isTakingVideo());
        assertTrue(file.length() > 0);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getAbsolutePath());
        assertTrue(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) >= 3000);
        retriever.release();
    }

    @Test
    public void aDeviceWithoutCameraReportsAnErrorAndTheScreenGoesOn() {
        ShadowCamera.clearCameraInfo();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        CameraHostActivity activity = open(false);

        assertNotNull(activity.error);
        assertFalse(activity.cameraView.isOpened());
        activity.manager.takePicture();
        settle(300);
        assertNull(activity.picture);
    }
}
