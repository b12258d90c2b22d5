/*
 * Drives the account activation screen through Robolectric. Each test builds a fresh activity,
 * fills its five fields with type and fill, and presses buttons with the inherited click, which
 * advances the main looper 600 ms and asserts the button is enabled. sendCode has to run before
 * fill whenever a valid SMS code is needed, because it confirms the send dialog and waits for the
 * success toast before the code is read from the test backend. Results are read from the latest
 * toast, the text of the showing dialog, and whether the activity is finishing.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galravo.app.AppTest;
import com.galravo.zxbc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ActivateUsrActivityTest extends AppTest {
    private ActivateUsrActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any test types into them.
        activity = Robolectric.buildActivity(ActivateUsrActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Sets all five fields, including the phone number that sendCode may already have typed, so a
     * test states the whole form in one call.
     */
    private void fill(String usr, String phone, String code, String pwd, String pwdAgain) {
        type(R.id.et_usr, usr);
        type(R.id.et_phoneNum, phone);
        type(R.id.et_smsVerificationCode, code);
        type(R.id.et_pwd, pwd);
        type(R.id.et_pwdAgain, pwdAgain);
    }

    private void sendCode(String phone) {
        type(R.id.et_phoneNum, phone);
        click(view(R.id.btn_sendSmsVerificationCode));
        // The send button first opens a dialog, and the success toast is only awaited after its
        // right button is pressed.
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        waitFor(() -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void activatesAccountWithSmsCode() {
        sendCode("13800000002");
        Button send = (Button) view(R.id.btn_sendSmsVerificationCode);
        // Once the code is sent, the button becomes a disabled countdown at "60s". pass(1000)
        // advances the looper clock one second, so the text ticks to "59s".
        assertEquals("60s", send.getText().toString());
        assertFalse(send.isEnabled());
        pass(1000);
        assertEquals("59s", send.getText().toString());

        // Uses the code the backend last issued for this number, so confirm reaches the success
        // dialog.
        fill("agent02", "13800000002", SERVER.lastSmsCode("13800000002"), "Zx7mq2k9", "Zx7mq2k9");
        click(view(com.galreza.cv.R.id.btn_confirm));
        waitFor(() -> "账号激活成功".equals(dialogText(com.galreza.cv.R.id.tv_dialog_msg)));
        // Closing the success dialog finishes the screen.
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inputErrorsShowInlineAndBlockConfirm() {
        // With every field empty, confirm starts disabled.
        Button confirm = (Button) view(com.galreza.cv.R.id.btn_confirm);
        assertFalse(confirm.isEnabled());

        // Three bad inputs go in together: phone "12345", password "abc123" and a differing repeat
        // "abd124" show the three error labels. Confirm still becomes enabled once all fields hold
        // text.
        fill("agent02", "12345", "123456", "abc123", "abd124");
        assertEquals(View.VISIBLE, view(R.id.tv_phoneNumError).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_pwdError).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_pwdAgainError).getVisibility());
        assertTrue(confirm.isEnabled());

        // While the phone is invalid, the send button opens no dialog.
        click(view(R.id.btn_sendSmsVerificationCode));
        assertNull(dialog());

        // Fixing the phone hides its error, but the password errors still keep confirm from
        // opening any dialog.
        type(R.id.et_phoneNum, "13800000002");
        assertEquals(View.GONE, view(R.id.tv_phoneNumError).getVisibility());
        click(confirm);
        assertNull(dialog());

        // Matching passwords hide the repeat error, yet "aaa951" still shows the password error,
        // so confirm still opens nothing.
        type(R.id.et_pwd, "aaa951");
        type(R.id.et_pwdAgain, "aaa951");
        assertEquals(View.VISIBLE, view(R.id.tv_pwdError).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_pwdAgainError).getVisibility());
        click(confirm);
        assertNull(dialog());
    }

    @Test
    public void serverRefusalsShowTheirMessage() {
        // agent99 is refused by the backend. Only a titled, non-empty message is checked, and its
        // text is kept to compare with the second refusal.
        fill("agent99", "13800000002", "000000", "Zx7mq2k9", "Zx7mq2k9");
        click(view(com.galreza.cv.R.id.btn_confirm));
        waitFor(() -> "提示".equals(dialogText(com.galreza.cv.R.id.tv_dialog_title)));
        String unknownUser = dialogText(com.galreza.cv.R.id.tv_dialog_msg);
        assertFalse(unknownUser.isEmpty());
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        assertFalse(activity.isFinishing());

        // agent01 with a fresh valid code is refused too, with a different message, and the screen
        // stays open.
        sendCode("13800000001");
        fill("agent01", "13800000001", SERVER.lastSmsCode("13800000001"), "Zx7mq2k9", "Zx7mq2k9");
        click(view(com.galreza.cv.R.id.btn_confirm));
        waitFor(() -> dialogText(com.galreza.cv.R.id.tv_dialog_msg) != null
                && !unknownUser.equals(dialogText(com.galreza.cv.R.id.tv_dialog_msg)));
        assertFalse(activity.isFinishing());
    }
}
