/*
 * Drives local recording end to end against the test server and a simulated device. Each test logs
 * in, reaches a screen the way a user would (a list row, a button, a dialog action), and follows
 * the intents each screen starts to open the next one. Device behaviour comes from the LocalDevice
 * helpers and the shadows named in the config. The helpers here find started screens, dialogs,
 * toasts and take files written on the device. Some tests put shared server state back in a
 * finally block, and the static lastScreen controller lets a test drive the recording screen's
 * lifecycle after opening it.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galravo.app.AppTest;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.sdk.business.entity.BigPhase;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;
import com.galreza.asr.engine.AsrEngine;
import com.github.barteksc.pdfviewer.PDFView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stub.backend.Phases;
import stub.host.DeviceEncoder;
import stub.host.DeviceMediaRecorder;
import stub.host.Finger;

/**
 * Recording an order on this device, from the order list through the prepare screen, the recording
 * screen and the finish screen; the test is the device and the people in front of it (LocalDevice).
 */
@Config(shadows = {LocalDevice.SceneCamera.class, LocalDevice.FrameEncoder.class, DeviceMediaRecorder.class,
        DeviceEncoder.class, LocalDevice.PlaceGeocoder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalRecordingTest extends AppTest {
    // Ids from the shared title bar and message dialog layouts, which come from a different R
    // class than the app's own views.
    private static final int TITLE_LEFT = com.galreza.cv.R.id.iv_title_left;
    private static final int MSG = com.galreza.cv.R.id.tv_dialog_msg;
    private static final int LEFT = com.galreza.cv.R.id.btn_dialog_left;
    private static final int RIGHT = com.galreza.cv.R.id.btn_dialog_right;

    /** The last recording screen opened, as the system drives it. */
    private static ActivityController<AiOrderRecordScreenActivity> lastScreen;

    @Before
    public void setUp() {
        // Set before every test and cleared in tearDown, so the property does not stay set for
        // test classes that run later in the same JVM.
        System.setProperty("robolectric.bindRealServices", "true");
        loginAs("agent01", "pass1357");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next screen of the app the activity opened (the system's own screens, e.g. permission requests, passed over). */
    private static Intent next(Activity activity) {
        // A one-element array, because the lambda below cannot assign to a local variable that is
        // not effectively final.
        Intent[] found = {null};
        waitFor(() -> {
            // Each getNextStartedActivity call removes an intent from the queue. Intents for other
            // packages, and implicit ones with no component, are consumed and skipped this way.
            // The first app screen found ends the wait, and anything started after it stays queued
            // for the next call.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // A null component means an implicit intent, such as a system settings screen, and
                // it is passed over.
                if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.galravo.")) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The message dialog showing (a loading dialog may have been shown after it), or null. */
    private static Dialog messageDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog, because a loading dialog can be shown after the message
        // dialog. Only a dialog that is still showing and has the message view counts.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(MSG) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) {
        // The unchecked casts let a caller assign the result to whatever activity type it expects.
        // A wrong expectation fails with a ClassCastException at that assignment.
        return (T) Robolectric.buildActivity((Class<T>) PopDevice.classOf(intent), intent).setup().get();
    }

    /** Taps "record" on the order's row of the wait-to-record list; returns the prepare screen. */
    private static AiOrderPrepareRecordActivity prepare(long orderRecordId) {
        AiOrderListWait2RecordActivity list = Robolectric.buildActivity(AiOrderListWait2RecordActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Waits until the order's row has arrived in the list's data. The linear search below
        // depends on this, because it has no bound of its own.
        waitFor(() -> list.orders.stream().anyMatch(o -> o.getOrderRecordId() == orderRecordId));
        int position = 0;
        while (list.orders.get(position).getOrderRecordId() != orderRecordId) {
            position++;
        }
        // RecyclerView only keeps view holders for laid-out rows, so the row is scrolled into view
        // and given time to lay out before its holder is looked up. Otherwise the lookup would
        // return null.
        rows.scrollToPosition(position);
        pass(100);
        click(rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_record));
        return open(next(list));
    }

    /** A speech clip of order 10016 or 10018 as the device keeps it. */
    private static File clip(String name) {
        // The order id is the text before the first underscore; for example, "10018_1_1_0" gives
        // order "10018".
        String order = name.substring(0, name.indexOf('_'));
        return new File(AiOrderFileManager.getInstance().getMp3FilePath(context(), order, name));
    }

    private static String prefs(String key) {
        // A missing key reads as the empty default, so callers test for emptiness to know whether
        // an address has been saved.
        return StSharedPreferenceUtil.getInstance(context()).getString(key, "");
    }

    /** The screen's visible texts, for failure messages. */
    static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        // Invisible or gone views are skipped along with their whole subtree. Non-empty TextViews
        // are appended depth-first, each in brackets, giving for example "[A][B]" for two labels.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also requires every ancestor to be visible, so a view inside a hidden container
        // counts as not shown even if its own visibility is VISIBLE.
        return view.isShown();
    }

    /** From the list through the prepare screen (device in Hangzhou, speed 100) to the recording screen, ready to record. */
    private static AiOrderRecordScreenActivity recordingScreen(long orderRecordId) {
        // The location, the recording devices and the resource package are set up before the
        // prepare screen is built. The local record button is tapped only after an address is
        // saved, because tapping earlier only shows the "getting location" toast, as the location
        // test shows.
        LocalDevice.at("浙江省", "杭州市");
        LocalDevice.recorder();
        LocalDevice.resourcePackage();
        AiOrderPrepareRecordActivity prepare = prepare(orderRecordId);
        waitFor(() -> !prefs("address").isEmpty());
        click(prepare.findViewById(R.id.btn_record_local));
        AiOrderRecordScreenActivity record = openRecordingScreen(prepare);
        until(record, () -> shows(record, R.id.tv_record));
        return record;
    }

    /** The recording screen the prepare screen opened, its camera preview showing. */
    private static AiOrderRecordScreenActivity openRecordingScreen(AiOrderPrepareRecordActivity prepare) {
        // The controller is kept in lastScreen so that a test can move the screen through later
        // lifecycle steps, such as the pause that abandons a take.
        lastScreen = Robolectric.buildActivity(AiOrderRecordScreenActivity.class, next(prepare)).setup();
        AiOrderRecordScreenActivity record = lastScreen.get();
        // Drains the for-result requests already started; each call removes one. Afterwards, the
        // peek in start() and in the tests sees only the screen capture consent requested when
        // recording begins.
        while (shadowOf(record).getNextStartedActivityForResult() != null) {
            // the screens opened so far; what the recording screen asks for comes next
        }
        showPreview(record.cameraView);
        return record;
    }

    /** App time goes on (clips play, timers tick) together with the device's background work, until the condition holds. */
    static void until(Activity activity, BooleanSupplier condition) {
        // Fails after 20 seconds of real time and reports the visible texts. Each round moves app
        // time 200 ms but sleeps only 5 ms, so timers and clips run far ahead of real time. Work
        // on real threads, such as camera frames, needs LocalDevice.live instead, which matches
        // app time to real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out on " + screen(activity), System.currentTimeMillis() < end);
            pass(200);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next step button, taps it, and waits for the next phase's text. */
    private static void next(AiOrderRecordScreenActivity record, String nextText) {
        // Differs from next(Activity) by its parameter types: this one steps the recording screen
        // on to a phase, while the other returns a started intent.
        tapNext(record);
        until(record, () -> screen(record).contains(nextText));
    }

    /** Waits for the next step button and taps it. */
    private static void tapNext(AiOrderRecordScreenActivity record) {
        View button = record.findViewById(R.id.btn_nextStep);
        // The button can be shown but still disabled while a phase plays, so both conditions are
        // required before the tap.
        until(record, () -> button.isShown() && button.isEnabled());
        click(button);
    }

    /** The text of the latest toast with a view of its own (the success toast), or null. */
    private static String customToast() {
        Toast toast = ShadowToast.getLatestToast();
        // A toast with no view, or with a view that is not a TextView, gives null, which separates
        // the success toast from plain text toasts.
        return toast != null && toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString() : null;
    }

    /** The little phase of the take (big and little phase numbers from 1). */
    private static LittlePhase little(Video take, int big, int little) {
        // Phase numbers start at 1, matching the comments in the tests; little(take, 1, 4) reads
        // index 3 of the first big phase's list.
        return take.getBigPhaseList().get(big - 1).getLittlePhaseList().get(little - 1);
    }

    /** The take the recording screen left for the finish screen, as written on the device. */
    private static String writtenTake(Intent finish) throws IOException {
        // The take file is found from the logged-in user name, the order id and the video index
        // carried by the "video" extra.
        Video video = (Video) finish.getSerializableExtra("video");
        File txt = AiOrderFileManager.getInstance().queryAiVideoTxtFile("agent01",
                String.valueOf(video.getOrderRecordId()), video.getVideoIndex());
        return new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
    }

    /** passedByMachine of a little phase in the take's JSON: 0 passed by recognition, 1 by hand. */
    private static int passedByMachine(String take, int big, int little) throws JSONException {
        // The phase lists are stored as JSON strings inside the take's JSON, so each one is read
        // with getString and parsed again as an array.
        JSONObject bigPhase = new JSONArray(new JSONObject(take).getString("bigPhaseList")).getJSONObject(big - 1);
        return new JSONArray(bigPhase.getString("littlePhaseList")).getJSONObject(little - 1).getInt("passedByMachine");
    }

    /** Starts recording (held landscape, consent given) and waits for the first phase. */
    private static void start(AiOrderRecordScreenActivity record) {
        // The device is held in landscape first, because in portrait the record tap is refused
        // with a toast.
        LocalDevice.hold(true);
        click(record.findViewById(R.id.tv_record));
        // Recording waits for the screen capture consent, so the test waits for that request and
        // grants it. The "执业证" phase text then shows that the first card phase is on screen.
        until(record, () -> shadowOf(record).peekNextStartedActivityForResult() != null);
        LocalDevice.answerConsent(record, true);
        until(record, () -> screen(record).contains("执业证"));
    }

    /** A take of the order as the recording screen leaves it, its video lasting durationMillis by the device's media store. */
    private static Video recorded(long orderRecordId, String customer, long videoIndex, int seconds, long durationMillis) throws IOException {
        // The video file's duration is registered in the media metadata shadow under the file's
        // path, so the finish screen reads durationMillis for a take declared as seconds long. For
        // example, 20 s with 20_400 ms is accepted, while 20 s with 9_000 ms is rejected as too
        // short.
        Video video = take(orderRecordId, videoIndex).setVideoDuration(seconds);
        recordTake(order(orderRecordId, customer), video);
        File file = AiOrderFileManager.getInstance().queryAiVideo("agent01", String.valueOf(orderRecordId), videoIndex);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMillis));
        return video;
    }

    /** The finish screen as the recording screen opens it. */
    private static AiOrderFinishActivity finishScreen(Video video) {
        // Started from the application context, so the intent is queued on the application's
        // shadow rather than on an activity.
        AiOrderFinishActivity.startActivity(context(), video, false);
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // Covers the prepare screen on its own: locating the device, choosing a speech speed, and
    // downloading the order's two files before the recording screen is started.
    @Test
    public void prepareLocatesTheDeviceDownloadsTheOrderFilesAndOpensTheRecordingScreen() {
        LocalDevice.at("浙江省", "杭州市");
        deviceCamera();
        AiOrderPrepareRecordActivity prepare = prepare(10022);
        assertEquals("温馨提示", ((TextView) prepare.findViewById(com.galreza.cv.R.id.tv_title)).getText().toString());
        waitFor(() -> "定位获取成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("浙江省-杭州市", prefs("address"));

        // Choosing speed 125 before the tap is what makes the recording intent carry a "rate" of
        // 125 instead of the 100 seen when no speed is chosen.
        click(prepare.findViewById(R.id.tv_ttsSpeed125));
        click(prepare.findViewById(R.id.btn_record_local));

        Intent record = next(prepare);
        // The loading dialog still shows the text for the second of two files when the next
        // screen's intent is found.
        assertEquals("正在下载第2个文件\n(共2个文件)", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(com.galreza.cv.R.id.tv_loading_msg)).getText().toString());
        assertEquals(AiOrderRecordScreenActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(125, record.getIntExtra("rate", 0));
        assertEquals(2, AiOrderFileManager.getInstance().queryFileListInPdfOrderDir(context(), "10022").size());
    }

    // The full local take for order 10018: a portrait refusal, a refused and then given consent,
    // the card and face checks, the file reader, the spoken question, and the finish. The take
    // written on the device is then checked phase by phase.
    @Test
    public void theRecordingScreenRecordsThePhasesInOrderAndFinishes() throws Exception {
        AiOrderRecordScreenActivity record = recordingScreen(10018);
        assertEquals("请确保销售人员、投保人和被保人同框", text(record, R.id.tv_warnInfo));
        // The speech clips are downloaded before recording starts; without speech enabled, this
        // clip is absent, as the no-speech test checks.
        assertTrue(clip("10018_1_1_0").isFile());
        LocalDevice.hold(false);
        click(record.findViewById(R.id.tv_record));
        assertEquals("请保持屏幕水平方向来录制视频", ShadowToast.getTextOfLatestToast());
        LocalDevice.hold(true);
        click(record.findViewById(R.id.tv_record));
        until(record, () -> shadowOf(record).peekNextStartedActivityForResult() != null);
        LocalDevice.answerConsent(record, false);
        assertEquals("录屏权限未打开", ShadowToast.getTextOfLatestToast());
        // After the refusal the screen asks for consent again; answerConsent reads the next queued
        // request and would fail if there were none.
        LocalDevice.answerConsent(record, true);

        // The state phase goes on by itself after its clips; the cards are passed by hand.
        until(record, () -> screen(record).contains("执业证"));
        assertTrue(shows(record, R.id.tv_timer));
        next(record, "身份证");
        // Real time passes so that camera frames reach the screen before the face check begins.
        LocalDevice.live(record, 1500);
        // The customer's face matches the ID card photo: passed when the success toast leaves.
        tapNext(record);
        until(record, () -> "识别通过".equals(customToast()));
        LocalDevice.toastLeaves(record);

        // The file shows, the two A4 pages the server sent; it can be closed after five seconds and
        // a scroll to its end (scrolled past its first page, it counts as read).
        PDFView pdf = record.findViewById(R.id.pdfReader);
        until(record, () -> shows(record, R.id.cl_pdfReader) && pdf.getPageCount() > 0);
        assertEquals(2, pdf.getPageCount());
        // The page ratio of 842 by 595 points is the portrait A4 size, checked to within 0.01.
        assertEquals(842 / 595f, pdf.getPageSize(0).getHeight() / pdf.getPageSize(0).getWidth(), 0.01f);
        pass(5000);
        // Five seconds alone do not reveal the close icon; it appears only after the swipe scrolls
        // the file past its first page.
        assertFalse(shows(record, R.id.iv_closePdfViewPager));
        Finger.swipe(record.getWindow().getDecorView(), true);
        assertTrue(shows(record, R.id.iv_closePdfViewPager));
        assertFalse(ShadowToast.showedToast("pdf文件加载出错了"));
        click(record.findViewById(R.id.iv_closePdfViewPager));
        assertFalse(shows(record, R.id.cl_pdfReader));
        next(record, "条款确认");

        // The question: the customer's refusal keeps it open, the agreement moves on.
        until(record, () -> shows(record, R.id.tv_askLittlePhaseHint));
        assertEquals("如您同意请大声回复“同意”，不同意请回复“不同意”", text(record, R.id.tv_askLittlePhaseHint));
        // A refusal leaves the question open; only the agreement moves the flow on to the next
        // phase.
        AsrEngine.hear("我不同意");
        pass(500);
        assertTrue(shows(record, R.id.cl_askLittlePhase));
        AsrEngine.hear("同意");
        until(record, () -> screen(record).contains("犹豫期"));
        next(record, "风险抄录");
        next(record, "签名");
        tapNext(record);
        until(record, () -> "此单录音录像已完成，\n感谢您投保我司保险产品".equals(text(record, R.id.tv_warnInfo)));
        assertEquals("结束录制", text(record, R.id.tv_record));
        pass(2000);
        click(record.findViewById(R.id.tv_record));

        Intent finish = next(record);
        assertEquals(AiOrderFinishActivity.class.getName(), finish.getComponent().getClassName());
        assertTrue(record.isFinishing());
        String json = writtenTake(finish);
        Video take = Video.json2Video(json);
        assertTrue(take.isVideoCompleted());
        assertEquals(1, passedByMachine(json, 1, 2));                   // licence card: by hand
        assertEquals(1, little(take, 1, 4).getLittlePhaseResultCode()); // face: matched
        assertEquals(0, passedByMachine(json, 1, 4));
        assertEquals(0, passedByMachine(json, 2, 1));                   // file: read
        assertEquals(0, passedByMachine(json, 2, 2));                   // question: answered
        assertEquals(1, little(take, 2, 2).getLittlePhaseResultCode());
        BigPhase last = take.getBigPhaseList().get(3);
        // The last big phase must have a begin time before its end time, and its end time must
        // equal the begin time stamped on its second little phase.
        assertTrue(last.getBigPhaseBeginTime() < last.getBigPhaseEndTime());
        assertEquals(last.getBigPhaseEndTime(), little(take, 4, 2).getLittlePhaseBeginTime());
        assertFalse(take.getDoubleFaceDetectionList().isEmpty());
    }

    // A prepared take that is valid for its length is saved, played back, and uploaded from the
    // wait-to-upload list, which moves the order to the audit list on the server.
    @Test
    public void aValidTakeIsSavedPlayedBackAndUploadedFromTheWaitToUploadList() throws IOException {
        Video video = recorded(10014, "罗丹", 7000L, 20, 20_400);
        try {
            AiOrderFinishActivity finish = finishScreen(video);
            waitFor(() -> "视频保存成功".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("双录完成", text(finish, com.galreza.cv.R.id.tv_title));

            click(finish.findViewById(R.id.btn_playback));
            Intent playback = next(finish);
            assertEquals(VideoPlayerActivity.class.getName(), playback.getComponent().getClassName());
            assertEquals(7000L, playback.getLongExtra("videoIndex", 0));

            click(finish.findViewById(R.id.btn_enterWait2UploadList));
            assertTrue(finish.isFinishing());
            AiOrderListWait2UploadActivity list = open(next(finish));
            RecyclerView rows = list.findViewById(R.id.recyclerView);
            waitFor(() -> list.orders.size() == 1 && rows.findViewHolderForAdapterPosition(0) != null);
            click(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_select));
            click(list.findViewById(com.galreza.cv.R.id.iv_title_right));
            // The upload confirmation dialog may or may not appear, so it is confirmed only when
            // shown.
            if (dialog() != null) {
                click(dialog().findViewById(RIGHT));
            }
            waitFor(() -> "wait2Audit".equals(SERVER.orderState(10014)));
            AiOrderListWait2AuditActivity audit = Robolectric.buildActivity(AiOrderListWait2AuditActivity.class).setup().get();
            waitFor(() -> audit.orders.stream().anyMatch(o -> o.getOrderRecordId() == 10014));
        } finally {
            // Puts the order back in the wait-to-record state so that tests run afterwards can
            // still record order 10014.
            SERVER.setOrderState(10014, "wait2Record");
        }
    }

    // A take in progress ignores the back key, asks for confirmation before quitting from the
    // title bar, and is abandoned with no take file when the screen is paused.
    @Test
    public void leavingATakeAsksFirstAndGoingToTheBackgroundAbandonsIt() {
        AiOrderRecordScreenActivity record = recordingScreen(10020);
        start(record);
        record.onBackPressed();
        assertFalse(record.isFinishing());
        // Five seconds of app time pass before the title-bar tap, so the take is well under way
        // when leaving is asked.
        pass(5000);
        click(record.findViewById(TITLE_LEFT));
        assertEquals("当前录制还未完成，退出后视频将不会保存，您确定要终止视频录制吗？", dialogText(MSG));
        click(dialog().findViewById(LEFT));
        assertFalse(record.isFinishing());
        click(record.findViewById(TITLE_LEFT));
        click(dialog().findViewById(RIGHT));
        assertTrue(record.isFinishing());
        assertNull(AiOrderFileManager.getInstance().queryAiVideoTxtFile("agent01", "10020", record.videoIndex));

        AiOrderRecordScreenActivity again = recordingScreen(10020);
        start(again);
        // Pausing through the controller acts like going to the background; the take is abandoned
        // and no finish screen may be among the intents started.
        lastScreen.pause();
        assertTrue(again.isFinishing());
        assertNull(AiOrderFileManager.getInstance().queryAiVideoTxtFile("agent01", "10020", again.videoIndex));
        for (Intent opened; (opened = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertFalse(AiOrderFinishActivity.class.getName().equals(opened.getComponent().getClassName()));
        }
    }

    // Without location permission, a dialog sends the user to the location settings. An empty
    // geocoder answer shows a failure dialog whose retry locates again. A saved address is reused
    // for five minutes, and then the device is located anew.
    @Test
    public void theLocationIsAskedForFoundAgainWhenMissingAndKeptFiveMinutes() {
        AiOrderPrepareRecordActivity prepare = prepare(10022);
        LocalDevice.answerPermissions(prepare, false);
        assertEquals("因监管要求，双录过程需获取您的设备当前地理位置信息，请您点击设置开启权限", dialogText(MSG));
        click(dialog().findViewById(RIGHT));
        Intent settings = shadowOf(prepare).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // In the settings the user allows locating; the geocoder knows no address for the fix.
        LocalDevice.at("浙江省", "杭州市");
        // The fix is present but the geocoder has no address for it, which is the case that shows
        // the failure dialog.
        LocalDevice.PlaceGeocoder.addresses = Collections.emptyList();
        shadowOf(prepare).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitFor(() -> "定位获取失败".equals(dialogText(MSG)));
        click(prepare.findViewById(R.id.btn_record_local));
        assertEquals("获取定位中...", ShadowToast.getTextOfLatestToast());
        LocalDevice.at("浙江省", "宁波市");
        // The retry runs with the device now placed in Ningbo, so the saved address becomes that
        // city.
        click(dialog().findViewById(RIGHT));
        waitFor(() -> "浙江省-宁波市".equals(prefs("address")));

        // Within five minutes the next order takes the address kept; after that it locates again.
        LocalDevice.at("江苏省", "南京市");
        prepare(10018);
        // The toast is read at once without waiting, because the kept address is used without a
        // new lookup; Nanjing must not replace it.
        assertEquals("定位获取成功", ShadowToast.getTextOfLatestToast());
        assertEquals("浙江省-宁波市", prefs("address"));
        // Moving the saved time six minutes back makes the kept address older than five minutes,
        // so the next prepare screen locates again and saves Nanjing.
        StSharedPreferenceUtil.getInstance(context()).setLong("addressGetTime", System.currentTimeMillis() - 6 * 60_000L);
        prepare(10018);
        waitFor(() -> "江苏省-南京市".equals(prefs("address")));
    }

    // The geocoder is held by the gate while the prepare screen runs its whole lifecycle to
    // destroy. Then the lookup is released and given half a second of real time. No address may be
    // saved after the screen is gone.
    @Test
    public void anAddressArrivingAfterThePrepareScreenClosedIsDropped() throws InterruptedException {
        LocalDevice.at("浙江省", "杭州市");
        LocalDevice.PlaceGeocoder.gate = new CountDownLatch(1);
        try {
            Robolectric.buildActivity(AiOrderPrepareRecordActivity.class,
                    new Intent().putExtra("order", order(10022, "曹阳"))).setup().pause().stop().destroy();
        } finally {
            // Opened in finally so that a failure during setup cannot leave the geocoder thread
            // blocked, and cleared so that later lookups answer at once.
            LocalDevice.PlaceGeocoder.gate.countDown();
            LocalDevice.PlaceGeocoder.gate = null;
        }
        Thread.sleep(500);
        pass(100);
        assertEquals("", prefs("address"));
    }

    // Covers the local record button's checks in turn: the order's region against the device's
    // address, camera and microphone permission (refused, cancelled, granted), re-downloading a
    // changed file. It also checks that the remote button opens the remote flow with the same
    // order.
    @Test
    public void theButtonsCheckTheRangeTheCameraAndTheFilesAndOpenTheRemoteFlow() throws IOException {
        LocalDevice.at("浙江省", "杭州市");
        AiOrderPrepareRecordActivity outOfRange = prepare(10025);
        waitFor(() -> !prefs("address").isEmpty());
        click(outOfRange.findViewById(R.id.btn_record_local));
        assertEquals("您的定位在浙江省-杭州市,不在上海市范围内，无法进行双录", dialogText(MSG));
        // An address that names the province but no city is checked the same way.
        StSharedPreferenceUtil.getInstance(context()).setLong("addressGetTime", 0L);
        LocalDevice.at("浙江省", null);
        AiOrderPrepareRecordActivity noCity = prepare(10025);
        waitFor(() -> "浙江省-".equals(prefs("address")));
        click(noCity.findViewById(R.id.btn_record_local));
        assertEquals("您的定位在浙江省-,不在上海市范围内，无法进行双录", dialogText(MSG));

        AiOrderPrepareRecordActivity local = prepare(10020);
        assertFalse(shows(local, R.id.btn_record_remote));
        click(local.findViewById(R.id.btn_record_local));
        LocalDevice.answerPermissions(local, false);
        assertEquals("请前往打开相机和麦克风权限", ShadowToast.getTextOfLatestToast());
        // A request the system cancelled (empty answer) is no grant either.
        ShadowToast.reset();
        click(local.findViewById(R.id.btn_record_local));
        // Dispatches a permission result with no data, as when the system cancels the request, so
        // no permission arrays reach the screen; it must answer as for a refusal.
        shadowOf(local).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(local).getLastRequestedPermission().requestCode, Activity.RESULT_CANCELED, null);
        pass(100);
        assertEquals("请前往打开相机和麦克风权限", ShadowToast.getTextOfLatestToast());
        click(local.findViewById(R.id.btn_record_local));
        LocalDevice.answerPermissions(local, true);
        // No speed was chosen on this screen, so the recording intent carries the rate of 100.
        assertEquals(100, next(local).getIntExtra("rate", 0));

        // A file changed on the device is fetched again, the one still intact is kept.
        File changed = AiOrderFileManager.getInstance().queryFileListInPdfOrderDir(context(), "10020").get(0);
        // The file is cut to three bytes so that it no longer matches; the next tap downloads only
        // that file, and the other one is kept.
        Files.write(changed.toPath(), new byte[]{1, 2, 3});
        click(local.findViewById(R.id.btn_record_local));
        next(local);
        assertEquals("正在下载第1个文件\n(共1个文件)", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(com.galreza.cv.R.id.tv_loading_msg)).getText().toString());
        assertTrue(changed.length() > 3);

        AiOrderPrepareRecordActivity remote = prepare(10022);
        click(remote.findViewById(R.id.btn_record_remote));
        Intent intent = next(remote);
        assertEquals(RemoteAiOrderPrepareRecordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(10022L, ((Order) intent.getSerializableExtra("order")).getOrderRecordId());
    }

    // The face check is taken by someone other than the customer. The screen shows the mismatch
    // message, records result code 2 for the phase, and still lets the agent go on by hand to the
    // file reader.
    @Test
    public void aFaceThatDoesNotMatchTheCardIsRefusedAndPassedByHand() {
        AiOrderRecordScreenActivity record = recordingScreen(10016);
        start(record);
        next(record, "身份证");
        View button = record.findViewById(R.id.btn_nextStep);
        until(record, () -> button.isShown() && button.isEnabled());
        LocalDevice.live(record, 1500);
        // Someone else steps in front of the camera for the face check.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        click(button);
        LocalDevice.SceneCamera.scene = LocalDevice.SOMEONE_ELSE;
        LocalDevice.live(record, () -> shows(record, R.id.tv_classifyHintAndResult)
                && "人脸识别不通过\n请核实客户身份".equals(text(record, R.id.tv_classifyHintAndResult)));
        assertEquals(2, record.currentLittlePhase.getLittlePhaseResultCode());
        tapNext(record);
        until(record, () -> shows(record, R.id.cl_pdfReader));
    }

    // Turns off speech for order 10016 and makes the first phase content query fail. The error
    // dialog's retry must load the phases, no clip is downloaded, and the opening phase waits for
    // the button, which appears after five seconds.
    @Test
    public void withoutSpeechThePhasesWaitForTheButtonAndAFailedQueryIsRetried() {
        Phases.of(SERVER).setTts(10016, false);
        SERVER.failNext("order/phase/content/v3", "话术获取失败");
        try {
            LocalDevice.at("浙江省", "杭州市");
            LocalDevice.recorder();
            LocalDevice.resourcePackage();
            AiOrderPrepareRecordActivity prepare = prepare(10016);
            waitFor(() -> !prefs("address").isEmpty());
            click(prepare.findViewById(R.id.btn_record_local));
            AiOrderRecordScreenActivity record = openRecordingScreen(prepare);
            until(record, () -> "话术获取失败".equals(dialogText(MSG)));
            click(dialog().findViewById(RIGHT));
            until(record, () -> shows(record, R.id.tv_record));
            assertFalse(clip("10016_1_1_0").isFile());
            LocalDevice.hold(true);
            click(record.findViewById(R.id.tv_record));
            until(record, () -> shadowOf(record).peekNextStartedActivityForResult() != null);
            LocalDevice.answerConsent(record, true);

            // The opening no longer goes on by itself: the button comes after five seconds.
            until(record, () -> screen(record).contains("开场告知"));
            View button = record.findViewById(R.id.btn_nextStep);
            // At 4 s the button is still hidden, and by 5.5 s it is shown and enabled, which
            // brackets the five-second wait.
            pass(4000);
            assertFalse(button.isShown());
            pass(1500);
            assertTrue(button.isShown() && button.isEnabled());
        } finally {
            // Turns speech back on for order 10016 so that tests run later get the clips again.
            Phases.of(SERVER).setTts(10016, true);
        }
    }

    // A take of 20 seconds whose video lasts only 9 s is rejected on the finish screen. A report
    // starting with the order id and the declared seconds reaches the server, and the record-again
    // action finishes the screen and deletes the video file.
    @Test
    public void aTakeTooShortForItsTimeIsReportedAndDeletedForRecordingAgain() throws IOException {
        Video video = recorded(10024, "曾丽", 8000L, 20, 9_000);
        AiOrderFinishActivity finish = finishScreen(video);
        waitFor(() -> messageDialog() != null);
        Dialog dialog = messageDialog();
        assertTrue(((TextView) dialog.findViewById(MSG)).getText().toString().startsWith("视频保存失败，请重新录制！"));
        waitFor(() -> !Phases.of(SERVER).invalidReports().isEmpty());
        // The newest report is checked, because reports from earlier tests may still be on the
        // server.
        String report = Phases.of(SERVER).invalidReports().get(Phases.of(SERVER).invalidReports().size() - 1);
        assertTrue(report, report.startsWith("10024/20/") && report.endsWith("/3.10.6"));
        assertEquals("重新录制", ((TextView) dialog.findViewById(RIGHT)).getText().toString());
        click(dialog.findViewById(RIGHT));
        assertTrue(finish.isFinishing());
        assertNull(AiOrderFileManager.getInstance().queryAiVideo("agent01", "10024", 8000L));
    }
}
