/*
 * Tests the two ID-card camera screens with native graphics and the DeviceCamera shadow. Each
 * screen takes its output path from the "photoPath" extra, and on confirm it finishes with
 * RESULT_OK and the same path. The front test checks the tip, the swap from preview to the
 * captured photo after a shot, and the crop to the card frame. The back test checks the tip, the
 * hidden camera switch, the flash cycle and a retake. The last test checks that refusing the
 * camera permission closes the screen with a toast.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.galravo.app.AppTest;
import com.galravo.common.activity.StCameraIdCardBackActivity;
import com.galravo.common.activity.StCameraIdCardFrontActivity;
import com.galravo.zxbc.R;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Flash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stub.host.DeviceCamera;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceCamera.class})
public class StCameraIdCardActivityTest extends AppTest {

    // Builds the launch intent, and both screens read the file to write from the "photoPath"
    // extra.
    private static Intent photoTo(Class<?> screen, File file) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("photoPath", file.getAbsolutePath());
    }

    // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
    private static boolean shown(StCameraIdCardFrontActivity camera, int id) {
        return camera.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theFrontPhotoIsCroppedToTheFrameShownAndReturnedOnConfirm() {
        PopDevice.cameras();
        // Only the camera is allowed: a photo takes no sound.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The file is placed in the app's files directory so the screen can write it and the test
        // can decode it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "front.jpg");
        StCameraIdCardFrontActivity camera = PopDevice.openCamera(StCameraIdCardFrontActivity.class,
                photoTo(StCameraIdCardFrontActivity.class, file));
        assertEquals("请将身份证件照片面置于框内", ((TextView) camera.findViewById(R.id.tv_cameraTip)).getText().toString());

        PopDevice.shoot(camera);
        // After a shot the preview and the iv_camera control are hidden and iv_cancel is shown.
        assertTrue(!shown(camera, R.id.cameraView) && !shown(camera, R.id.iv_camera) && shown(camera, R.id.iv_cancel));
        Bitmap photo = BitmapFactory.decodeFile(file.getAbsolutePath());
        // the device's 16:9 shot (decoded at the camera's picture size), cut to the card frame: 60%
        // of the short side, 1.6 times that across, 15 px around
        double shortSide = (photo.getHeight() - 30) / 0.6;
        // For example, a 678 px tall crop gives a short side of (678 - 30) / 0.6 = 1080, so the
        // expected width is (int)(1080 × 0.96) + 30 = 1066, within 1 px.
        assertEquals((int) (shortSide * 0.6 * 1.6) + 30, photo.getWidth(), 1);
        // A full 16:9 frame at that short side would be 1920 wide, so an uncropped shot fails
        // here.
        assertTrue(photo.getWidth() < shortSide * 16 / 9);
        // The middle of the cropped photo must come out blue.
        PopDevice.assertColour(Color.BLUE, PopDevice.centreColour(photo));
        // The cropped photo is also shown on screen for review before it is confirmed.
        assertNotNull(((android.widget.ImageView) camera.findViewById(R.id.iv_choose_photo)).getDrawable());

        click(camera.findViewById(R.id.iv_confirm));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The result carries back the same path that was passed in.
        assertEquals(file.getAbsolutePath(), shadowOf(camera).getResultIntent().getStringExtra("photoPath"));
    }

    @Test
    public void flashCyclesRetakeGoesBackToThePreviewAndTheBackScreenShootsTheEmblemSide() {
        PopDevice.cameras();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "back.jpg");
        StCameraIdCardBackActivity camera = PopDevice.openCamera(StCameraIdCardBackActivity.class,
                photoTo(StCameraIdCardBackActivity.class, file));
        CameraView cameraView = camera.findViewById(R.id.cameraView);
        assertEquals("请将身份证件国徽面置于框内", ((TextView) camera.findViewById(R.id.tv_cameraTip)).getText().toString());
        // The back screen hides the camera-switch control.
        assertEquals(View.GONE, camera.findViewById(R.id.iv_switchCamera).getVisibility());
        // Flash starts on AUTO, and each tap on iv_flash moves it to OFF, then ON, then back to
        // AUTO, so three taps complete one cycle.
        assertEquals(Flash.AUTO, cameraView.getFlash());
        for (Flash next : new Flash[]{Flash.OFF, Flash.ON, Flash.AUTO}) {
            click(camera.findViewById(R.id.iv_flash));
            assertEquals(next, cameraView.getFlash());
        }

        PopDevice.shoot(camera);
        // Cancelling a shot is the retake: the preview comes back and confirm is hidden again.
        click(camera.findViewById(R.id.iv_cancel));
        assertEquals(View.VISIBLE, cameraView.getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.iv_confirm).getVisibility());
        // Before the second shot the camera must have reopened and the preview must be drawing,
        // and settle(500) gives it time before shooting.
        waitFor(cameraView::isOpened);
        showPreview(cameraView);
        PopDevice.settle(500);
        PopDevice.shoot(camera);
        Bitmap photo = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Without the 15 px margin on each side, the crop must be 1.6:1 within 0.02, for example
        // 990 × 630 gives 960 / 600 = 1.6.
        assertEquals(1.6, (photo.getWidth() - 30) / (double) (photo.getHeight() - 30), 0.02);
        click(camera.findViewById(R.id.iv_confirm));
        assertEquals(file.getAbsolutePath(), shadowOf(camera).getResultIntent().getStringExtra("photoPath"));
    }

    @Test
    public void withoutTheCameraPermissionTheScreenCloses() {
        // No permission is granted here, so setup makes the screen request CAMERA.
        StCameraIdCardFrontActivity camera = Robolectric.buildActivity(StCameraIdCardFrontActivity.class,
                photoTo(StCameraIdCardFrontActivity.class, new File("x.jpg"))).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // A denial fed back into the permission callback must produce the toast and close the
        // screen.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请前往打开相机权限", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
    }
}
