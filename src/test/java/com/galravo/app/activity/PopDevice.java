package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Base64;
import android.view.View;

import com.galravo.app.AppTest;
import com.galravo.base.util.StImageUtil;
import com.galravo.common.activity.StCameraActivity;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.sdk.util.PopOrderFileManager;
import com.galravo.zxbc.R;
import com.otaliastudios.cameraview.CameraView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import stub.backend.Pop;

/** The device and the user around the pop screens: camera, recorded orders, photos taken. */
final class PopDevice extends AppTest {
    private PopDevice() {
    }

    /** The device's back and front cameras, recording profiles and camera/microphone grant. */
    static void cameras() {
        deviceCamera();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        int[][] sizes = {{CamcorderProfile.QUALITY_HIGH, 1280, 720}, {CamcorderProfile.QUALITY_LOW, 640, 480},
                {CamcorderProfile.QUALITY_720P, 1280, 720}, {CamcorderProfile.QUALITY_480P, 720, 480}};
        for (int[] size : sizes) {
            ShadowCamcorderProfile.addProfile(1, size[0], ShadowCamcorderProfile.createProfile(
                    30, size[0], MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    1_000_000, 30, size[1], size[2], 96_000, MediaRecorder.AudioEncoder.AAC, 44_100, 1));
        }
    }

    /** Opens the camera screen of the intent and waits for its preview. */
    static <T extends StCameraActivity> T openCamera(Class<T> type, Intent intent) {
        T camera = Robolectric.buildActivity(type, intent).setup().get();
        CameraView view = camera.findViewById(R.id.cameraView);
        waitFor(view::isOpened);
        showPreview(view);
        settle(500);
        return camera;
    }

    /** Shutter, then waits for the photo to be shown for confirmation. */
    static void shoot(Activity camera) {
        click(camera.findViewById(R.id.iv_camera));
        waitFor(() -> camera.findViewById(R.id.iv_confirm).getVisibility() == View.VISIBLE);
    }

    /**
     * The user takes the photo the caller's last camera screen asks for with the real screen and
     * confirms it; before the caller gets the result, the holder sees the photo (may be null).
     * Returns the photo's path.
     */
    static String capture(Activity caller, Consumer<String> holder) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        StCameraActivity camera = openCamera((Class<StCameraActivity>) classOf(request.intent), request.intent);
        shoot(camera);
        click(camera.findViewById(R.id.iv_confirm));
        assertTrue(camera.isFinishing());
        String path = shadowOf(camera).getResultIntent().getStringExtra("photoPath");
        if (holder != null) {
            holder.accept(path);
        }
        shadowOf(caller).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return path;
    }

    /** The holder of the card in the photo tells the server what it reads. */
    static void tellCard(String photoPath, String name, String citizenId) {
        Pop.of(SERVER).tellCard(Base64.decode(StImageUtil.rotateIdCard2Base64(photoPath), Base64.NO_WRAP), name, citizenId);
    }

    /**
     * The caller's last camera screen comes back with a photo of one colour at its path; before
     * that, the holder sees the photo (may be null).
     */
    static String returnPhoto(Activity caller, int color, Consumer<String> holder) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        String path = request.intent.getStringExtra("photoPath");
        Bitmap bitmap = Bitmap.createBitmap(678, 1066, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (holder != null) {
            holder.accept(path);
        }
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent().putExtra("photoPath", path));
        return path;
    }

    /** An order the recording screen left on the device: its video and its video.txt. */
    static void recorded(int recordId, int duration, int videoBytes, String... names) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        byte[] video = new byte[videoBytes];
        Arrays.fill(video, (byte) recordId);
        Files.write(PopOrderFileManager.getInstance().addFileInPopOrderDir(context, String.valueOf(recordId), "video.mp4").toPath(), video);
        PopOrderFileManager.getInstance().write2PopVideoTxtFile(context, String.valueOf(recordId), new PopOrder()
                .setRecordId(recordId).setCreateTime("2024-07-01 10:00:00").setDuration(duration).setVideoCompleted(true)
                .setCustomerNameList(Arrays.asList(names)));
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Background camera work goes on in real time; app time passes with it. */
    static void settle(long millis) {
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

    static int centreColour(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static void assertColour(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 12);
        assertEquals(Color.green(expected), Color.green(actual), 12);
        assertEquals(Color.blue(expected), Color.blue(actual), 12);
    }
}
