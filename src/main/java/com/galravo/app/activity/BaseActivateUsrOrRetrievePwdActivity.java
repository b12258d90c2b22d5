/*
 * Base form for activating a user or retrieving a password, with user, phone, SMS code, password
 * and password-again fields. One TextWatcher on all five fields recomputes both buttons, the field
 * icons and the error hints on every change. Sending a code needs a valid mobile number and a
 * confirmation dialog. A successful send starts a 60-second countdown that keeps the send button
 * disabled. Confirm rechecks the phone, the password rule and the match, then calls
 * executeConfirmClickEvent, which subclasses implement.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galreza.cv.R;
import com.galravo.base.business.helper.StCountdownHelper;
import com.galravo.base.business.listener.IStCountdownListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StPhoneNoUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.helper.SmsVerificationCodeSendHelper;
import com.galravo.sdk.business.listener.ISmsVerificationCodeSendListener;

public abstract class BaseActivateUsrOrRetrievePwdActivity extends BaseActivity {

    protected EditText usrEdit;
    protected EditText phoneNumEdit;
    protected TextView phoneNumErrorText;
    protected EditText smsCodeEdit;
    protected Button sendSmsButton;
    protected EditText pwdEdit;
    protected TextView pwdErrorText;
    protected EditText pwdAgainEdit;
    protected TextView pwdAgainErrorText;
    protected Button confirmButton;

    /**
     * Kept so onDestroy can cancel a running countdown; it stays null until the first successful
     * send.
     */
    private StCountdownHelper mCountdownHelper;
    /**
     * True from the countdown's onStart until onCompletion or stopCountdown. The send-button state
     * check reads it, so editing the phone field mid-countdown cannot re-enable the button.
     */
    private boolean countingDown;
    /**
     * Passed as is to sendSmsVerificationCode. Subclasses can set it before a send; otherwise -1
     * is sent.
     */
    protected int smsType = -1;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context,
                BaseActivateUsrOrRetrievePwdActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected int getLayoutId() {
        return com.galravo.zxbc.R.layout.activity_activate_usr_or_retrieve_pwd;
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();

        showTitleLeft();

        // The left title button shares the form's click listener; its case in the switch calls
        // onBackPressed.
        setLeftClickListener(mOnNonDoubleClickListener);

        refreshTitleBar();
    }

    @Override
    protected void bindViews() {
        initTitleBar();

        usrEdit = findViewById(com.galravo.zxbc.R.id.et_usr);

        phoneNumEdit = findViewById(com.galravo.zxbc.R.id.et_phoneNum);
        phoneNumErrorText = findViewById(com.galravo.zxbc.R.id.tv_phoneNumError);

        smsCodeEdit = findViewById(com.galravo.zxbc.R.id.et_smsVerificationCode);
        sendSmsButton = findViewById(com.galravo.zxbc.R.id.btn_sendSmsVerificationCode);

        pwdEdit = findViewById(com.galravo.zxbc.R.id.et_pwd);
        pwdErrorText = findViewById(com.galravo.zxbc.R.id.tv_pwdError);

        pwdAgainEdit = findViewById(com.galravo.zxbc.R.id.et_pwdAgain);
        pwdAgainErrorText = findViewById(com.galravo.zxbc.R.id.tv_pwdAgainError);

        confirmButton = findViewById(R.id.btn_confirm);

        // All hints start hidden; showOrHideErrorHint toggles them after each text change.
        phoneNumErrorText.setVisibility(View.GONE);
        pwdErrorText.setVisibility(View.GONE);
        pwdAgainErrorText.setVisibility(View.GONE);
    }

    @Override
    protected void bindListeners() {
        usrEdit.addTextChangedListener(mTextWatcher);

        phoneNumEdit.addTextChangedListener(mTextWatcher);

        smsCodeEdit.addTextChangedListener(mTextWatcher);

        pwdEdit.addTextChangedListener(mTextWatcher);

        pwdAgainEdit.addTextChangedListener(mTextWatcher);

        sendSmsButton.setOnClickListener(mOnNonDoubleClickListener);

        confirmButton.setOnClickListener(mOnNonDoubleClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running countdown so its callbacks stop updating sendSmsButton after the
        // screen is gone.
        stopCountdown();
    }

    private void initData() {
        // Sets both buttons and icons for the initial field contents before any text change fires
        // the watcher.
        changeSendPhoneVerificationCodeButtonState();

        changeConfirmButtonState();
    }

    private void changeConfirmButtonState() {
        String usr = usrEdit.getText().toString().trim();
        String phoneNum = phoneNumEdit.getText().toString().trim();
        String smsVerificationCode = smsCodeEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        String pwdAgain = pwdAgainEdit.getText().toString().trim();

        // Only non-emptiness of the trimmed text is tested here. Phone format, password rule and
        // match are checked again on click, so an enabled confirm button can still do nothing.
        boolean enabled =
                (!TextUtils.isEmpty(usr))
                        && (!TextUtils.isEmpty(phoneNum))
                        && (!TextUtils.isEmpty(smsVerificationCode))
                        && (!TextUtils.isEmpty(pwd))
                        && (!TextUtils.isEmpty(pwdAgain));

        // Each field's left icon swaps to its disabled variant while the field is empty;
        // whitespace-only text counts as empty after trim.
        Drawable usrDrawable = getResources().getDrawable(TextUtils.isEmpty(usr) ?
                com.galravo.zxbc.R.drawable.ic_user_disable : com.galravo.zxbc.R.drawable.ic_user);

        usrEdit.setCompoundDrawablesWithIntrinsicBounds(usrDrawable, null, null, null);

        Drawable phoneNumDrawable = getResources().getDrawable(TextUtils.isEmpty(phoneNum) ?
                com.galravo.zxbc.R.drawable.ic_phone_num_disable : com.galravo.zxbc.R.drawable.ic_phone_num);

        phoneNumEdit.setCompoundDrawablesWithIntrinsicBounds(phoneNumDrawable, null, null, null);

        Drawable smsVerificationCodeDrawable = getResources().getDrawable(TextUtils.isEmpty(smsVerificationCode) ?
                com.galravo.zxbc.R.drawable.ic_sms_verification_code_disable : com.galravo.zxbc.R.drawable.ic_sms_verification_code);

        smsCodeEdit.setCompoundDrawablesWithIntrinsicBounds(smsVerificationCodeDrawable, null, null, null);

        Drawable pwdDrawable = getResources().getDrawable(TextUtils.isEmpty(pwd) ?
                com.galravo.zxbc.R.drawable.ic_password_disable : com.galravo.zxbc.R.drawable.ic_password);

        pwdEdit.setCompoundDrawablesWithIntrinsicBounds(pwdDrawable, null, null, null);

        Drawable pwdAgainDrawable = getResources().getDrawable(TextUtils.isEmpty(pwdAgain) ?
                com.galravo.zxbc.R.drawable.ic_password_disable : com.galravo.zxbc.R.drawable.ic_password);

        pwdAgainEdit.setCompoundDrawablesWithIntrinsicBounds(pwdAgainDrawable, null, null, null);

        confirmButton.setBackgroundResource(enabled ?
                com.galravo.zxbc.R.drawable.bg_rounded_rect_red_selector : com.galravo.zxbc.R.drawable.bg_rounded_rect_red_disable);

        confirmButton.setEnabled(enabled);
    }

    private void changeSendPhoneVerificationCodeButtonState() {
        String phoneNum = phoneNumEdit.getText().toString().trim();

        // During a countdown this keeps the button disabled whatever the phone field holds. The
        // countdown's onCompletion re-enables it directly, without consulting this method.
        boolean enabled = !TextUtils.isEmpty(phoneNum) && !countingDown;

        sendSmsButton.setBackgroundResource(enabled ?
                com.galravo.zxbc.R.drawable.bg_rounded_rect_red_selector : com.galravo.zxbc.R.drawable.bg_rounded_rect_red_disable);

        sendSmsButton.setEnabled(enabled);
    }

    private void sendSmsVerificationCode() {
        // The number is read when the send runs, after the confirmation dialog, so whatever the
        // field holds at that moment is sent.
        final String phoneNum = phoneNumEdit.getText().toString().trim();

        SmsVerificationCodeSendHelper.config(this)
                .addListener(new ISmsVerificationCodeSendListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess() {
                        closeLoadingDialog();

                        // The countdown starts only after a successful send. A failure shows the
                        // message in a tip dialog, and the button stays usable.
                        startCountDown();

                        StToastUtil.showShort(BaseActivateUsrOrRetrievePwdActivity.this, "短信验证码发送成功");
                    }

                    @Override
                    public void onFailure(long errorCode, String message) {
                        closeLoadingDialog();

                        showTipDialog(message, null);
                    }
                }).sendSmsVerificationCode(phoneNum, smsType);
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changeSendPhoneVerificationCodeButtonState();

            changeConfirmButtonState();

            showOrHideErrorHint();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void showOrHideErrorHint() {
        String phoneNum = phoneNumEdit.getText().toString().trim();
        // Empty fields count as valid, so no hint appears before typing. Any non-empty value that
        // isMobilePhoneNO rejects shows the phone hint.
        boolean phoneNumValid = TextUtils.isEmpty(phoneNum)
                || StPhoneNoUtil.isMobilePhoneNO(phoneNum);
        phoneNumErrorText.setVisibility(phoneNumValid ? View.GONE : View.VISIBLE);

        String pwd = pwdEdit.getText().toString().trim();
        boolean pwdValid = TextUtils.isEmpty(pwd) || isPwdValid(pwd);
        pwdErrorText.setVisibility(pwdValid ? View.GONE : View.VISIBLE);

        String pwdAgain = pwdAgainEdit.getText().toString().trim();
        // The mismatch hint appears only when both passwords are non-empty and differ: "abc1"
        // against "abc" shows it, and "abc1" against an empty field does not.
        boolean pwdAgainValid = TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwdAgain)
                || pwd.equals(pwdAgain);

        pwdAgainErrorText.setVisibility(pwdAgainValid ? View.GONE : View.VISIBLE);
    }

    private void startCountDown() {
        // onStart writes the "60s" label itself, and each onProgress then shows the remaining
        // seconds it receives.
        mCountdownHelper = StCountdownHelper.config(this)
                .setMaxTime(60)
                .addListener(new IStCountdownListener() {
                    @Override
                    public void onStart() {
                        sendSmsButton.setEnabled(false);
                        sendSmsButton.setBackgroundResource(com.galravo.zxbc.R.drawable.bg_rounded_rect_red_disable);
                        sendSmsButton.setText("60s");

                        countingDown = true;
                    }

                    @Override
                    public void onProgress(long seconds) {
                        sendSmsButton.setEnabled(false);
                        sendSmsButton.setBackgroundResource(com.galravo.zxbc.R.drawable.bg_rounded_rect_red_disable);
                        sendSmsButton.setText(seconds + "s");
                    }

                    @Override
                    public void onCompletion() {
                        sendSmsButton.setBackgroundResource(com.galravo.zxbc.R.drawable.bg_rounded_rect_red_selector);
                        sendSmsButton.setEnabled(true);
                        sendSmsButton.setText("发送验证码");

                        countingDown = false;
                    }
                });

        mCountdownHelper.start();
    }

    private void stopCountdown() {
        if (mCountdownHelper != null) {
            mCountdownHelper.cancel();
            countingDown = false;
        }
    }

    // Rejects passwords containing three identical or consecutive ascending/descending characters.
    private boolean isPwdValid(String pwd) {
        // Strings under three characters pass, leaving emptiness to the confirm button's enabled
        // check.
        if (TextUtils.isEmpty(pwd) || pwd.length() < 3) {
            return true;
        }

        // Slides over each run of three neighbours, with i stopping at length-2 so i+1 stays in
        // range. For "x123", at i=2 the diffs are 1 and 1, so it returns false. "aaa" gives 0 and
        // 0 and fails, while "135" gives 2 and 2, which exceeds 1, and passes.
        for (int i = 1; i <= (pwd.length() - 2); i++) {
            char prev = pwd.charAt(i - 1);
            char cur = pwd.charAt(i);
            char next = pwd.charAt(i + 1);

            int curDiff = cur - prev;
            int nextDiff = next - cur;

            if (nextDiff == curDiff && Math.abs(nextDiff) <= 1) {
                return false;
            }
        }

        return true;
    }

    private final OnNonDoubleClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            switch (v.getId()) {
                case com.galravo.zxbc.R.id.btn_sendSmsVerificationCode:
                    // An invalid number makes this click do nothing; only the inline hint tells
                    // the user why. The dialog is shown with a null message.
                    if (StPhoneNoUtil.isMobilePhoneNO(phoneNumEdit.getText().toString().trim())) {
                        showConfirmDialog(null, new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View v) {
                                sendSmsVerificationCode();
                            }
                        });
                    }
                    break;

                case R.id.btn_confirm:
                    // If any of the phone, password rule or match checks fails, the click does
                    // nothing; executeConfirmClickEvent runs only when all of them pass.
                    if (StPhoneNoUtil.isMobilePhoneNO(phoneNumEdit.getText().toString().trim())) {
                        String pwd = pwdEdit.getText().toString().trim();
                        String pwdAgain = pwdAgainEdit.getText().toString().trim();
                        if (isPwdValid(pwd) && pwd.equals(pwdAgain)) {
                            executeConfirmClickEvent();
                        }
                    }
                    break;

                case R.id.iv_title_left:
                    onBackPressed();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Called only from the confirm click after its checks pass. Subclasses read the protected
     * fields to act on the form.
     */
    public abstract void executeConfirmClickEvent();
}
