/*
 * Drives a PdfBoardView inside a Robolectric activity and checks what it shows and reports while
 * an order's file is read. Each test first queries the order's record detail for the file of a
 * file-showing phase and loads its pages into the board. It then asserts on the arrows, the bottom
 * bar and the read button by view id. Calls the board makes through its page callback are logged
 * into events by a recorder, so the tests can match strings such as "onNextPageClick(2)".
 */
package com.galravo.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galravo.rtc2.RemoteTestBase;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.RemoteFileInfo;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.AiOrderRecordDetailQueryHelper;
import com.galravo.sdk.business.listener.IAiOrderRecordDetailQueryListener;
import com.galravo.zxbc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class PdfBoardViewTest extends RemoteTestBase {
    private Activity activity;
    private PdfBoardView board;
    /**
     * The recorder installed in setUp appends each callback call here as "method(args)".
     */
    private final List<String> events = log();

    @Before
    public void setUp() {
        loginAs("agent01", "pass1357");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        board = new PdfBoardView(activity);
        activity.setContentView(board, new FrameLayout.LayoutParams(720, 1280));
        // Every IPageCallBack call the board makes lands in events.
        board.setCallBack(record(PdfBoardView.IPageCallBack.class, events));
    }

    /** The file the order's phase content shows for reading, as the room screen gets it. */
    private RemoteFileInfo fileOfPhaseContent() {
        // A one-element array lets the anonymous listener hand the video back to this method.
        Video[] video = new Video[1];
        AiOrderRecordDetailQueryHelper.config(activity).addListener(new IAiOrderRecordDetailQueryListener() {
            @Override
            public void onSuccess(Video v) {
                video[0] = v;
            }

            @Override
            public void onLoginTimeout() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(long code, String msg) {
                throw new AssertionError(msg);
            }
        }).queryAiOrderRecordDetail(10008, System.currentTimeMillis(), false, 1);
        // A failed query throws from the listener instead of setting the video.
        waitFor(() -> video[0] != null);
        // Only the second big phase is searched. The first little phase of type FILE_SHOW gives
        // the file, and finding none ends in the assertion below.
        for (LittlePhase phase : video[0].getBigPhaseList().get(1).getLittlePhaseList()) {
            if (phase.getLittlePhaseType() == LittlePhase.PHASE_TYPE.FILE_SHOW.getValue()) {
                return phase.getRemoteFileInfo();
            }
        }
        throw new AssertionError("no file to show");
    }

    private View view(int id) {
        return board.findViewById(id);
    }

    @Test
    public void theReaderTurnsThePagesAndConfirmsReadingOnlyAfterTheReadingTime() {
        RemoteFileInfo file = fileOfPhaseContent();
        // The page checks rely on a two-page file, where one click of the next arrow reaches the
        // last page.
        assertEquals(2, file.getTotalPages());
        board.setEnable(true);
        // False as the third argument is the reading mode; the other test passes true and gets the
        // signature-confirm label.
        board.addPdfImageFiles(file.getTotalPages(), file.getUrl(), false);
        board.setIfShowReadNoteView(true);
        // Waits until the first page image has been set on the large image view.
        waitFor(() -> ((ImageView) view(R.id.largeImageView)).getDrawable() != null);
        assertEquals(View.VISIBLE, view(R.id.iv_nextPage).getVisibility());
        // The bottom bar holding the read button stays hidden until the reading time has passed.
        assertEquals(View.GONE, view(R.id.ll_bottom).getVisibility());

        click(view(R.id.iv_nextPage));
        assertTrue(events.contains("onNextPageClick(2)"));
        assertEquals(View.VISIBLE, view(R.id.iv_prePage).getVisibility());
        // On the last page only the previous arrow is shown.
        assertEquals(View.GONE, view(R.id.iv_nextPage).getVisibility());

        // After 5000 ms of reading time the bar appears, but the read button is still disabled.
        // The note is tapped first, and only then does clicking the button report onReadClick().
        pass(5000);
        assertEquals(View.VISIBLE, view(R.id.ll_bottom).getVisibility());
        Button read = (Button) view(R.id.btn_read);
        assertEquals("我已阅读", read.getText().toString());
        assertFalse(read.isEnabled());
        view(R.id.tv_read_note).performClick();
        click(read);
        assertTrue(events.contains("onReadClick()"));
    }

    @Test
    public void aBoardOfAnotherRoleShowsNoControlsAndSignModeAsksToConfirmTheSignature() {
        RemoteFileInfo file = fileOfPhaseContent();
        // With the board disabled neither arrow shows, and with the note view off the bottom bar
        // stays hidden even after the reading time.
        board.setEnable(false);
        board.addPdfImageFiles(file.getTotalPages(), file.getUrl(), true);
        board.setIfShowReadNoteView(false);
        waitFor(() -> ((ImageView) view(R.id.largeImageView)).getDrawable() != null);
        pass(5000);
        assertEquals(View.GONE, view(R.id.iv_prePage).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_nextPage).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_bottom).getVisibility());
        // The button's label still follows sign mode, although the bar holding it is hidden.
        assertEquals("已确认为本人签字", ((Button) view(R.id.btn_read)).getText().toString());
        assertNotNull(((ImageView) view(R.id.largeImageView)).getDrawable());
    }
}
