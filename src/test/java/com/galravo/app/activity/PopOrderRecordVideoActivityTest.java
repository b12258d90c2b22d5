/*
 * Drives the recording screen with the camera and media recorder shadowed, for an order passed in
 * the "popOrder" extra. open builds the screen, waits for the camera view to open, shows a preview
 * and lets real time pass for background camera work. startRecording taps record and steps app
 * time through the countdown until the camera takes video. The tests cover a recording saved to
 * the device with its duration shown on the finish screen, a discard on back after switching
 * cameras, and closing when a permission is denied.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.galravo.app.AppTest;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.sdk.util.PopOrderFileManager;
import com.galravo.zxbc.R;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stub.host.DeviceCamera;
import stub.host.DeviceMediaRecorder;

/**
 * These shadows stand in for the camera and the media recorder under Robolectric.
 */
@Config(shadows = {DeviceCamera.class, DeviceMediaRecorder.class})
public class PopOrderRecordVideoActivityTest extends AppTest {
    // The right dialog button confirms ending the recording.
    private static final int CONFIRM = com.galreza.cv.R.id.btn_dialog_right;

    @Before
    public void setUp() {
        loginAs("agent01", "pass1357");
    }

    // The screen reads the order from the "popOrder" extra; this order carries an id, a creation
    // time and two customers.
    private static PopOrderRecordVideoActivity open(int recordId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopOrderRecordVideoActivity.class).putExtra("popOrder",
                new PopOrder().setRecordId(recordId).setCreateTime("2024-07-02 10:03:00").setCustomerNameList(Arrays.asList("刘洋", "刘小雨")));
        PopOrderRecordVideoActivity activity = Robolectric.buildActivity(PopOrderRecordVideoActivity.class, intent).setup().get();
        CameraView cameraView = activity.findViewById(R.id.cameraView);
        // The preview is shown only after the view has opened. settle then lets background camera
        // threads run in real time while app time passes.
        waitFor(cameraView::isOpened);
        showPreview(cameraView);
        PopDevice.settle(500);
        return activity;
    }

    private static String text(PopOrderRecordVideoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The user taps record; after the 3 s countdown the camera records. */
    private static void startRecording(PopOrderRecordVideoActivity activity) {
        // The countdown appears at once, reads 2 after one second, and after the remaining two
        // seconds the camera takes video and the button shows the end text.
        click(activity.findViewById(R.id.tv_record));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_countdown).getVisibility());
        pass(1000);
        assertEquals("2", text(activity, R.id.tv_countdown));
        pass(2000);
        CameraView cameraView = activity.findViewById(R.id.cameraView);
        waitFor(cameraView::isTakingVideo);
        assertEquals("结束录制", text(activity, R.id.tv_record));
    }

    @Test
    public void theOrderIsRecordedAfterTheCountdownAndTheFinishScreenShowsItsDuration() {
        // Sets up the cameras and recording profiles the screen needs before it opens.
        PopDevice.cameras();
        PopOrderRecordVideoActivity activity = open(20002);
        startRecording(activity);
        // 65 s of app time appear on the timer as minutes and seconds: 01:05.
        pass(65_000);
        assertEquals("01:05", text(activity, R.id.tv_timer));

        click(activity.findViewById(R.id.tv_record));
        // Stopping saves the video and its record, finishes the screen and starts the finish
        // screen.
        waitFor(activity::isFinishing);
        Intent finish = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopOrderFinishActivity.class.getName(), finish.getComponent().getClassName());
        List<PopOrder> recorded = PopOrderFileManager.getInstance().queryPopOrderList("agent01");
        assertEquals(1, recorded.size());
        assertEquals(20002, recorded.get(0).getRecordId());
        // The duration is stored in whole seconds: 65 for 65,000 ms.
        assertEquals(65, recorded.get(0).getDuration());
        assertTrue(recorded.get(0).isVideoCompleted());
        assertTrue(PopOrderFileManager.getInstance().queryPopVideo("agent01", "20002").length() > 0);

        // The finish screen is built from the intent it was started with and shows the same 01:05.
        PopOrderFinishActivity done = Robolectric.buildActivity(PopOrderFinishActivity.class, finish).setup().get();
        assertEquals("录制完成", ((TextView) done.findViewById(com.galreza.cv.R.id.tv_title)).getText().toString());
        assertEquals("本次录制时长：01:05\n您可在待上传列表回放或者上传视频", ((TextView) done.findViewById(R.id.tv_recordTime)).getText().toString());
        // Back is ignored on the finish screen; only its button closes it.
        done.onBackPressed();
        assertFalse(done.isFinishing());
        click(done.findViewById(R.id.btn_enterWait2UploadList));
        assertTrue(done.isFinishing());
    }

    @Test
    public void backWhileRecordingAsksAndDiscardsTheVideoAndTheCameraSwitches() {
        PopDevice.cameras();
        PopOrderRecordVideoActivity activity = open(20003);
        CameraView cameraView = activity.findViewById(R.id.cameraView);
        // Switching reopens the camera facing front. The preview is shown again after the reopen,
        // before recording starts.
        click(activity.findViewById(R.id.iv_switchCamera));
        waitFor(() -> cameraView.getFacing() == Facing.FRONT && cameraView.isOpened());
        showPreview(cameraView);
        PopDevice.settle(500);
        startRecording(activity);
        // Records for two seconds before going back.
        pass(2000);

        click(activity.findViewById(com.galreza.cv.R.id.iv_title_left));
        assertEquals("您确定要终止视频录制吗？", dialogText(com.galreza.cv.R.id.tv_dialog_msg));
        // LEFT cancels: the screen stays open and recording continues.
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_left));
        assertFalse(activity.isFinishing());
        assertTrue(cameraView.isTakingVideo());
        click(activity.findViewById(com.galreza.cv.R.id.iv_title_left));
        // Confirming discards the recording, so neither a video nor a record is left on the
        // device.
        click(dialog().findViewById(CONFIRM));
        assertTrue(activity.isFinishing());
        assertNull(PopOrderFileManager.getInstance().queryPopVideo("agent01", "20003"));
        assertTrue(PopOrderFileManager.getInstance().queryPopOrderList("agent01").isEmpty());
    }

    // Without PopDevice.cameras, the screen asks for the camera and the microphone together.
    @Test
    public void withoutCameraAndMicrophoneTheScreenCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopOrderRecordVideoActivity.class)
                .putExtra("popOrder", new PopOrder().setRecordId(20002));
        PopOrderRecordVideoActivity activity = Robolectric.buildActivity(PopOrderRecordVideoActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // Only the microphone is denied, and that alone shows the permission toast and closes the
        // screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("请前往打开相机和麦克风权限", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
