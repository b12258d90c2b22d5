/*
 * Logs in, opens the order record detail screen for an order id passed as the "orderRecordId"
 * extra, and checks what it shows. For a known order, the detail section becomes visible with its
 * title, and an info group whose first child is a section heading and whose next row pairs a label
 * with a disabled value field; the submit button stays hidden. For an unknown order, only a toast
 * appears and the detail section stays hidden.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravo.app.AppTest;
import com.galravo.zxbc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AiOrderWait2RecordDetailActivityTest extends AppTest {

    /**
     * Runs the activity through setup (create, start, resume) and returns it at once, so the order
     * may still be loading from the server when a test first looks at the views.
     */
    private static AiOrderWait2RecordDetailActivity open(long orderRecordId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiOrderWait2RecordDetailActivity.class)
                .putExtra("orderRecordId", orderRecordId);
        return Robolectric.buildActivity(AiOrderWait2RecordDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheOrderSectionsFromTheServer() {
        loginAs("agent01", "pass1357");
        AiOrderWait2RecordDetailActivity activity = open(10021);
        View detail = activity.findViewById(R.id.ll_detail);
        // The detail layout only becomes visible once the order has loaded, so the assertions
        // below wait for that rather than read the views straight after setup.
        waitFor(() -> detail.getVisibility() == View.VISIBLE);
        assertEquals("保单详情", ((TextView) activity.findViewById(com.galreza.cv.R.id.tv_title)).getText().toString());
        ViewGroup info = activity.findViewById(R.id.ll_info);
        assertEquals("投保人信息", ((TextView) info.getChildAt(0)).getText().toString());
        assertEquals("姓名", ((TextView) info.getChildAt(1).findViewById(R.id.tv_label)).getText().toString());
        assertEquals("陈静", ((TextView) info.getChildAt(1).findViewById(R.id.et_value)).getText().toString());
        // The value is shown in a field that is disabled, so the screen cannot be used to edit it.
        assertFalse(info.getChildAt(1).findViewById(R.id.et_value).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_submit).getVisibility());
    }

    @Test
    public void unknownOrderShowsTheMessageAndNothingElse() {
        loginAs("agent01", "pass1357");
        AiOrderWait2RecordDetailActivity activity = open(20001);
        // The toast is the only sign that the lookup of order 20001 failed, so the test waits for
        // it before checking that the detail section never appeared.
        waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_detail).getVisibility());
    }
}
