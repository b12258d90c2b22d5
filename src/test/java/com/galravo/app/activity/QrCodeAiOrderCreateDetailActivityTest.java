/*
 * Drives the QR-code order creation screen under Robolectric. Each scan builds the activity from
 * an intent carrying the code, waits for the submit button, and types an address into the value
 * field of the second row of the extra-fields container. The test first submits with a blank
 * address and expects a toast. It then submits properly, confirms the success dialog and expects
 * the waiting list. A second scan of the same code gets a prompt about an existing task, which is
 * first declined and then accepted, ending on the record-preparation screen with the created
 * order.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galravo.app.AppTest;
import com.galravo.sdk.business.entity.Order;
import com.galravo.zxbc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class QrCodeAiOrderCreateDetailActivityTest extends AppTest {
    /**
     * Buttons of the shared message dialog. In the cover prompt the left one declines and the
     * right one accepts, as the test goes on to check.
     */
    private static final int LEFT = com.galreza.cv.R.id.btn_dialog_left, RIGHT = com.galreza.cv.R.id.btn_dialog_right;

    private static QrCodeAiOrderCreateDetailActivity scan(String qrCode, String address) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCodeAiOrderCreateDetailActivity.class)
                .putExtra("qrCodeInfo", qrCode);
        QrCodeAiOrderCreateDetailActivity activity = Robolectric.buildActivity(QrCodeAiOrderCreateDetailActivity.class, intent).setup().get();
        // The submit button turning visible is taken as the end of loading, so the extra-field
        // rows filled next exist by then.
        waitFor(() -> activity.findViewById(R.id.btn_submit).getVisibility() == View.VISIBLE);
        ((EditText) ((ViewGroup) activity.findViewById(R.id.ll_extra)).getChildAt(1).findViewById(R.id.et_value)).setText(address);
        return activity;
    }

    private static boolean asksToCover() {
        String msg = dialogText(com.galreza.cv.R.id.tv_dialog_msg);
        // False while no message dialog text is found. The prefix matches the prompt about a task
        // that already exists.
        return msg != null && msg.startsWith("任务已存在");
    }

    @Test
    public void scannedOrderIsCreatedAndAnExistingOneCoveredOrLeft() {
        loginAs("agent03", "pass2468");
        // A single space counts as no address: the first submit shows the location-not-filled
        // toast and creates nothing.
        QrCodeAiOrderCreateDetailActivity first = scan("AIQR-20240703-0003", " ");
        click(first.findViewById(R.id.btn_submit));
        assertEquals("双录地点未填写", ShadowToast.getTextOfLatestToast());
        ((EditText) ((ViewGroup) first.findViewById(R.id.ll_extra)).getChildAt(1).findViewById(R.id.et_value)).setText("深圳市南山区");
        click(first.findViewById(R.id.btn_submit));
        waitFor(() -> "创建成功".equals(dialogText(com.galreza.cv.R.id.tv_dialog_title)));
        click(dialog().findViewById(LEFT));
        // On the success dialog the left button opens the waiting list and finishes the scan
        // screen.
        assertEquals(AiOrderListWait2RecordActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Same code again, so the server already holds the task and submitting now asks whether to
        // cover it.
        QrCodeAiOrderCreateDetailActivity again = scan("AIQR-20240703-0003", "深圳市福田区");
        click(again.findViewById(R.id.btn_submit));
        waitFor(QrCodeAiOrderCreateDetailActivityTest::asksToCover);
        click(dialog().findViewById(LEFT));
        // Declining shows the cancel toast and creates nothing, so the next submit asks again.
        waitFor(() -> "已取消成功".equals(ShadowToast.getTextOfLatestToast()));
        click(again.findViewById(R.id.btn_submit));
        waitFor(QrCodeAiOrderCreateDetailActivityTest::asksToCover);
        click(dialog().findViewById(RIGHT));
        waitFor(() -> "创建成功".equals(dialogText(com.galreza.cv.R.id.tv_dialog_title)));
        // Here the right button of the success dialog opens recording preparation instead, handing
        // over the created order.
        click(dialog().findViewById(RIGHT));
        Intent record = shadowOf(again).getNextStartedActivity();
        assertEquals(AiOrderPrepareRecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("SN2407030003", ((Order) record.getSerializableExtra("order")).getOrderId());
    }
}
