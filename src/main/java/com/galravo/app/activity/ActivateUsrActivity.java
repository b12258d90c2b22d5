/*
 * Screen that activates an account, reusing the form of the base activity with its own button
 * label and title. On confirm it sends the trimmed username, phone number, SMS code and password
 * to UsrActivateHelper. The helper's callbacks drive a loading dialog and then a result dialog;
 * after success, tapping that dialog closes the screen.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galreza.cv.R;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.sdk.business.helper.UsrActivateHelper;
import com.galravo.sdk.business.listener.IUsrActivateListener;

public class ActivateUsrActivity extends BaseActivateUsrOrRetrievePwdActivity {


    /**
     * NEW_TASK lets a non-activity context, such as a service or the application, start this
     * screen.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ActivateUsrActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        confirmButton.setText("立即激活");
    }

    @Override
    public void executeConfirmClickEvent() {
        // Each field is trimmed, so a value typed with stray spaces is sent without them.
        String usr = usrEdit.getText().toString().trim();
        String mobile = phoneNumEdit.getText().toString().trim();
        String verifyCode = smsCodeEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        // onStart shows the loading dialog and each outcome closes it. Failure shows the error
        // message with no button action, so the user stays on the form to retry. Success finishes
        // the screen only when its dialog is tapped.
        UsrActivateHelper.config(this)
                .addListener(new IUsrActivateListener() {
                    @Override
                    public void onFailure(long errorCode, String errorMsg) {
                        closeLoadingDialog();
                        showTipDialog(errorMsg, null);
                    }

                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess() {
                        closeLoadingDialog();
                        showTipDialog("账号激活成功", new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View v) {
                                finish();
                            }
                        });
                    }
                })
                .activateUsr(usr, mobile, verifyCode, pwd);
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        setTitleText("账号激活");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smsType = 1;
    }
}
