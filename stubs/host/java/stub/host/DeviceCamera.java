// Stand-in for the device's camera (a Robolectric shadow of android.hardware.Camera): the back
// camera with its recording profiles; the shutter gives a 1920×1080 JPEG of what it sees.
package stub.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /** What the camera sees next, as a JPEG (the start console's "photo"); null: a blue scene. */
    public static volatile byte[] nextPicture;

    /** The device's back camera and its recording profiles. */
    public static void install() {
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
    }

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
