/*
 * Password-reset screen built on the shared activate-or-retrieve form: it relabels the title and
 * the confirm button and sets the SMS code type to 2. On confirm it sends the trimmed user name,
 * phone number, SMS code and new password, plus a device id, to PwdRetrieveHelper. The helper's
 * callbacks drive a loading dialog. That dialog is followed either by a success tip whose button
 * closes the screen, or by a tip showing the failure description.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galreza.cv.R;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StUuidFactory;
import com.galravo.sdk.business.helper.PwdRetrieveHelper;
import com.galravo.sdk.business.listener.IPwdRetrieveListener;

/**
 * 忘记密码
 */
public class RetrievePwdActivity extends BaseActivateUsrOrRetrievePwdActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the screen be started from a Context that is not an activity,
     * such as the application context.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, RetrievePwdActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void executeConfirmClickEvent() {
        // All four fields are trimmed, so leading or trailing spaces in the new password are
        // dropped before it is sent.
        String usr = usrEdit.getText().toString().trim();
        String phNumber = phoneNumEdit.getText().toString().trim();
        String smsCode = smsCodeEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        String deviceId = new StUuidFactory(this).getDeviceUuid().toString();//获取设备的唯一id
        PwdRetrieveHelper.config(this).addListener(new IPwdRetrieveListener() {
            @Override
            public void onStart() {
                showLoadingDialog(getString(R.string.msg_loading));
            }

            @Override
            public void onSuccess() {
                closeLoadingDialog();
                showTipDialog("重置密码成功", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View view) {
                        // The screen closes only after the user taps the success tip, so the
                        // confirmation stays visible until it is acknowledged.
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(long errorCode, String des) {
                closeLoadingDialog();
                showTipDialog(des, null);
            }
        }).retrievePwd(usr, phNumber, smsCode, pwd, deviceId);
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        setTitleText("忘记密码");
    }

    @Override
    protected void initViews() {
        super.initViews();
        confirmButton.setText("重置密码");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smsType = 2;
    }
}
