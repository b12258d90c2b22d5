/*
 * Both picker tests wait for list data loaded from the test server, pick a row, and check that the
 * activity finishes with RESULT_OK and the choice in its result extras. The failure test makes the
 * next call to each list endpoint fail and checks that only a toast follows, with no rows to
 * choose from and no dialog. Every test logs in first.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.app.AppTest;
import com.galravo.sdk.business.constant.Constant;
import com.galravo.zxbc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The pickers of the paper order form that are screens of their own: the profession tree and the
 * product list, each handing the choice back to the form.
 */
public class PaperAiOrderSelectActivityTest extends AppTest {

    private static String rowText(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so it
        // works for rows that are not laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void aThirdLevelProfessionIsTheChoice() {
        loginAs("agent03", "pass2468");
        PaperAiOrderProfessionSelectActivity activity = Robolectric.setupActivity(PaperAiOrderProfessionSelectActivity.class);
        ExpandableListView professions = activity.findViewById(R.id.elv_profession);
        // The adapter is set only once the profession data arrives, so its presence is the loaded
        // signal.
        waitFor(() -> professions.getExpandableListAdapter() != null);
        // Four top-level groups; index 2 below is the third of them.
        assertEquals(4, professions.getExpandableListAdapter().getGroupCount());

        // 交通运输业 opens its second level; 航空 opens its third, where 空乘人员 is picked.
        professions.expandGroup(2);
        // Running pending main-thread work lays out the expanded rows before getChildAt reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        // With the list at the top, visible children 0–2 are the three first groups and then come
        // group 2's rows. Child 4 is therefore its second row, itself an ExpandableListView for
        // the next level.
        ExpandableListView aviation = (ExpandableListView) professions.getChildAt(4);
        aviation.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Child 2 of the nested list is its group 0's second row; clicking a third-level row ends
        // the screen with that choice.
        aviation.performItemClick(aviation.getChildAt(2), 2, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("空乘人员", shadowOf(activity).getResultIntent().getStringExtra(PaperAiOrderProfessionSelectActivity.EXTRA_PROFESSION));
    }

    @Test
    public void productsComeByKindAPageAtATimeAndTheChosenOneGoesBack() {
        loginAs("agent03", "pass2468");
        PaperAiOrderProductSelectActivity activity = Robolectric.setupActivity(PaperAiOrderProductSelectActivity.class);
        ListView products = activity.findViewById(R.id.lv_product);
        ViewGroup tabs = activity.findViewById(R.id.ll_tabs);
        assertEquals(Constant.getInsuranceTabNameList().size(), tabs.getChildCount());
        // The first page holds 10 rows.
        waitFor(() -> products.getAdapter().getCount() == 10);

        // The last row in view asks for the rest: 12 individual main-cover products in all.
        products.setSelection(9);
        // Waiting for exactly 12 also shows that the second page is appended to the first, not
        // swapped in for it.
        waitFor(() -> products.getAdapter().getCount() == 12);

        click(tabs.getChildAt(2)); // 分红险
        // Switching tab reloads the list for that kind, replacing the 12 rows with its 2.
        waitFor(() -> products.getAdapter().getCount() == 2);
        assertEquals("鑫享人生年金保险（分红型）", rowText(products, 0));

        // Position 1 is the second row; a null view is passed, and the result still comes out
        // right from the position alone.
        products.performItemClick(null, 1, 1);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("D2002", result.getStringExtra(Constant.INSURANCE_PRODUCT_CODE));
        assertEquals("福满堂两全保险（分红型）", result.getStringExtra(Constant.INSURANCE_PRODUCT_NAME));
        // Type 13 goes with the 分红险 tab chosen above.
        assertEquals(13, result.getIntExtra(Constant.INSURANCE_PRODUCT_TYPE, 0));
        assertEquals("分红险", result.getStringExtra(Constant.INSURANCE_PRODUCT_TYPE_NAME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedListIsToldAndLeavesNothingToChoose() {
        loginAs("agent03", "pass2468");
        // failNext names the endpoint path and the message that the resulting toast must carry.
        SERVER.failNext("order/profession-list", "职业列表暂不可用");
        PaperAiOrderProfessionSelectActivity professions = Robolectric.setupActivity(PaperAiOrderProfessionSelectActivity.class);
        waitFor(() -> "职业列表暂不可用".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ExpandableListView) professions.findViewById(R.id.elv_profession)).getExpandableListAdapter());
        // No dialog is left open, so the failure is reported by the toast alone.
        assertNull(dialog());

        SERVER.failNext("product/hand/list/v2", "产品列表暂不可用");
        PaperAiOrderProductSelectActivity products = Robolectric.setupActivity(PaperAiOrderProductSelectActivity.class);
        waitFor(() -> "产品列表暂不可用".equals(ShadowToast.getTextOfLatestToast()));
        // The product list keeps an adapter with no rows, unlike the profession list, which gets
        // no adapter at all.
        assertEquals(0, ((ListView) products.findViewById(R.id.lv_product)).getAdapter().getCount());
        assertNull(dialog());
    }
}
