/*
 * Drives the order list screen against the stub SERVER, using orders that PopDevice leaves in the
 * device's order files. The list's adapter ends with a footer item, so rows is the item count
 * minus one. row scrolls a position into view before reading its holder, and position finds an
 * order by its creation time and first customer name as the server holds them. The tests cover
 * device orders shown above the server's pages, paging and pull-to-refresh, a device order dropped
 * once the server list loads, failure toasts and the login-timeout dialog, and video upload on
 * mobile and on wifi, including a refused submit and a cancelled one.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galravo.app.AppTest;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.sdk.business.manager.BaseVideoStatusManager;
import com.galravo.sdk.util.PopOrderFileManager;
import com.galravo.zxbc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stub.backend.Pop;
import stub.backend.Uploads;
import stub.host.Finger;

public class PopOrderListActivityTest extends AppTest {
    /**
     * A view over SERVER, used to read the orders, their status and their order ids.
     */
    private static final Pop POP = Pop.of(SERVER);
    /**
     * Ids of the shared dialog's message and its right (confirming) button, from the cv library.
     */
    private static final int MSG = com.galreza.cv.R.id.tv_dialog_msg, RIGHT = com.galreza.cv.R.id.btn_dialog_right;
    /**
     * The application context, used to reach the connectivity service in wifi.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        loginAs("agent01", "pass1357");
    }

    /**
     * Loading starts asynchronously from setup, so callers wait on rows rather than reading the
     * list at once.
     */
    private static PopOrderListActivity open() {
        return Robolectric.buildActivity(PopOrderListActivity.class).setup().get();
    }

    private static RecyclerView list(PopOrderListActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static int rows(PopOrderListActivity activity) {
        // The extra adapter item is the footer, which shows the load-more or end text at position
        // rows(activity).
        return list(activity).getAdapter().getItemCount() - 1;
    }

    private static View row(PopOrderListActivity activity, int position) {
        // Holders exist only for laid-out positions. Scrolling there and passing 100 ms of app
        // time lets the list bind the row.
        if (list(activity).findViewHolderForAdapterPosition(position) == null) {
            list(activity).scrollToPosition(position);
            pass(100);
        }
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        // Still null if the position is not laid out, for example during a reload.
        return holder == null ? null : holder.itemView;
    }

    /** The row's text, or null while the list reloads and no order row stands there. */
    private static String text(PopOrderListActivity activity, int position, int id) {
        View row = row(activity, position);
        TextView view = row == null ? null : row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The drawable the row's icon shows. */
    private static int icon(PopOrderListActivity activity, int position) {
        ImageView icon = row(activity, position).findViewById(R.id.iv_function);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The position of the order in the list as loaded, -1 if absent. */
    private static int position(PopOrderListActivity activity, int recordId) {
        // Each text call may scroll the list. Requiring both the creation time and the first
        // customer name keeps two orders with the same time apart.
        for (int i = 0; i < rows(activity); i++) {
            // The label plus the server's value must equal the row's text; a row read as null
            // during a reload never matches.
            if (("任务创建时间：" + POP.order(recordId).optString("createTime")).equals(text(activity, i, R.id.tv_popCreateTime))
                    && ("客户1姓名：" + POP.order(recordId).optJSONArray("customers").optJSONObject(0).optString("name")).equals(text(activity, i, R.id.tv_customer1))) {
                return i;
            }
        }
        return -1;
    }

    /** The user's finger pulls the list down from its top. */
    private static void pullDown(PopOrderListActivity activity) {
        // The indicator must be refreshing right after the gesture, otherwise the pull did not
        // start a reload.
        View layout = activity.findViewById(R.id.swipeRefreshLayout);
        Finger.pullDown(layout);
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
    }

    /**
     * The trailing space matches this path exactly, so a longer path that starts with it is not
     * counted.
     */
    private static long calls(String path) {
        return SERVER.log().stream().filter(line -> line.startsWith("[api] " + path + " ")).count();
    }

    /**
     * The device order 20005 is also on the server. It is removed from the expected server ids
     * because the list shows it once, on top.
     */
    @Test
    public void theDeviceOrdersComeFirstThenThePagesByStateAndPullRefreshes() throws Exception {
        PopDevice.recorded(20005, 30, 4096, "周婷");
        PopOrderListActivity activity = open();
        List<Integer> server = new ArrayList<>(POP.orderIds("agent01"));
        server.remove((Integer) 20005);
        // The first page is the device order plus ten server orders, and the footer still offers
        // more.
        waitFor(() -> rows(activity) == 11);
        assertEquals("性格测试", ((TextView) activity.findViewById(com.galreza.cv.R.id.tv_title)).getText().toString());
        assertEquals("客户1姓名：周婷", text(activity, 0, R.id.tv_customer1));
        assertEquals("录制人数：1人", text(activity, 0, com.galreza.cv.R.id.tv_title));
        // The order recorded on the device shows the upload icon.
        assertEquals(R.drawable.ic_pop_order_list_item_upload, icon(activity, 0));
        // The server's first order sits directly below the device row.
        assertEquals(1, position(activity, server.get(0)));
        assertEquals("上拉加载更多", text(activity, 11, R.id.tv_footer));

        // Scrolling far past the end loads further pages until every server order and the device
        // order are in the list.
        list(activity).smoothScrollBy(0, 100000);
        waitFor(() -> rows(activity) == server.size() + 1);
        // The footer, at position rows, now shows the end text.
        assertEquals("-已经到底了哦", text(activity, rows(activity), R.id.tv_footer));
        // Orders are found by content because paging decides where they land.
        int uploaded = position(activity, 20004), waiting = position(activity, 20009);
        assertEquals(R.drawable.ic_pop_order_list_item_uploaded, icon(activity, uploaded));
        // An uploaded order's icon is disabled, so it offers no action.
        assertFalse(row(activity, uploaded).findViewById(R.id.iv_function).isEnabled());
        assertEquals(R.drawable.ic_pop_order_list_item_record, icon(activity, waiting));
        assertEquals("录制人数：2人", text(activity, waiting, com.galreza.cv.R.id.tv_title));
        assertEquals("客户2姓名：林芳", text(activity, waiting, R.id.tv_customer2));
        // With two customers, the third customer line is hidden.
        assertEquals(View.GONE, row(activity, waiting).findViewById(R.id.tv_customer3).getVisibility());

        // Tapping the record icon starts the recording screen, with the order as the "popOrder"
        // extra.
        click(row(activity, waiting).findViewById(R.id.iv_function));
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopOrderRecordVideoActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(20009, ((PopOrder) record.getSerializableExtra("popOrder")).getRecordId());

        // meanwhile the device has recorded 20006: pulling reloads page 1 with it on top
        PopDevice.recorded(20006, 12, 4096, "吴磊", "吴可");
        // Takes a snapshot of the list calls, so the wait needs a new request.
        long before = calls("pop/order/list");
        pullDown(activity);
        // Waits for both the new request and the spinner stopping, so the reload has been applied.
        waitFor(() -> calls("pop/order/list") > before && !((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // The list is back to page one: two device orders plus ten server orders.
        assertEquals(12, rows(activity));
        // The newly recorded 20006 is on top, showing its second customer.
        assertEquals("客户2姓名：吴可", text(activity, 0, R.id.tv_customer2));
        // The earlier device order is now second and still shows the upload icon.
        assertEquals(R.drawable.ic_pop_order_list_item_upload, icon(activity, 1));
    }

    /**
     * The first list call fails: the server message appears as a toast, no rows are shown and the
     * device order stays. A pull then loads ten server rows and removes 20001 from the device.
     * After the tokens are revoked, the next pull shows the login-timeout dialog.
     */
    @Test
    public void anOrderUploadedElsewhereLeavesTheDeviceAndFailuresShowTheServerMessageOrLogin() throws Exception {
        PopDevice.recorded(20001, 20, 4096, "陈静");
        SERVER.failNext("pop/order/list", "服务繁忙，请稍后再试");
        PopOrderListActivity activity = open();
        waitFor(() -> "服务繁忙，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // With the server list failing, not even the device order is shown.
        assertEquals(0, rows(activity));
        // The device record survives the failed load.
        assertEquals(1, PopOrderFileManager.getInstance().queryPopOrderList("agent01").size());

        pullDown(activity);
        // Ten rows, all from the server: the device copy is no longer listed.
        waitFor(() -> rows(activity) == 10);
        assertTrue(PopOrderFileManager.getInstance().queryPopOrderList("agent01").isEmpty());
        assertNull(PopOrderFileManager.getInstance().queryPopVideo("agent01", "20001"));
        // The first row is now the server's copy of the order, with the record icon.
        assertEquals(R.drawable.ic_pop_order_list_item_record, icon(activity, 0));

        // Every later call fails authentication, so the next pull ends in the login-timeout
        // message.
        SERVER.revokeTokens();
        pullDown(activity);
        waitFor(() -> "登录超时，请重新登录".equals(dialogText(MSG)));
    }

    /**
     * A 300,000-byte video is uploaded after the mobile-network question. The server then marks
     * the order uploaded with the recorded duration of 42, the local video is deleted, and the
     * reloaded list shows the uploaded icon.
     */
    @Test
    public void aRecordedOrderIsUploadedAfterAskingOn4GAndThenShowsAsUploaded() throws Exception {
        PopDevice.recorded(20007, 42, 300_000, "郑爽");
        PopOrderListActivity activity = open();
        waitFor(() -> rows(activity) > 0);
        click(row(activity, 0).findViewById(R.id.iv_function));
        // Without wifi() the active network is Robolectric's mobile default, so the tap asks
        // before uploading.
        assertEquals("您正在使用4G移动网络上传视频，是否继续？", dialogText(MSG));
        click(dialog().findViewById(RIGHT));
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(Pop.UPLOADED, POP.order(20007).optInt("popStatus"));
        assertEquals(42, POP.order(20007).optInt("duration"));
        // videoUrl names the object in the upload store; its length shows the whole file arrived.
        byte[] stored = Uploads.of(SERVER).object(POP.order(20007).optString("videoUrl"));
        assertEquals(300_000, stored.length);
        // After a successful upload, the video is removed from the device.
        assertNull(PopOrderFileManager.getInstance().queryPopVideo("agent01", "20007"));
        // The list reloads after the upload, so the test waits until the first page is in and
        // holds the order.
        waitFor(() -> rows(activity) >= 10 && position(activity, 20007) >= 0);
        assertEquals(R.drawable.ic_pop_order_list_item_uploaded, icon(activity, position(activity, 20007)));
    }

    /**
     * On wifi the upload starts without a question. When the submit is refused, the toast shows
     * the server's message, no dialog remains, the status stays waiting-for-upload and the video
     * is kept.
     */
    @Test
    public void onWifiTheUploadStartsAtOnceAndARefusedSubmitKeepsTheVideo() throws Exception {
        wifi();
        PopDevice.recorded(20008, 15, 4096, "黄俊");
        // Only the submit call fails, not the storage upload before it.
        SERVER.failNext("pop/upload/video", "任务状态已变更");
        PopOrderListActivity activity = open();
        waitFor(() -> rows(activity) > 0);
        click(row(activity, 0).findViewById(R.id.iv_function));
        waitFor(() -> "任务状态已变更".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog());
        assertEquals(Pop.WAIT2UPLOAD, POP.order(20008).optInt("popStatus"));
        assertTrue(PopOrderFileManager.getInstance().queryPopVideo("agent01", "20008").isFile());
    }

    @Test
    public void cancellingTheUploadAlsoStopsTheSubmitThatWouldFollowIt() throws Exception {
        wifi();
        PopDevice.recorded(20010, 9, 4096, "马丽");
        PopOrderListActivity activity = open();
        waitFor(() -> rows(activity) > 0);
        // The submit calls so far; none may be added after the cancel.
        long submits = calls("pop/upload/video");
        click(row(activity, 0).findViewById(R.id.iv_function));
        // the video reaches the storage while the device's worker threads are all busy
        waitFor(() -> SERVER.log().stream().anyMatch(line -> line.startsWith("[oss] POST video/agent01/") && line.endsWith("?uploads -> 200")));
        // Each queued task blocks on this latch until countDown. The work the app queues after the
        // storage upload therefore waits behind sixty-four such tasks.
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 64; i++) {
            StThreadPoolUtil.getInstance().execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag rather than swallowing it.
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Waits until the status store marks this order's video as uploaded, so the cancel falls
        // between the upload and the submit.
        waitFor(() -> new BaseVideoStatusManager(RuntimeEnvironment.getApplication()).isOrderVideoUploadSuccess("20010_-1"));
        // Lets the main thread catch up before the dialog is read.
        pass(200);

        // The progress dialog's cancel button must close the dialog at once.
        click(dialog().findViewById(R.id.iv_cancel));
        assertNull(dialog());
        // Releases the blocked tasks. settle gives any queued submit real time to run, if the
        // cancel failed to stop it.
        busy.countDown();
        PopDevice.settle(1000);
        // No new submit call and no success toast; the order stays waiting for upload and the
        // video stays on the device.
        assertEquals(submits, calls("pop/upload/video"));
        assertNotEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Pop.WAIT2UPLOAD, POP.order(20010).optInt("popStatus"));
        assertTrue(PopOrderFileManager.getInstance().queryPopVideo("agent01", "20010").isFile());
    }

    /**
     * Makes the active network a connected wifi, so an upload starts without the mobile-network
     * question.
     */
    private void wifi() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
