/*
 * Robolectric tests cover the home screen reached after login: the four order counts and storage
 * text, tile and title-bar navigation, the scan-result round trip, logout, the two-press exit and
 * an expired token. setUp grants storage and logs in as an agent before each test, so every open()
 * starts signed in. open() returns only once the awaited count has left its initial "0".
 * Navigation is checked by clicking a view and reading the class name of the next started intent.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.galravo.app.AppTest;
import com.galravo.app.qrcode.QrCodeScanActivity;
import com.galravo.base.business.token.StTokenManager;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.zxbc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class MainActivityTest extends AppTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Logging in here stores the token and the "AG" channel that the home screen reads.
        loginAs("agent01", "pass1357");
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The awaited count reads 12 once loaded, so any value other than "0" means the counts
        // have arrived; the upload count stays "0" and could not serve as this signal.
        waitFor(() -> !"0".equals(text(activity, R.id.tv_wait2AuditListCount)));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String next(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
        // the activity started after the one the previous call read.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheCountsAndStorageAndEachTileOpensItsScreen() {
        MainActivity activity = open();
        assertEquals("25", text(activity, R.id.tv_wait2RecordListCount));
        assertEquals("0", text(activity, R.id.tv_wait2UploadListCount));
        assertEquals("12", text(activity, R.id.tv_wait2AuditListCount));
        assertEquals("3", text(activity, R.id.tv_rejectedListCount));
        assertTrue(text(activity, R.id.tv_availableStorage).startsWith("剩余空间"));
        assertTrue(text(activity, R.id.tv_availableTime).matches("可录制\\d+分钟"));

        // tiles and screens are parallel arrays: clicking index i of tiles must open index i of
        // screens, so both must gain or lose entries together.
        int[] tiles = {R.id.cl_wait2Record, R.id.cl_wait2Upload, R.id.cl_wait2Audit, R.id.cl_rejected,
                R.id.cl_completed, R.id.cl_revoked, R.id.tv_pop, R.id.tv_manualInput, R.id.tv_scanInput};
        Class<?>[] screens = {AiOrderListWait2RecordActivity.class, AiOrderListWait2UploadActivity.class,
                AiOrderListWait2AuditActivity.class, AiOrderListRejectedActivity.class, AiOrderListCompletedActivity.class,
                AiOrderListRevokedActivity.class, PopOrderListActivity.class,
                PaperAiOrderCustomerInfoInputOfOtherChannelActivity.class, QrCodeScanActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            click(activity.findViewById(tiles[i]));
            // Reading the intent right after each click consumes it, so the loop checks exactly
            // one launch per tile.
            assertEquals(screens[i].getName(), next(activity));
        }
        click(activity.findViewById(com.galreza.cv.R.id.iv_title_right));
        assertEquals(GuideViewActivity.class.getName(), next(activity));

        // Switching the stored channel from the "AG" saved at login to "PD" makes the same
        // manual-input tile open the bank-channel form instead of the other-channel one.
        StSharedPreferenceUtil.getInstance(activity).setString("channel", "PD");
        click(activity.findViewById(R.id.tv_manualInput));
        assertEquals(PaperAiOrderCustomerInfoInputOfBankChannelActivity.class.getName(), next(activity));
    }

    @Test
    public void aScannedCodeOpensItsOrder() {
        MainActivity activity = open();
        click(activity.findViewById(R.id.tv_scanInput));
        // The scan screen is started for result; receiveResult feeds back the original intent with
        // RESULT_OK and the scanned text under SCAN_RESULT.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR-TEXT"));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrCodeAiOrderCreateDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The scanned text is passed on unchanged as the qrCodeInfo extra of the order detail
        // screen.
        assertEquals("QR-TEXT", detail.getStringExtra("qrCodeInfo"));
    }

    @Test
    public void logoutAsksThenReturnsToLoginAndTheTokenIsGone() {
        MainActivity activity = open();
        click(activity.findViewById(com.galreza.cv.R.id.iv_title_left));
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        assertEquals(LoginActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        // The token is cleared after the screen switch has been asserted, so the emptiness check
        // goes through waitFor.
        waitFor(() -> StTokenManager.getToken(activity).isEmpty());
    }

    @Test
    public void backTwiceWhileTheToastShowsExits() {
        MainActivity activity = open();
        activity.onBackPressed();
        assertEquals("再按一次退出...", ShadowToast.getTextOfLatestToast());
        // Passing 2500 before the second press lets the first press lapse, so that press only
        // repeats the toast, for a count of 2. The third press comes right after it and exits.
        pass(2500);
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());

        SecurityManager before = System.getSecurityManager();
        // System.exit is intercepted: checkExit throws with the status so the test JVM keeps
        // running. checkPermission is emptied so that putting the old manager back in finally is
        // allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            activity.onBackPressed();
            fail("the app did not exit");
        } catch (SecurityException e) {
            // The message carries the status, which proves exit was called with 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void anExpiredLoginReturnsToLogin() {
        SERVER.revokeTokens();
        // The activity is built directly rather than with open(), whose wait depends on the counts
        // loading.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> dialogText(com.galreza.cv.R.id.tv_dialog_msg) != null);
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        assertEquals(LoginActivity.class.getName(), next(activity));
        // The stored token is empty once the screen has returned to login.
        assertFalse(StTokenManager.getToken(activity).length() > 0);
    }
}
