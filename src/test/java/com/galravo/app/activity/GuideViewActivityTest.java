/*
 * Checks the guide pager. It has twelve pages, and the dismiss button is visible only while the
 * last page (index 11) is current. Moving back to page 10 hides the button again, and the back key
 * does not close the screen. Either the dismiss button on the last page or the close icon finishes
 * the activity.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galravo.app.AppTest;
import com.galravo.zxbc.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuideViewActivityTest extends AppTest {

    @Test
    public void pagesSwipeAndOnlyTheLastOffersToClose() {
        GuideViewActivity activity = Robolectric.buildActivity(GuideViewActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        View iKnow = activity.findViewById(R.id.btn_iKnow);
        assertEquals(12, pager.getAdapter().getCount());
        assertEquals(View.GONE, iKnow.getVisibility());

        pager.setCurrentItem(11);
        assertEquals(View.VISIBLE, iKnow.getVisibility());
        pager.setCurrentItem(10);
        assertEquals(View.GONE, iKnow.getVisibility());

        // Back is pressed while a middle page is current, and the activity must stay open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        pager.setCurrentItem(11);
        click(iKnow);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeIconFinishes() {
        GuideViewActivity activity = Robolectric.buildActivity(GuideViewActivity.class).setup().get();
        click(activity.findViewById(R.id.iv_close));
        assertTrue(activity.isFinishing());
    }
}
