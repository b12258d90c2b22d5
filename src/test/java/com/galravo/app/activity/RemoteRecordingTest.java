/*
 * Runs remote recordings against the test server. The agent's phone is prepared by RemoteDevice, a
 * customer app joins the room, and device encoder, muxer and retriever shadows are in place. Each
 * room is built from the intent its starter queues, after a fresh room record for the order and
 * scene, and counts as ready once the framing warning and the PDF board appear. The tests cover a
 * full take to the finish screen, a customer who leaves, a failed room report, a takeover by
 * another device, back presses, a black customer screen and face recognition. The last two tests
 * make a take directly through the codec service and follow the finish screen turning it into a
 * video. setUp marks the server log so that each test reads only its own calls, and tearDown makes
 * the customer leave, destroys a live room and clears the service-binding property.
 */
package com.galravo.app.activity;

import static com.galravo.app.activity.RemoteDevice.live;
import static com.galravo.app.activity.RemoteDevice.toastLeaves;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravo.app.utils.STIntentHelper;
import com.galravo.base.database.StAiResourceFileManager;
import com.galravo.base.util.StFileUtil;
import com.galravo.rtc2.RemoteTestBase;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.screen.service.STCodecRecordService;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;
import com.galreza.asr.engine.AsrEngine;
import com.tencent.imsdk.CustomerApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stub.backend.Phases;
import stub.backend.Remote;
import stub.host.CaptureConsent;
import stub.host.DeviceEncoder;
import stub.host.DeviceMuxer;
import stub.host.DeviceRetriever;

/** Recording an order remotely with the customer, the agent's phone acting with the customer's app. */
@Config(shadows = {DeviceEncoder.class, DeviceMuxer.class, DeviceRetriever.class})
public class RemoteRecordingTest extends RemoteTestBase {
    // Order record id used by most tests; its files sit under the string "10001".
    private static final long ORDER = 10001;
    /** The order whose phases (remote.json) ask for face recognition. */
    private static final long RECOGNIZE_ORDER = 10009;
    // Set by joinAndStart, so that tearDown can make the customer leave.
    private CustomerApp customer;
    // Kept so that tearDown can take a room that is still alive through to destroy.
    private ActivityController<RemoteVideoRoomActivity> controller;
    // Room record of the latest room() call; tests read its ids for server checks.
    private RemoteRoomInfo info;
    // Server log size before the test; called() looks only at entries after it.
    private int logged;

    @Before
    public void setUp() throws ReflectiveOperationException {
        logged = SERVER.log().size();
        // agentPhone also sets the real-service binding property that tearDown clears.
        RemoteDevice.agentPhone();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        if (customer != null) {
            customer.leave();
        }
        // Only a room not yet destroyed is taken through pause, stop and destroy.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        resetRoom();
        System.clearProperty("robolectric.bindRealServices");
    }

    private static Order order() {
        return order(ORDER, "陈静");
    }

    /** The room screen as the scene screen opens it for the scene (index), its preparation done. */
    private RemoteVideoRoomActivity room(int scene) {
        return room(order(), scene);
    }

    private RemoteVideoRoomActivity room(Order order, int scene) {
        // Scene indexes count from zero, but the room record is asked for with one added: scene 2
        // asks for room 3.
        info = roomOf(RemoteDevice.context(), order.getOrderRecordId(), scene + 1);
        RemoteVideoRoomActivity.startActivity(RemoteDevice.context(), order, 100, info, scene);
        Intent intent = shadowOf(RemoteDevice.context()).getNextStartedActivity();
        controller = Robolectric.buildActivity(RemoteVideoRoomActivity.class, intent).setup();
        RemoteVideoRoomActivity room = controller.get();
        // The framing warning together with a created PDF board marks the room's preparation as
        // done.
        live(() -> "请确保销售人员、投保人和被保人均在框内".equals(text(room, R.id.tv_warnInfo)) && room.pdfBoardView != null);
        return room;
    }

    private static String text(RemoteVideoRoomActivity room, int id) {
        TextView view = room.findViewById(id);
        // Null for a hidden view, so comparing it with expected text fails for as long as the view
        // is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static boolean at(RemoteVideoRoomActivity room, int big, int little) {
        // Phase steps are zero-based in the room: at(room, 2, 1) holds for big step index 1 and
        // little step index 0.
        return room.curBigPhaseStep + 1 == big && room.curLittlePhaseStep + 1 == little;
    }

    private static boolean shows(RemoteVideoRoomActivity room, int id) {
        return room.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The customer joins, states the role, and the agent starts recording with the capture consent given. */
    private void joinAndStart(RemoteVideoRoomActivity room) {
        joinAndStart(room, new CustomerApp("cust10001", 2, "陈静", "北京市朝阳区"));
    }

    private void joinAndStart(RemoteVideoRoomActivity room, CustomerApp customer) {
        this.customer = customer;
        assertTrue(customer.join(info.getRoomId()));
        // A visible record button and no share icon mark the customer as joined.
        live(() -> shows(room, R.id.tv_record) && !shows(room, R.id.iv_share));
        // Drops result intents queued earlier, so the peek below sees only the one that the record
        // button starts.
        while (shadowOf(room).getNextStartedActivityForResult() != null) {
            // what was started before is no answer of the user's
        }
        click(room.findViewById(R.id.tv_record));
        live(() -> shadowOf(room).peekNextStartedActivityForResult() != null);
        // The capture consent is answered yes through LocalDevice.
        LocalDevice.answerConsent(room, true);
        // String.valueOf turns a hidden timer's null into text that cannot match, so the wait ends
        // only once a little phase is current and the timer shows mm:ss.
        live(() -> room.curLittlePhase != null && String.valueOf(text(room, R.id.tv_timer)).matches("\\d\\d:\\d\\d"));
    }

    /** The next screen of the class the app opens, waiting for it. */
    static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        live(() -> {
            // Consumes queued intents of other classes until the wanted class appears. The loop
            // stops once it has a match, so later intents stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(RemoteDevice.context()).getNextStartedActivity()) != null; ) {
                found[0] = screen.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether this test's calls include the api, answered with success. */
    private boolean called(String api) {
        // The server log marks a successful call with result 0.
        return logFrom(logged).contains("[api] " + api + " -> 0");
    }

    @Test
    public void anOrderIsRecordedWithTheCustomerFromTheRoomToTheEnd() throws Exception {
        RemoteVideoRoomActivity room = room(2);
        // Prepared: the speech model from the resource package, the phases, their speech clips.
        assertTrue(StAiResourceFileManager.getInstance().queryAsrFileInFileDir().length() > 0);
        // The speech clip for one of the order's phases has been downloaded next to the phases.
        assertTrue(new File(AiOrderFileManager.getInstance().getMp3FilePath(room, "10001", "10001_2_2_0")).length() > 0);
        live(() -> called("remote/agent/join-room/success"));

        // The invitation QR code, saved to the album for sharing.
        click(room.findViewById(R.id.iv_share));
        live(() -> ShadowToast.showedToast("邀请二维码图片保存相册成功，请进入相册分享"));
        // The QR image is saved under the app's folder in the public Pictures directory with a
        // fixed name prefix.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SeekTruth").listFiles();
        assertTrue(saved[0].getName().startsWith("思图场景智能面签_") && saved[0].length() > 0);

        joinAndStart(room);
        live(() -> called("remote/record/begin"));
        // The customer app receives the phase action message for the first phase.
        assertTrue(customer.received().contains("msgPhaseAction&0&1&1"));
        // The opening statement is read out and moves on by itself; the ID card is shown, the agent moves on.
        live(() -> at(room, 1, 2) && shows(room, R.id.btn_nextStep));
        click(room.findViewById(R.id.btn_nextStep));
        // The policy notice on the board; the customer reads it and confirms.
        live(() -> at(room, 2, 1) && room.pdfBoardView.getVisibility() == View.VISIBLE);
        customer.confirm(2, 1);
        // toastLeaves waits for the confirmation toast, then adds and removes its view on the
        // room's window, so the room sees it leave.
        toastLeaves(room, "已阅读完成");
        // The question, answered by voice.
        live(() -> at(room, 2, 2) && "请回复“是”或“否”".equals(text(room, R.id.tv_askLittlePhaseHint)));
        // The heard speech must reach the customer as an ASR result message.
        AsrEngine.hear("是的，我已阅读");
        live(() -> customer.received().stream().anyMatch(m -> m.startsWith("msgAsrResultSynchronize&") && m.contains("是的，我已阅读")));
        click(room.findViewById(R.id.btn_nextStep));
        live(() -> "此单录音录像已完成，\n感谢您投保我司保险产品".equals(text(room, R.id.tv_warnInfo)));
        assertEquals("结束录制", text(room, R.id.tv_record));

        click(room.findViewById(R.id.tv_record));
        Intent finish = started(AiOrderRemoteFinishActivity.class);
        assertTrue(room.isFinishing());
        // The screen recording service is no longer bound.
        assertTrue(shadowOf(RemoteDevice.context()).getBoundServiceConnections().stream()
                .noneMatch(c -> c instanceof RemoteVideoRoomActivity.MyCodecServiceConnection));
        live(() -> called("remote/record/finish") && called("remote/agent/leave-room"));
        Video take = (Video) finish.getSerializableExtra("video");
        // The take's txt file holds its Video as JSON. The copy written there must be remote,
        // completed, with a duration, and tied to this room's rci id.
        File txt = AiOrderFileManager.getInstance().queryAiVideoTxtFile("agent01", "10001", take.getVideoIndex());
        Video written = Video.json2Video(StFileUtil.getInstance().getJsonStringFromFile(txt));
        assertTrue(written.isRemoteVideo() && written.isVideoCompleted() && written.getVideoDuration() > 0);
        assertEquals(info.getRciId(), written.getRciId());
        assertTrue(new File(finish.getStringExtra("screenVideoPath")).length() > 0);
        assertTrue(new File(finish.getStringExtra("audioPath")).length() > 0);
    }

    /** Whether a view inside shows the text. */
    private static boolean showsText(View view, String text) {
        // isShown needs the view and all its ancestors to be visible, so hidden texts do not
        // count. Groups are searched depth first.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The message dialog showing (a loading dialog may have been shown after it), or null. */
    private static Dialog messageDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched newest first, skipping dialogs without a message view, such as a loading
        // dialog.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(com.galreza.cv.R.id.tv_dialog_msg) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static String dialogMsg() {
        Dialog dialog = messageDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(com.galreza.cv.R.id.tv_dialog_msg)).getText().toString();
    }

    private static void answer(int button) {
        click(messageDialog().findViewById(button));
    }

    @Test
    public void theCustomerAwayForTenSecondsEndsTheTake() {
        RemoteVideoRoomActivity room = room(2);
        joinAndStart(room);
        customer.leave();
        // The room first shows the waiting text in its video layout, and then the termination
        // dialog.
        live(() -> showsText(room.findViewById(R.id.trtc_video_view_layout), "下个环节准备中，请您稍等"));
        live(() -> "投保人陈静退出双录，双录终止，请重新录制".equals(dialogMsg()));
        answer(com.galreza.cv.R.id.btn_dialog_right);
        assertTrue(room.isFinishing());
        // The server records leave type 1 for this room's rci id; the back-press and black-screen
        // tests expect the same.
        live(() -> Remote.of(SERVER).leaveType(info.getRciId()) == 1);
    }

    @Test
    public void aFailedReportOfEnteringTheRoomIsRetriedAndTheHeartbeatStarts() {
        // The first join-room report fails. The right button of its dialog retries, and heartbeat
        // calls follow.
        SERVER.failNext("remote/agent/join-room/success", "服务繁忙");
        room(2);
        live(() -> "服务繁忙".equals(dialogMsg()));
        answer(com.galreza.cv.R.id.btn_dialog_right);
        live(() -> called("remote/agent/alive"));
    }

    @Test
    public void anotherDeviceTakingTheOrderOverEndsTheSession() {
        RemoteVideoRoomActivity room = room(2);
        live(() -> called("remote/agent/alive"));
        // A new room record for the same order and scene index 2 takes the order over, and the
        // room finishes by itself.
        roomOf(RemoteDevice.context(), ORDER, 3);
        live(room::isFinishing);
    }

    @Test
    public void backAsksBeforeLeavingTheRoom() {
        RemoteVideoRoomActivity room = room(2);
        room.onBackPressed();
        // Before anyone joins, back warns that the QR code will be invalidated, and the left
        // button keeps the room open.
        assertEquals("退出房间会导致邀请二维码失效，如再次进入房间，请重新生成和发送二维码", dialogMsg());
        answer(com.galreza.cv.R.id.btn_dialog_left);
        assertFalse(room.isFinishing());
        joinAndStart(room);
        room.onBackPressed();
        // Once recording has started, back gives a different warning, and the right button ends
        // the room.
        assertEquals("当前录制还未完成，退出后视频将不会保存，您确定要终止视频录制吗？", dialogMsg());
        answer(com.galreza.cv.R.id.btn_dialog_right);
        assertTrue(room.isFinishing());
        live(() -> Remote.of(SERVER).leaveType(info.getRciId()) == 1);
    }

    @Test
    public void aBlackScreenOfTheCustomerIsReported() {
        RemoteVideoRoomActivity room = room(2);
        joinAndStart(room);
        live(() -> at(room, 1, 2));
        // Covering the customer's camera at step one-two brings the black-screen dialog; its left
        // button ends the room with leave type 1.
        customer.coverCamera(true);
        live(() -> dialogMsg() != null);
        assertEquals("检测到客户手机端黑屏，继续录制可能导致视频审核不通过，建议重新开始双录", dialogMsg());
        answer(com.galreza.cv.R.id.btn_dialog_left);
        live(() -> Remote.of(SERVER).leaveType(info.getRciId()) == 1);
    }

    @Test
    public void faceRecognitionWithNoLicensedDetectorFindsNoFaceAndWaits() {
        RemoteVideoRoomActivity room = room(order(RECOGNIZE_ORDER, "陈浩然"), 2);
        joinAndStart(room, new CustomerApp("cust10009", 2, "陈浩然", "上海市"));
        live(() -> at(room, 1, 2) && shows(room, R.id.cl_facePairLittlePhase));
        // The licence refused the detector: the frames are classified, no face is found.
        live(() -> ShadowLog.getLogs().stream().filter(l -> "没有截取到人脸".equals(l.msg)).count() >= 5);
        assertTrue(at(room, 1, 2) && !room.isFinishing() && !shows(room, R.id.btn_nextStep));
        assertFalse(SERVER.log().stream().anyMatch(line -> line.startsWith("[api] order/twoElementFace")));
    }

    /**
     * A take of the order recorded on this phone as the room leaves it: the screen recorded by the
     * codec service for the time given, the room's audio (or none), the take's txt.
     */
    private static Video recordedTake(long recordMillis, long takeSeconds, boolean audio) throws Exception {
        // The current time serves as the take's index, which names its folder.
        long index = System.currentTimeMillis();
        Video take = take(ORDER, index).setVideoDuration(takeSeconds).setRemoteVideo(true);
        AiOrderFileManager.getInstance().write2AiVideoTxtFile(RemoteDevice.context(), "10001", index, take);
        File screen = AiOrderFileManager.getInstance().addFileInAiVideoDir(RemoteDevice.context(), "10001", index, "screen.mp4");
        // Starts the codec service with a fresh capture consent, writing to screen.mp4; the same
        // path is passed for both path arguments.
        Intent intent = STIntentHelper.getSTCodecRecordService(Robolectric.setupActivity(Activity.class), Activity.RESULT_OK,
                CaptureConsent.startNow(), screen.getAbsolutePath(), screen.getAbsolutePath(), false, false);
        ServiceController<STCodecRecordService> service = Robolectric.buildService(STCodecRecordService.class, intent).create();
        STCodecRecordService.STCodecRecordCallback recorder = (STCodecRecordService.STCodecRecordCallback) service.get().onBind(intent);
        // Records for recordMillis of real time. After stopRecording, a duration reported by the
        // muxer shadow shows the file is written.
        Thread.sleep(recordMillis);
        recorder.stopRecording();
        live(() -> DeviceMuxer.durationOf(screen.getAbsolutePath()) != null);
        service.unbind();
        File aac = AiOrderFileManager.getInstance().addFileInAiVideoDir(RemoteDevice.context(), "10001", index, "screen.aac");
        // With audio false the aac file is empty, which makes video generation fail.
        Files.write(aac.toPath(), new byte[audio ? 32_000 : 0]);
        return take;
    }

    private static File takeDir(Video take) {
        return AiOrderFileManager.getInstance().queryAiVideoTxtFile("agent01", "10001", take.getVideoIndex()).getParentFile();
    }

    private static AiOrderRemoteFinishActivity finishScreen(Video take) {
        File dir = takeDir(take);
        // Passes the screen file, the audio and the video to be made, all in the take's folder.
        AiOrderRemoteFinishActivity.startActivity(RemoteDevice.context(), take, new File(dir, "screen.mp4").getAbsolutePath(),
                new File(dir, "screen.aac").getAbsolutePath(), new File(dir, "video.mp4").getAbsolutePath());
        return Robolectric.buildActivity(AiOrderRemoteFinishActivity.class, started(AiOrderRemoteFinishActivity.class)).setup().get();
    }

    @Test
    public void theTakeIsMadeIntoItsVideoCheckedAndSentToTheUploadList() throws Exception {
        Video take = recordedTake(2500, 3, true);
        File video = new File(takeDir(take), "video.mp4");
        AiOrderRemoteFinishActivity finish = finishScreen(take);
        // Generation ends with both toasts and the progress at 100%. The video exists, and the
        // screen and audio sources are deleted.
        live(() -> ShadowToast.showedToast("视频保存成功"));
        assertTrue(ShadowToast.showedToast("生成视频成功"));
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(com.galreza.cv.R.id.tv_loading_msg))
                .anyMatch(t -> t != null && "视频生成中:100%".contentEquals(t.getText())));
        assertTrue(video.length() > 0);
        assertFalse(new File(video.getParentFile(), "screen.mp4").exists() || new File(video.getParentFile(), "screen.aac").exists());
        finish.onBackPressed();
        // Back on the finish screen does not close it.
        assertFalse(finish.isFinishing());

        click(finish.findViewById(R.id.btn_playback));
        Intent playback = started(VideoPlayerActivity.class);
        assertEquals(ORDER, playback.getLongExtra("orderRecordId", 0));
        assertEquals(take.getVideoIndex(), playback.getLongExtra("videoIndex", 0));
        click(finish.findViewById(R.id.btn_enterWait2UploadList));
        started(AiOrderListWait2UploadActivity.class);
        assertTrue(finish.isFinishing());
    }

    @Test
    public void aVideoNotMadeIsRetriedAndOneTooShortIsReportedAndRetaken() throws Exception {
        // Gives 1.5 seconds of screen against a declared 60 seconds and no audio, so generation
        // fails first. The retry with audio makes a video too short for the take.
        Video take = recordedTake(1500, 60, false);
        File dir = takeDir(take);
        AiOrderRemoteFinishActivity finish = finishScreen(take);
        live(() -> "视频生成失败,请重试".equals(dialogMsg()));
        Files.write(new File(dir, "screen.aac").toPath(), new byte[32_000]);
        answer(com.galreza.cv.R.id.btn_dialog_right);
        live(() -> dialogMsg() != null && dialogMsg().startsWith("视频保存失败，请重新录制！"));
        // The server gets an invalid-video report starting with the order id and the declared 60
        // seconds.
        live(() -> Phases.of(SERVER).invalidReports().stream().anyMatch(r -> r.startsWith("10001/60/")));
        answer(com.galreza.cv.R.id.btn_dialog_right);
        // Answering the too-short dialog deletes the take's folder and closes the finish screen.
        assertFalse(dir.exists());
        assertTrue(finish.isFinishing());
    }
}
