/*
 * Drives the customer-entry screen under Robolectric against the stub SERVER, with each test
 * logged in first. Helpers reach each customer row by its index in the customer container, type
 * into its name and number fields, and answer the screen's camera request through PopDevice,
 * optionally telling the server what the card reads. frontPhoto knows the OCR has answered by
 * counting OCR lines in the server log and checking the dialog that follows. The tests cover a
 * card read into a row, the limit of three rows, deletion with renumbering, the overwrite
 * question, retries after server errors, and creating an order that is handed to the recording
 * screen.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galravo.app.AppTest;
import com.galravo.common.activity.StCameraIdCardBackActivity;
import com.galravo.common.activity.StCameraIdCardFrontActivity;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.zxbc.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stub.backend.Pop;
import stub.host.DeviceCamera;

/**
 * Native graphics give the JPEGs that PopDevice writes real pixels, and the DeviceCamera shadow
 * stands in for the camera hardware.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceCamera.class})
public class PopOrderCreateActivityTest extends AppTest {
    // Ids of the shared dialog from the cv library. In these tests RIGHT confirms or retries,
    // while LEFT declines, cancels, or closes without recording.
    private static final int TITLE = com.galreza.cv.R.id.tv_dialog_title, MSG = com.galreza.cv.R.id.tv_dialog_msg,
            LEFT = com.galreza.cv.R.id.btn_dialog_left, RIGHT = com.galreza.cv.R.id.btn_dialog_right;
    // A view over the same SERVER, used to read back the orders and order ids the server holds for
    // the agent.
    private static final Pop POP = Pop.of(SERVER);

    // Every test runs logged in as the agent whose server-side order ids are queried later.
    @Before
    public void setUp() {
        loginAs("agent01", "pass1357");
    }

    // The rows are the container's direct children in display order, so index 0 is always the
    // first customer.
    private static View row(PopOrderCreateActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.llyt_customerContent)).getChildAt(index);
    }

    // The number of customer rows now shown; the tests check the three-row limit and deletions
    // through it.
    private static int rows(PopOrderCreateActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.llyt_customerContent)).getChildCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Sets both fields directly, with no OCR or dialog. The row then holds values that a later
    // card read must ask before overwriting.
    private static void type(View row, String name, String number) {
        ((EditText) row.findViewById(R.id.et_customerName)).setText(name);
        ((EditText) row.findViewById(R.id.et_customerNum)).setText(number);
    }

    /** The front photo of the row comes back from the camera screen; its OCR has answered. */
    private static void frontPhoto(PopOrderCreateActivity activity, int row, int colour, String name, String number) throws Exception {
        // Takes a snapshot of the OCR calls so far. The wait below then passes only after this
        // photo's request has been logged, not an earlier one.
        long calls = ocrCalls();
        // Tapping the front image starts the front camera screen for a result, and returnPhoto
        // answers that request.
        click(row(activity, row).findViewById(R.id.iv_idCardFront));
        // When name is null the holder is null, so the server learns nothing and cannot read the
        // card. Otherwise the server learns the name and number before the result reaches the
        // screen, which means the OCR request finds them.
        PopDevice.returnPhoto(activity, colour, name == null ? null : photo -> PopDevice.tellCard(photo, name, number));
        // answered: the loading dialog has given way to nothing or to a message
        waitFor(() -> ocrCalls() > calls && (dialog() == null || dialogText(MSG) != null));
    }

    // Counts the log lines for the front OCR endpoint. The log grows throughout a test, so only
    // increases mean anything.
    private static long ocrCalls() {
        return SERVER.log().stream().filter(line -> line.startsWith("[api] pop/idcard/front/ocr")).count();
    }

    // Goes through the real front and back camera screens. The first row is filled from the card,
    // an empty second row blocks creation until it is deleted, and confirming "record now" starts
    // the recorder with the order the server created.
    @Test
    public void theCustomerIsReadFromTheIdCardAndTheCreatedOrderGoesToTheRecorder() {
        // The real camera screens need the cameras and recording profiles in place before either
        // one opens.
        PopDevice.cameras();
        PopOrderCreateActivity activity = Robolectric.buildActivity(PopOrderCreateActivity.class).setup().get();
        assertEquals("填写客户信息", ((TextView) activity.findViewById(com.galreza.cv.R.id.tv_title)).getText().toString());
        assertEquals("客户1信息", text(row(activity, 0), R.id.tv_customerInfoTitle));
        // A lone row shows no delete link, so the first customer cannot be removed.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.tv_deleteCustomer).getVisibility());

        click(row(activity, 0).findViewById(R.id.iv_idCardFront));
        // peek leaves the request in place, so that capture can take it with
        // getNextStartedActivityForResult.
        assertEquals(StCameraIdCardFrontActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The holder runs before the result is delivered, so the server already knows the card
        // when the OCR request goes out.
        PopDevice.capture(activity, photo -> PopDevice.tellCard(photo, "王小明", "110101199003071234"));
        // The row is filled asynchronously after OCR. The test waits for the name before checking
        // the number, and no overwrite question appears because the row was empty.
        waitFor(() -> "王小明".equals(text(row(activity, 0), R.id.et_customerName)));
        assertEquals("110101199003071234", text(row(activity, 0), R.id.et_customerNum));
        click(row(activity, 0).findViewById(R.id.iv_idCardBack));
        assertEquals(StCameraIdCardBackActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // A null holder is enough here, because the back photo needs no OCR answer.
        PopDevice.capture(activity, null);

        click(activity.findViewById(R.id.tv_addCustomer));
        assertEquals("客户2信息", text(row(activity, 1), R.id.tv_customerInfoTitle));
        // The new second row is empty, so creation is refused with the missing-information toast.
        click(activity.findViewById(R.id.btn_createOrder));
        assertEquals("还有信息未填写", ShadowToast.getTextOfLatestToast());
        click(row(activity, 1).findViewById(R.id.tv_deleteCustomer));
        assertEquals("您确定要删除吗？", dialogText(MSG));
        // RIGHT confirms the deletion and leaves the single filled row.
        click(dialog().findViewById(RIGHT));
        assertEquals(1, rows(activity));

        click(activity.findViewById(R.id.btn_createOrder));
        // Creation is answered asynchronously, and the title of the success dialog marks the
        // server's answer.
        waitFor(() -> "任务创建成功".equals(dialogText(TITLE)));
        assertEquals("是否立即开始录制", dialogText(MSG));
        click(dialog().findViewById(RIGHT));
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopOrderRecordVideoActivity.class.getName(), record.getComponent().getClassName());
        PopOrder order = (PopOrder) record.getSerializableExtra("popOrder");
        // The order passed on carries the id the server assigned, which is the first in the
        // agent's list.
        assertEquals((int) POP.orderIds("agent01").get(0), order.getRecordId());
        assertEquals(Arrays.asList("王小明"), order.getCustomerNameList());
        assertTrue(activity.isFinishing());
        JSONObject customer = POP.order(order.getRecordId()).optJSONArray("customers").optJSONObject(0);
        assertEquals("110101199003071234", customer.optString("citizenId"));
        // The back photo captured earlier went along, so the stored customer has a non-empty back
        // image.
        assertFalse(customer.optString("idCardBackImageBase64").isEmpty());
    }

    // Three rows is the maximum: the add link hides at three and returns after a deletion.
    // Cancelling the delete dialog keeps the row, and confirming it removes the row and moves the
    // later rows up with new numbers.
    @Test
    public void upToThreeCustomersAndDeletingAsksFirstAndRenumbers() {
        PopOrderCreateActivity activity = Robolectric.buildActivity(PopOrderCreateActivity.class).setup().get();
        click(activity.findViewById(R.id.tv_addCustomer));
        click(activity.findViewById(R.id.tv_addCustomer));
        assertEquals(3, rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_addCustomer).getVisibility());
        // Marks the third row so it can be followed after the second row is deleted.
        type(row(activity, 2), "第三人", "3");

        click(row(activity, 1).findViewById(R.id.tv_deleteCustomer));
        click(dialog().findViewById(LEFT));
        assertEquals(3, rows(activity));
        click(row(activity, 1).findViewById(R.id.tv_deleteCustomer));
        click(dialog().findViewById(RIGHT));
        assertEquals(2, rows(activity));
        // The former third row is now at index 1, renumbered as customer 2, and it keeps its typed
        // name.
        assertEquals("客户2信息", text(row(activity, 1), R.id.tv_customerInfoTitle));
        assertEquals("第三人", text(row(activity, 1), R.id.et_customerName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_addCustomer).getVisibility());
    }

    // Covers the overwrite question, an OCR failure retried from its error dialog, a card the
    // server cannot read, and a failed creation retried until the success dialog. LEFT on that
    // dialog finishes the screen without recording.
    @Test
    public void readFieldsOverwriteTypedOnesOnlyWhenConfirmedAndAServerErrorIsShownForRetry() throws Exception {
        PopOrderCreateActivity activity = Robolectric.buildActivity(PopOrderCreateActivity.class).setup().get();
        type(row(activity, 0), "李四", "123");
        // The row already holds typed values, so the card's result is offered in a dialog instead
        // of being applied.
        frontPhoto(activity, 0, Color.RED, "张三", "110101198505051238");
        assertEquals("系统已自动捕获到证件上的姓名和号码，请问是否要填充并覆盖当前的信息", dialogText(MSG));
        // Declining keeps the typed name.
        click(dialog().findViewById(LEFT));
        assertEquals("李四", text(row(activity, 0), R.id.et_customerName));

        // This photo's OCR call fails with the given message; the retry below succeeds.
        SERVER.failNext("pop/idcard/front/ocr", "识别服务繁忙，请稍后再试");
        frontPhoto(activity, 0, Color.GREEN, "张三", "110101198505051238");
        assertEquals("识别服务繁忙，请稍后再试", dialogText(MSG));
        // RIGHT on the error dialog retries the OCR without a new photo, and the overwrite
        // question then appears again.
        click(dialog().findViewById(RIGHT));
        waitFor(() -> dialogText(MSG) != null && dialogText(MSG).startsWith("系统已自动捕获"));
        // Confirming overwrites both fields with what the card reads.
        click(dialog().findViewById(RIGHT));
        assertEquals("张三", text(row(activity, 0), R.id.et_customerName));
        assertEquals("110101198505051238", text(row(activity, 0), R.id.et_customerNum));

        // a card the server cannot read leaves the fields to the user, and its record still counts
        click(activity.findViewById(R.id.tv_addCustomer));
        // No holder is passed, so the server has nothing for this card: no dialog appears and the
        // fields stay empty for the user.
        frontPhoto(activity, 1, Color.YELLOW, null, null);
        assertNull(dialog());
        assertEquals("", text(row(activity, 1), R.id.et_customerName));
        type(row(activity, 1), "王五", "110101199107071115");
        // Each of the two rows gets a grey back photo through its own camera request, and each
        // request is answered before the next row is tapped.
        for (int i = 0; i < 2; i++) {
            click(row(activity, i).findViewById(R.id.iv_idCardBack));
            PopDevice.returnPhoto(activity, Color.GRAY, null);
        }
        // The first creation request fails with this message; RIGHT on its dialog retries the
        // request.
        SERVER.failNext("pop/order/add", "服务繁忙");
        click(activity.findViewById(R.id.btn_createOrder));
        waitFor(() -> "服务繁忙".equals(dialogText(MSG)));
        click(dialog().findViewById(RIGHT));
        waitFor(() -> "任务创建成功".equals(dialogText(TITLE)));
        // Declining to record finishes the screen. The loop below then checks that no started
        // activity is the recorder.
        click(dialog().findViewById(LEFT));
        assertTrue(activity.isFinishing());
        // Drains every started activity, including the camera requests, so the recorder cannot
        // hide behind them.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(PopOrderRecordVideoActivity.class.getName(), started.getComponent().getClassName());
        }
        // The unread card's customer still reached the server, as the second customer with the
        // typed name.
        assertEquals("王五", POP.order(POP.orderIds("agent01").get(0)).optJSONArray("customers").optJSONObject(1).optString("name"));
    }
}
