/*
 * Checks the order list screens against the backend's data while logged in as agent01: paging,
 * name search, which orders each list holds, and failure handling. rows subtracts one from the
 * adapter count because the last item is a footer whose text tells whether more pages can load.
 * rowText scrolls and runs the looper so the row is bound before it is read. The failure test
 * alters the shared backend through failNext and revokeTokens.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravo.app.AppTest;
import com.galravo.zxbc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AiOrderListActivityTest extends AppTest {

    @Before
    public void setUp() {
        loginAs("agent01", "pass1357");
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** The text of a row's view, once the list has laid that row out. */
    private static String rowText(Activity activity, int position, int id) {
        RecyclerView list = list(activity);
        list.scrollToPosition(position);
        pass(100);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static int rows(Activity activity) {
        // An adapter count of 11 means 10 orders plus the footer. An empty list still holds the
        // footer, which gives 0.
        return list(activity).getAdapter().getItemCount() - 1;
    }

    @Test
    public void wait2AuditPagesOnScrollAndSearchesByName() {
        Activity activity = Robolectric.buildActivity(AiOrderListWait2AuditActivity.class).setup().get();
        // The first page holds 10 orders, so the footer at position 10 offers to load more.
        waitFor(() -> rows(activity) == 10);
        assertEquals("待审核列表", ((TextView) activity.findViewById(com.galreza.cv.R.id.tv_title)).getText().toString());
        assertEquals("投保人：叶青", rowText(activity, 0, R.id.tv_customerName));
        assertEquals("上拉加载更多", rowText(activity, 10, R.id.tv_footer));

        // Scrolling far down loads the next page. 12 rows in all means it added 2, and the footer
        // then reports the end.
        list(activity).smoothScrollBy(0, 100000);
        waitFor(() -> rows(activity) == 12);
        assertEquals("-已经到底了哦", rowText(activity, 12, R.id.tv_footer));

        ((EditText) activity.findViewById(R.id.et_name)).setText("许诺");
        // A name search replaces the list with just the matching order.
        click(activity.findViewById(R.id.iv_search));
        waitFor(() -> rows(activity) == 1);
        assertEquals("投保人：许诺", rowText(activity, 0, R.id.tv_customerName));

        ((EditText) activity.findViewById(R.id.et_name)).setText("");
        // An empty name is answered with a toast instead of a search.
        click(activity.findViewById(R.id.iv_search));
        assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachListShowsItsOwnOrders() {
        Activity completed = Robolectric.buildActivity(AiOrderListCompletedActivity.class).setup().get();
        waitFor(() -> rows(completed) == 3);
        assertEquals("已完成列表", ((TextView) completed.findViewById(com.galreza.cv.R.id.tv_title)).getText().toString());
        assertEquals("投保人：夏雪", rowText(completed, 0, R.id.tv_customerName));

        Activity revoked = Robolectric.buildActivity(AiOrderListRevokedActivity.class).setup().get();
        waitFor(() -> rows(revoked) == 2);
        assertEquals("投保人：汪琪", rowText(revoked, 0, R.id.tv_customerName));
    }

    @Test
    public void failuresShowTheServerMessageAndTimeoutGoesToLogin() {
        // failNext makes the next order/list call fail with this message. The screen shows it as a
        // toast and the list stays empty.
        SERVER.failNext("order/list", "服务繁忙，请稍后再试");
        Activity activity = Robolectric.buildActivity(AiOrderListCompletedActivity.class).setup().get();
        waitFor(() -> "服务繁忙，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(activity));

        // After revokeTokens the next search is refused. The dialog's right button then opens the
        // login screen and finishes this one.
        SERVER.revokeTokens();
        ((EditText) activity.findViewById(R.id.et_name)).setText("夏雪");
        click(activity.findViewById(R.id.iv_search));
        waitFor(() -> dialog() != null && dialogText(com.galreza.cv.R.id.tv_dialog_msg) != null);
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galravo.app.activity.LoginActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
