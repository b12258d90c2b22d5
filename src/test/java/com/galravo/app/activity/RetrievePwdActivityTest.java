/*
 * Drives the password-reset screen end to end: it enters a phone number, confirms sending the
 * code, waits for the SMS-sent toast, and fills the form with the code the test server recorded
 * for that number. It then confirms the form, dismisses the success dialog, and logs in directly
 * through ServiceImpl. The new password must return code 0 and the other password must be refused.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.galravo.app.AppTest;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.zxbc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RetrievePwdActivityTest extends AppTest {

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() {
        RetrievePwdActivity activity = Robolectric.buildActivity(RetrievePwdActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_phoneNum)).setText("13800000005");
        click(activity.findViewById(R.id.btn_sendSmsVerificationCode));
        // Sending first asks for confirmation in a dialog, and its right button goes ahead with
        // the send.
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        waitFor(() -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.et_usr)).setText("agent05");
        ((EditText) activity.findViewById(R.id.et_smsVerificationCode)).setText(SERVER.lastSmsCode("13800000005"));
        ((EditText) activity.findViewById(R.id.et_pwd)).setText("Nw8rp3t6");
        ((EditText) activity.findViewById(R.id.et_pwdAgain)).setText("Nw8rp3t6");
        click(activity.findViewById(com.galreza.cv.R.id.btn_confirm));
        waitFor(() -> "重置密码成功".equals(dialogText(com.galreza.cv.R.id.tv_dialog_msg)));
        // Dismissing the success dialog is what makes the screen finish.
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        assertTrue(activity.isFinishing());

        ServiceImpl service = new ServiceImpl(activity);
        assertEquals(0, service.login("agent05", "Nw8rp3t6", "device").getCode());
        // Any non-zero code passes, so this only checks that this other password is refused.
        assertNotEquals(0, service.login("agent05", "pass3579", "device").getCode());
    }
}
