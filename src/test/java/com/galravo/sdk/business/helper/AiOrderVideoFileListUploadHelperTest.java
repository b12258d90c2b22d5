/*
 * Runs AiOrderVideoFileListUploadHelper on the wait-to-audit screen, with Run acting as the
 * screen's listener. The tests check the upload dialog's rows, the parts the upload service
 * stored, the saved per-take state and the server's order states. Each test records takes on the
 * device with a seeded random video and starts one or more Runs. It may steer the server or the
 * part store by holding or damaging parts, expiring credentials or revoking tokens, then asserts.
 * After each test, held parts are released and every order used goes back to wait2Record.
 */
package com.galravo.sdk.business.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravo.app.AppTest;
import com.galravo.app.activity.AiOrderListWait2AuditActivity;
import com.galravo.app.activity.BaseActivity;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StToastUtil;
import com.galravo.common.adapter.StBatchOrderUploadListAdapter;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.UploadInfo;
import com.galravo.sdk.business.listener.IAiOrderVideoDirListOssUploadListener;
import com.galravo.sdk.business.manager.BaseVideoStatusManager;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stub.backend.Uploads;

public class AiOrderVideoFileListUploadHelperTest extends AppTest {
    /**
     * The part store behind SERVER, shared by all tests; holdParts, damagePart and
     * expireCredentials steer it.
     */
    private static final Uploads OSS = Uploads.of(SERVER);
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the per-take upload state the helper saved, such as the object key, progress and
     * success flag.
     */
    private final BaseVideoStatusManager saved = new BaseVideoStatusManager(context);
    /**
     * Ids of orders a test changed, reset in restore.
     */
    private final List<Long> used = new ArrayList<>();
    private BaseActivity screen;

    /** One upload run, driven as the wait-to-upload screen drives it, the screen showing its dialog. */
    private final class Run implements IAiOrderVideoDirListOssUploadListener {
        /**
         * Field initialisers run before the constructor body, so the listener is attached before
         * uploadVideos starts. The screen must already have been set by setUp.
         */
        final AiOrderVideoFileListUploadHelper helper = AiOrderVideoFileListUploadHelper.config(screen).addListener(this);
        final List<Order> completed = new ArrayList<>();
        SparseArray<UploadInfo> rows;
        final List<Integer> startProgress = new ArrayList<>();
        boolean cancelled, loginTimeout;

        Run(Order... orders) {
            helper.uploadVideos(Arrays.asList(orders));
        }

        @Override
        public void onStart(SparseArray<UploadInfo> uploadInfos) {
            rows = uploadInfos;
            for (int i = 0; i < uploadInfos.size(); i++) {
                // Reads the rows by keys 0 to size minus 1, in the order the orders were given, to
                // capture the progress each row starts with.
                startProgress.add(uploadInfos.get(i).getProgress());
            }
            // Cancel calls cancelUpload, and reUpload is passed on as well; in these tests a row's
            // continue button resumes through it.
            screen.showUploadDialog(uploadInfos, new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View v) {
                    helper.cancelUpload();
                }
            }, helper::reUpload);
        }

        @Override
        public void onUploadInfoUpdate(SparseArray<UploadInfo> uploadInfos) {
            screen.updateUploadDialog(uploadInfos);
        }

        @Override
        public void onUploadCompletion(Order order) {
            completed.add(order);
        }

        @Override
        public void onFailure(long errorCode, String errorMsg) {
            // A failure closes the dialog and shows its message as a toast.
            screen.closeUploadDialog();
            StToastUtil.showShort(screen, errorMsg);
        }

        @Override
        public void onLoginTimeout() {
            loginTimeout = true;
            // A login timeout closes the dialog before the screen handles it, so uploadDialog()
            // finds none afterwards.
            screen.closeUploadDialog();
            screen.handleLoginTimeout();
        }

        @Override
        public void onCancelSuccess() {
            cancelled = true;
            screen.closeUploadDialog();
        }
    }

    @Before
    public void setUp() {
        loginAs("agent01", "pass1357");
        screen = Robolectric.buildActivity(AiOrderListWait2AuditActivity.class).setup().get();
    }

    @After
    public void restore() {
        OSS.holdParts(false);
        // Orders touched by a test go back to wait2Record so later tests can reuse the ids.
        for (long id : used) {
            SERVER.setOrderState(id, "wait2Record");
        }
    }

    /** A take recorded on the device with a video of this many random bytes, read back as the list reads it. */
    private Order recorded(long id, String name, int videoBytes) throws Exception {
        used.add(id);
        recordTake(order(id, name), take(id, 1000L));
        byte[] video = new byte[videoBytes];
        // Seeded with the id, so the same order always gets the same bytes.
        new Random(id).nextBytes(video);
        Files.write(video(id).toPath(), video);
        // Read back from the device store, the way the list builds its orders.
        return AiOrderFileManager.getInstance().queryAiOrder("agent01", String.valueOf(id));
    }

    private static File video(long id) {
        return AiOrderFileManager.getInstance().queryAiVideo("agent01", String.valueOf(id), 1000L);
    }

    private static String key(long id) {
        // The saved-state key of a take is the order id plus the take time 1000, for example
        // "10011_1000".
        return id + "_1000";
    }

    private static Dialog uploadDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The upload dialog is the showing dialog that contains the cancel view.
            if (d.isShowing() && d.findViewById(R.id.iv_cancel) != null) {
                return d;
            }
        }
        return null;
    }

    private static View row(int position) {
        // Gives the list time to lay out, because a position that has not been laid out has no
        // view holder.
        pass(100);
        RecyclerView list = uploadDialog().findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** The row shows its continue button (the screen has taken the row's last update). */
    private static boolean interruptedShown(int position) {
        return row(position).findViewById(R.id.tv_continue).getVisibility() == View.VISIBLE;
    }

    private static long okParts(String key) {
        // Counts the parts of this key that the part store answered with 200.
        return SERVER.log().stream().filter(l -> l.startsWith("[oss] PUT " + key + "?") && l.endsWith("-> 200")).count();
    }

    @Test
    public void uploadsTheSelectedTakesAndSubmitsThem() throws Exception {
        Order withPictures = recorded(10011, "何平", 1_500_000);
        // One picture file is added for order 10011 only; 10012 has none.
        Files.write(AiOrderFileManager.getInstance().addPicFileInAiPicDir(context, "10011", 1000L, "idCard.jpg").toPath(), new byte[]{1, 2, 3});
        Order plain = recorded(10012, "高洁", 4096);
        byte[] video = Files.readAllBytes(video(10011).toPath());

        Run run = new Run(withPictures, plain);
        assertEquals("何平", rowText(0, R.id.tv_name));
        // 1,500,000 bytes show as 1M and 4096 bytes as 0M.
        assertEquals("1M", rowText(0, R.id.tv_videoSize));
        assertEquals("高洁", rowText(1, R.id.tv_name));
        assertEquals("0M", rowText(1, R.id.tv_videoSize));
        waitFor(() -> run.completed.size() == 2);

        for (int i = 0; i < 2; i++) {
            assertEquals("100%", rowText(i, R.id.tv_progress));
            assertEquals("上传成功", rowText(i, R.id.tv_continue));
            assertEquals(View.VISIBLE, row(i).findViewById(R.id.tv_continue).getVisibility());
        }
        for (long id : new long[]{10011, 10012}) {
            // Each submitted order is wait2Audit on the server and removed from the device, and
            // its saved key is cleared to empty.
            assertEquals("wait2Audit", SERVER.orderState(id));
            assertNull(AiOrderFileManager.getInstance().queryAiOrder("agent01", String.valueOf(id)));
            assertEquals("", saved.getOrderOssPath(key(id)));
        }
        // The submission lists the picture's file name, and the object at its videoUrl holds
        // exactly the recorded bytes. Without pictures the field is null.
        assertEquals("[\"idCard.jpg\"]", OSS.submission(10011).getJSONArray("pictures").toString());
        assertArrayEquals(video, OSS.object(OSS.submission(10011).getString("videoUrl")));
        assertTrue(OSS.submission(10012).isNull("pictures"));
        assertEquals(1, OSS.submission(10012).getInt("submitFlag"));
    }

    @Test
    public void aFailedPartInterruptsTheRowAndContinueResumesFromTheStoredParts() throws Exception {
        Order order = recorded(10013, "马超", 700_000); // three parts
        byte[] video = Files.readAllBytes(video(10013).toPath());
        // The third part is refused, so the first pass stops with two parts stored and nothing
        // assembled.
        OSS.damagePart(3);

        new Run(order);
        waitFor(() -> interruptedShown(0));
        String key = saved.getOrderOssPath(key(10013));
        int progress = saved.getOrderVideoUploadedProgress(key(10013));
        // The saved progress is partial, and the row shows the same number next to its continue
        // label.
        assertTrue(progress > 0 && progress < 99);
        assertEquals(progress + "%", rowText(0, R.id.tv_progress));
        assertEquals("继续上传", rowText(0, R.id.tv_continue));
        assertEquals(2, okParts(key));
        assertNull(OSS.object(key));

        // Continue resumes with the saved key. The stored parts of the upload id are listed with a
        // GET and only the missing part is sent again, giving three successful parts in all.
        click(row(0).findViewById(R.id.tv_continue));
        waitFor(() -> "上传成功".equals(rowText(0, R.id.tv_continue)));
        assertEquals(3, okParts(key)); // only the missing part was sent again
        assertTrue(SERVER.log().stream().anyMatch(l -> l.startsWith("[oss] GET " + key + "?uploadId=")));
        // The assembled object equals the original video, and the submission points at that same
        // key.
        assertArrayEquals(video, OSS.object(key));
        assertEquals(key, OSS.submission(10013).getString("videoUrl"));
        assertEquals("wait2Audit", SERVER.orderState(10013));
    }

    @Test
    public void aNewRunShowsTheSavedProgressAndCancelStopsEveryUpload() throws Exception {
        Order first = recorded(10014, "罗丹", 4096);
        Order second = recorded(10015, "梁辉", 4096);
        // A progress of 40 is saved for the first take before the run starts.
        saved.setOrderVideoUploadedProgress(key(10014), 40); // left by an earlier run
        OSS.holdParts(true);

        Run run = new Run(first, second);
        // Rows start from the saved progress, 40 for the first take and 0 for the second, in the
        // order passed to Run.
        assertEquals(Arrays.asList(40, 0), run.startProgress);
        // One held part per take means both uploads are in flight when cancel is pressed.
        waitFor(() -> OSS.heldParts() == 2);
        click(uploadDialog().findViewById(R.id.iv_cancel));
        // The cancel callback has fired and the dialog is gone right after the click.
        assertTrue(run.cancelled);
        assertNull(uploadDialog());

        OSS.holdParts(false);
        // The released parts finish after the cancel. A further second passes, then the test
        // checks that no object was assembled, nothing was marked uploaded or submitted, and both
        // device orders remain.
        waitFor(() -> OSS.heldParts() == 0);
        pass(1000);
        for (long id : new long[]{10014, 10015}) {
            assertNull(OSS.object(saved.getOrderOssPath(key(id))));
            assertFalse(saved.isOrderVideoUploadSuccess(key(id)));
            assertEquals("wait2Record", SERVER.orderState(id));
            assertNotNull(AiOrderFileManager.getInstance().queryAiOrder("agent01", String.valueOf(id)));
        }
        assertTrue(run.completed.isEmpty());
    }

    @Test
    public void aRefusedTokenResetsTheSavedStateSoTheNextRunStartsOver() throws Exception {
        Order order = recorded(10016, "宋雨", 4096);
        OSS.holdParts(true);
        new Run(order);
        waitFor(() -> OSS.heldParts() == 1);
        String firstKey = saved.getOrderOssPath(key(10016));
        // A key is saved as soon as the upload starts.
        assertFalse(firstKey.isEmpty());
        // The credentials expire while the part is held, so the released part is answered with
        // 403.
        OSS.expireCredentials();
        OSS.holdParts(false);

        waitFor(() -> interruptedShown(0));
        // The refusal clears the saved key, the progress and the success flag.
        assertEquals("", saved.getOrderOssPath(key(10016)));
        assertEquals(0, saved.getOrderVideoUploadedProgress(key(10016)));
        assertFalse(saved.isOrderVideoUploadSuccess(key(10016)));
        assertTrue(SERVER.log().stream().anyMatch(l -> l.startsWith("[oss] PUT " + firstKey) && l.contains("-> 403 ")));

        // A new run starts over under another key, and the first key never gets an object.
        Run again = new Run(order);
        waitFor(() -> again.completed.size() == 1);
        String videoUrl = OSS.submission(10016).getString("videoUrl");
        assertNotEquals(firstKey, videoUrl);
        assertNull(OSS.object(firstKey));
    }

    @Test
    public void aRefusedSubmitInterruptsTheRowAndContinueSubmitsWithoutUploadingAgain() throws Exception {
        Order order = recorded(10017, "谢东", 4096);
        // With tokens revoked, the run ends in a login timeout and its dialog closes.
        SERVER.revokeTokens();
        Run timedOut = new Run(order);
        waitFor(() -> timedOut.loginTimeout);
        assertNull(uploadDialog());

        loginAs("agent01", "pass1357");
        // With the order revoked the video upload succeeds, but the submit is refused with code 1.
        // That interrupts the row while the take stays on the device.
        SERVER.setOrderState(10017, "revoked");
        Run run = new Run(order);
        waitFor(() -> interruptedShown(0));
        assertTrue(saved.isOrderVideoUploadSuccess(key(10017)));
        String key = saved.getOrderOssPath(key(10017));
        assertNotNull(OSS.object(key));
        assertEquals("继续上传", rowText(0, R.id.tv_continue));
        assertNotNull(AiOrderFileManager.getInstance().queryAiOrder("agent01", "10017"));
        assertTrue(SERVER.log().stream().anyMatch(l -> l.startsWith("[api] order/submit -> 1 订单状态已变更")));

        SERVER.setOrderState(10017, "wait2Record");
        // Once the state is restored, continue submits again without sending any new part.
        long parts = okParts(key);
        click(row(0).findViewById(R.id.tv_continue));
        waitFor(() -> run.completed.size() == 1);
        assertEquals(parts, okParts(key));
        assertEquals("wait2Audit", SERVER.orderState(10017));
    }

    @Test
    public void aReusedRowNoLongerReadsUploaded() {
        SparseArray<UploadInfo> rows = new SparseArray<>();
        rows.put(0, new UploadInfo().setCustomerName("何平").setVideoSize("1M").setProgress(100));
        StBatchOrderUploadListAdapter adapter = new StBatchOrderUploadListAdapter(screen, rows);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        TextView label = holder.itemView.findViewById(R.id.tv_continue);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("上传成功", label.getText().toString());

        rows.put(0, new UploadInfo().setCustomerName("高洁").setVideoSize("0M").setProgress(40).setInterrupted(true));
        adapter.onBindViewHolder(holder, 0);
        assertEquals("继续上传", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
    }
}
