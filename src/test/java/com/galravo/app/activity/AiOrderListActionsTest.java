/*
 * Exercises the row buttons of the order lists and the rejected-order detail, logged in as agent01
 * before each test. row waits for the adapter to fill, scrolls to the row and runs the looper 100
 * ms, so the row is bound before one of its views is returned. next reads the intent the activity
 * started last, and each test checks the target screen and its extras from it. SERVER is static
 * and shared by every test in the JVM, so the upload test puts the order state back in a finally
 * block.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravo.app.AppTest;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AiOrderListActionsTest extends AppTest {

    @Before
    public void setUp() {
        loginAs("agent01", "pass1357");
    }

    /** A view of a row, once the list has laid that row out. */
    private static View row(Activity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Requires count > position + 1, so the row and at least one more item exist. For example,
        // position 2 needs four items.
        waitFor(() -> list.getAdapter().getItemCount() > position + 1);
        list.scrollToPosition(position);
        pass(100);
        // findViewHolderForAdapterPosition finds only a laid-out row, which is why the scroll and
        // the pass come before it.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void wait2RecordRowsOpenTheDetailAndThePrepareScreen() {
        Activity activity = Robolectric.buildActivity(AiOrderListWait2RecordActivity.class).setup().get();
        click(row(activity, 0, R.id.btn_detail));
        Intent detail = next(activity);
        assertEquals(AiOrderWait2RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The first row is order 10025, and the detail intent carries it as a long extra.
        assertEquals(10025L, detail.getLongExtra("orderRecordId", 0));

        // The record button opens the prepare screen and also stores the order for agent01 on the
        // device, where queryAiOrder finds it.
        click(row(activity, 0, R.id.btn_record));
        assertEquals(AiOrderPrepareRecordActivity.class.getName(), next(activity).getComponent().getClassName());
        assertNotNull(AiOrderFileManager.getInstance().queryAiOrder("agent01", "10025"));
    }

    @Test
    public void wait2UploadPlaysBackAsksBeforeReRecordingAndUploads() throws Exception {
        Order order = order(10012, "高洁");
        // The take is written to the device first, so the wait-to-upload list has a row for order
        // 10012 with take 5000.
        recordTake(order, take(10012, 5000L));
        try {
            Activity activity = Robolectric.buildActivity(AiOrderListWait2UploadActivity.class).setup().get();
            click(row(activity, 0, R.id.btn_playback));
            Intent playback = next(activity);
            assertEquals(VideoPlayerActivity.class.getName(), playback.getComponent().getClassName());
            assertEquals(5000L, playback.getLongExtra("videoIndex", 0));

            // Re-recording asks first, because the new take replaces the current video. Only the
            // dialog's right button leads to the prepare screen.
            click(row(activity, 0, R.id.btn_record));
            assertEquals("重录完成后会覆盖当前的视频，您确定要重新录制吗？", dialogText(com.galreza.cv.R.id.tv_dialog_msg));
            click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
            assertEquals(AiOrderPrepareRecordActivity.class.getName(), next(activity).getComponent().getClassName());

            // Selecting the row and pressing the title's right icon starts the upload, and the 4G
            // warning must be confirmed before it runs.
            click(row(activity, 0, R.id.cb_select));
            click(activity.findViewById(com.galreza.cv.R.id.iv_title_right));
            assertEquals("您正在使用4G移动网络上传视频，是否继续？", dialogText(com.galreza.cv.R.id.tv_dialog_msg));
            click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
            // Upload success is checked on both sides: the local order disappears and the server
            // state moves to wait2Audit.
            waitFor(() -> AiOrderFileManager.getInstance().queryAiOrder("agent01", "10012") == null);
            assertEquals("wait2Audit", SERVER.orderState(10012));
        } finally {
            // Puts the order back to wait2Record, so later tests on the shared server still see it
            // unuploaded.
            SERVER.setOrderState(10012, "wait2Record");
        }
    }

    @Test
    public void aTakeWhoseRecordIdPassesTheIntRangePlaysBackUnderItsOwnId() throws Exception {
        // 5_000_000_001 is above Integer.MAX_VALUE (2_147_483_647). The playback intent has to
        // carry it as a full long, because narrowing it to int would yield a different number.
        recordTake(order(5_000_000_001L, "林峰"), take(5_000_000_001L, 5000L));
        Activity activity = Robolectric.buildActivity(AiOrderListWait2UploadActivity.class).setup().get();
        click(row(activity, 0, R.id.btn_playback));
        assertEquals(5_000_000_001L, next(activity).getLongExtra("orderRecordId", 0));
    }

    @Test
    public void rejectedOrderShowsItsReasonsAndGoesToRecordAgain() {
        Activity list = Robolectric.buildActivity(AiOrderListRejectedActivity.class).setup().get();
        // Row 2 of the rejected list is order 10201, and opening its detail also stores that order
        // on the device.
        click(row(list, 2, R.id.btn_detail));
        Intent intent = next(list);
        assertEquals(AiOrderRejectedDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(AiOrderFileManager.getInstance().queryAiOrder("agent01", "10201"));

        // The detail screen is built from the very intent the list started, as the system would
        // do.
        Activity detail = Robolectric.buildActivity(AiOrderRejectedDetailActivity.class, intent).setup().get();
        TextView reasons = detail.findViewById(R.id.tv_rejectedReasonContent);
        // The reasons arrive after the screen starts, so the test waits for that text before
        // checking the audit advice.
        waitFor(() -> reasons.getText().toString().contains("身份确认"));
        assertTrue(((TextView) detail.findViewById(R.id.tv_auditAdviceContent)).getText().toString().endsWith("视频分段补录"));
        click(detail.findViewById(R.id.btn_record));
        assertEquals(AiOrderPrepareRecordActivity.class.getName(), next(detail).getComponent().getClassName());
    }
}
