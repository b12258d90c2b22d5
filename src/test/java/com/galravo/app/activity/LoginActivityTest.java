/*
 * Robolectric tests drive the splash and login screens through their views: the storage permission
 * step on the splash screen, login with a remembered password and its expiry, refused and empty
 * input, and the forced update prompt. Each test builds a fresh activity with setup(), fills the
 * user and password fields, and clicks login through the shared helpers. It then reads the started
 * intents, toasts and dialog text. Preferences written during one open() are read by the next
 * open() in the same test, and the remember-password test depends on that.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galravo.app.AppTest;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.zxbc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    /**
     * Both storage permissions, granted before every test and denied only in the denial test; the
     * two-element denied result in that test lines up with this array's order.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void allowStorage() {
        // Granting up front lets the splash tests other than the denial one get past the
        // permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private static LoginActivity open() {
        // setup() runs the activity through create, start and resume, so the form is laid out and
        // its views can be found at once.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Both texts are set before the click, so the button state and the request see the typed
     * values.
     */
    private static void login(Activity activity, String usr, String pwd) {
        ((EditText) activity.findViewById(R.id.et_usr)).setText(usr);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(pwd);
        click(activity.findViewById(R.id.btn_login));
    }

    @Test
    public void splashAsksForStorageThenOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances by 200 before reading the next started activity, so the launch of login is
        // expected after that pause rather than during setup.
        pass(200);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashClosesWhenStorageIsDenied() {
        // Denying here overrides the grant made in allowStorage, which runs first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric does not answer a permission request by itself, so the splash screen's
        // request is answered by hand, with one DENIED per entry in STORAGE.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请前往打开文件存储权限", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void agentLogsInAndTheRememberedPasswordFillsTheFormNextTime() {
        LoginActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.cb_savePwd)).setChecked(true);
        login(activity, "agent01", "pass1357");
        // The finishing check is handed to waitFor rather than asserted at once, because finishing
        // only follows the login answer.
        waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logging in as this agent stores the channel code read back here; MainActivityTest later
        // switches the same key to choose another input screen.
        assertEquals("AG", StSharedPreferenceUtil.getInstance(activity).getString("channel", ""));

        // A second open() in the same test reads back the user and password saved because the box
        // was checked.
        LoginActivity again = open();
        assertEquals("agent01", ((EditText) again.findViewById(R.id.et_usr)).getText().toString());
        assertEquals("pass1357", ((EditText) again.findViewById(R.id.et_pwd)).getText().toString());

        // 31L forces long arithmetic: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms is past the int
        // limit of 2,147,483,647. An int product would wrap to a negative value and put the save
        // time in the future.
        StSharedPreferenceUtil.getInstance(again).setLong("savePwdTime", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        LoginActivity expired = open();
        // Opening with the backdated save time shows the expiry dialog and leaves the password
        // field empty.
        assertEquals("记住密码已过期，请重新输入密码", dialogText(com.galreza.cv.R.id.tv_dialog_msg));
        assertEquals("", ((EditText) expired.findViewById(R.id.et_pwd)).getText().toString());
    }

    @Test
    public void refusalsAndEmptyFields() {
        LoginActivity activity = open();
        ((EditText) activity.findViewById(R.id.et_usr)).setText(" ");
        ((EditText) activity.findViewById(R.id.et_pwd)).setText("x");
        // A user name of a single space counts as empty, so the button stays disabled even with a
        // password present.
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());

        login(activity, "agent01", "wrong");
        waitFor(() -> dialogText(com.galreza.cv.R.id.tv_dialog_msg) != null);
        // The wrong-password dialog is closed with its right button before the next attempt.
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));

        // A correct password for an account the app refuses ends in a toast and no started
        // activity.
        login(activity, "manager01", "pass1357");
        waitFor(() -> "无权限".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNewVersionIsDownloadedAndMustBeInstalledBeforeLogin() {
        byte[] apk = new byte[50_000];
        // The server is told a version 2 exists and given bytes to serve; the test checks only the
        // resulting install intent, never the bytes.
        SERVER.setAppVersion(2, apk);
        try {
            LoginActivity activity = open();
            login(activity, "agent01", "pass1357");
            waitFor(() -> "发现新版本,请确认安装".equals(dialogText(com.galreza.cv.R.id.tv_dialog_msg)));
            click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
            // Confirming starts the installer for result: ACTION_VIEW with the package-archive
            // MIME type is how Android hands an APK to the installer.
            Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            // Reset in finally so the shared server offers no update to later tests even when an
            // assertion fails.
            SERVER.setAppVersion(1, null);
        }
    }
}
