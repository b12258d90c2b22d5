/*
 * Gives every screen a template and shared UI. onCreate sets the layout when getLayoutId is
 * non-zero and then calls bindViews, initViews and bindListeners in that order. It keeps one
 * runtime permission request in flight at a time, passing the result back to that request's
 * listener. It finds and adjusts the optional title bar views and keeps one loading dialog, one
 * progress dialog and one message dialog per activity. onDestroy closes the dialogs and clears the
 * main-looper handler, so work posted for this screen does not run after it is gone.
 */
package com.galravo.base.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galreza.cv.R;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: the creation template (layout, views, listeners), runtime permissions,
 * the title bar, toasts and the dialogs.
 */
public abstract class StBaseActivity extends AppCompatActivity {
    /**
     * The request code that marks results in onRequestPermissionsResult as this class's own.
     * Results with other codes go through super and are otherwise ignored.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 0x10;

    /**
     * Bound to the main looper. showDialog posts itself here when called from another thread, and
     * onDestroy clears it.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected Context mContext;

    protected ImageView ivTitleLeft;
    protected TextView tvTitle;
    protected ImageView ivTitleRight;

    private Dialog mLoadingDialog;
    private Dialog mProgressDialog;
    private Dialog mMessageDialog;

    /**
     * The listener of the one permission request in flight; a request made while another is
     * pending is dropped, so a screen asking again on every resume is answered once.
     */
    private IPermissionRequestListener mPermissionRequestListener;

    public interface IPermissionRequestListener {
        void onPermissionsGranted();

        void onPermissionsDenied(String[] deniedPermissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is set before the hooks run, so subclasses can use it in bindViews and later.
        mContext = this;
        // A layout id of 0 skips setContentView, and the subclass must then set its content view
        // itself.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        bindViews();
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        closeLoadingDialog();
        closeProgressDialog();
        dismiss(mMessageDialog);
        // Removes callbacks still pending on the main handler, such as a dialog posted from a
        // worker thread, before the activity is torn down.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected int getLayoutId() {
        return 0;
    }

    /**
     * Finds the views; runs first.
     */
    protected void bindViews() {
    }

    /**
     * Sets the views up; runs after bindViews.
     */
    protected void initViews() {
    }

    /**
     * Sets the listeners; runs after the view hooks.
     */
    protected void bindListeners() {
    }

    /**************************************************************permissions*****************************************************************************/

    public void checkPermissions(String[] permissions, IPermissionRequestListener listener) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Only the permissions not yet granted are requested. A screen asking for CAMERA and
            // RECORD_AUDIO that already holds CAMERA requests RECORD_AUDIO alone.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            if (listener != null) {
                // When all are already granted, the listener runs at once on the calling thread,
                // even while another request is pending.
                listener.onPermissionsGranted();
            }
            return;
        }
        // A call made while a request is pending returns here, and its listener is never called.
        if (mPermissionRequestListener != null) {
            return;
        }
        mPermissionRequestListener = listener;
        ActivityCompat.requestPermissions(this, denied.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }
        // The pending listener is cleared before any callback, so the listener can start a new
        // request from inside its callback.
        IPermissionRequestListener listener = mPermissionRequestListener;
        mPermissionRequestListener = null;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching result counts as denied. An interrupted request that
            // returns an empty result array therefore reports every asked permission as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (listener == null) {
            return;
        }
        // An empty result array goes to onPermissionsDenied even when no permission is listed. For
        // [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED], the listener gets
        // onPermissionsDenied with [RECORD_AUDIO].
        if (denied.isEmpty() && grantResults.length > 0) {
            listener.onPermissionsGranted();
        } else {
            listener.onPermissionsDenied(denied.toArray(new String[0]));
        }
    }

    /**************************************************************title bar*****************************************************************************/

    /**
     * Finds the title bar's views; the left icon goes back by default.
     */
    protected void initTitleBar() {
        // Each title bar view may be absent from a layout, so the setters below leave a null view
        // alone.
        ivTitleLeft = findViewById(R.id.iv_title_left);
        tvTitle = findViewById(R.id.tv_title);
        ivTitleRight = findViewById(R.id.iv_title_right);
        if (ivTitleLeft != null) {
            ivTitleLeft.setOnClickListener(v -> onBackPressed());
        }
    }

    protected void initTitle() {
    }

    protected void initTitleBarMenu() {
    }

    protected void refreshTitleBar() {
    }

    protected void showTitleBar() {
        View titleBar = findViewById(R.id.cl_title_bar);
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleText(String title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    protected void showTitleLeft() {
        if (ivTitleLeft != null) {
            ivTitleLeft.setVisibility(View.VISIBLE);
        }
    }

    protected void hideTitleLeft() {
        if (ivTitleLeft != null) {
            ivTitleLeft.setVisibility(View.GONE);
        }
    }

    /**
     * A null listener keeps the default, which goes back.
     */
    protected void setLeftClickListener(View.OnClickListener listener) {
        // Only a non-null listener replaces the go-back listener set by initTitleBar, which must
        // have run first for either to be set.
        if (ivTitleLeft != null && listener != null) {
            ivTitleLeft.setOnClickListener(listener);
        }
    }

    protected void setTitleLeftImage(int drawableId) {
        if (ivTitleLeft != null) {
            ivTitleLeft.setImageResource(drawableId);
        }
    }

    protected void setTitleRightIcon(int drawableId, View.OnClickListener listener) {
        if (ivTitleRight != null) {
            ivTitleRight.setImageResource(drawableId);
            ivTitleRight.setVisibility(View.VISIBLE);
            // The right icon is shown and given the listener in one call, and a null listener
            // removes any click handling.
            ivTitleRight.setOnClickListener(listener);
        }
    }

    protected void showSettingMenu() {
        if (ivTitleRight != null) {
            ivTitleRight.setVisibility(View.VISIBLE);
        }
    }

    /**************************************************************toast and dialogs*****************************************************************************/

    /**
     * May be called from any thread.
     */
    public void showToast(String msg) {
        // Always shows the short-duration toast.
        StToastUtil.showShort(this, msg);
    }

    /**
     * Shows the loading dialog, or only changes its text when it is already showing.
     */
    public void showLoadingDialog(String msg) {
        // Nothing is shown once the activity is finishing, and the dialog is not created in that
        // case.
        if (isFinishing()) {
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new Dialog(this, R.style.StDialogStyle);
            mLoadingDialog.setContentView(R.layout.st_dialog_loading);
            // The loading and progress dialogs cannot be cancelled with back, so they stay until
            // their close method runs or the activity is destroyed.
            mLoadingDialog.setCancelable(false);
        }
        ((TextView) mLoadingDialog.findViewById(R.id.tv_loading_msg)).setText(msg);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void closeLoadingDialog() {
        dismiss(mLoadingDialog);
    }

    public void showProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this, R.style.StDialogStyle);
            mProgressDialog.setContentView(new ProgressBar(this));
            mProgressDialog.setCancelable(false);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void closeProgressDialog() {
        dismiss(mProgressDialog);
    }

    public void showTipDialog(String msg, OnNonDoubleClickListener listener) {
        // The tip and retry dialogs share one layout with a single right button under the tip
        // title and differ only in the button text.
        showSingleButtonDialog(msg, getString(R.string.confirm), listener);
    }

    public void showRetryDialog(String msg, OnNonDoubleClickListener listener) {
        showSingleButtonDialog(msg, getString(R.string.retryAgain), listener);
    }

    public void showSingleButtonDialog(String msg, String buttonText, OnNonDoubleClickListener listener) {
        showDialog(getString(R.string.tip), msg, null, buttonText, null, listener, null, null);
    }

    /**
     * Asks the user to confirm; a null message asks the default question.
     */
    public void showConfirmDialog(String msg, OnNonDoubleClickListener listener) {
        // An empty or null message falls back to the built-in question, with cancel on the left
        // and confirm on the right. Only the right button has a listener.
        showConfirmDialog(getString(R.string.tip), TextUtils.isEmpty(msg) ? "是否确认继续？" : msg,
                getString(R.string.cancel), getString(R.string.confirm), null, listener);
    }

    public void showConfirmDialog(String title, String msg, String leftText, String rightText,
                                  OnNonDoubleClickListener leftListener, OnNonDoubleClickListener rightListener) {
        showDialog(title, msg, leftText, rightText, leftListener, rightListener, null, null);
    }

    /**
     * The right button's view carries the entered text as its tag when its listener runs.
     */
    public void showInputDialog(String title, String hint, String text, String leftText, String rightText,
                                OnNonDoubleClickListener leftListener, OnNonDoubleClickListener rightListener) {
        // A null text becomes an empty one, because a non-null input text is what makes showDialog
        // show the input field.
        showDialog(title, null, leftText, rightText, leftListener, rightListener, hint, text == null ? "" : text);
    }

    /**
     * One dialog at a time: a new one replaces the one showing. A button dismisses the dialog,
     * then calls its listener if there is one. A null left text means a single button. A non-null
     * input text shows the input field. May be called from any thread.
     */
    private void showDialog(String title, String msg, String leftText, String rightText,
                            OnNonDoubleClickListener leftListener, OnNonDoubleClickListener rightListener,
                            String hint, String inputText) {
        // The call is reposted with the same arguments to the main looper and returns at once. The
        // dialog then appears later, in order with other posted work.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(() -> showDialog(title, msg, leftText, rightText, leftListener, rightListener, hint, inputText));
            return;
        }
        if (isFinishing()) {
            return;
        }
        // The dialog showing before is dismissed first, and mMessageDialog then points at the new
        // one, so onDestroy closes only the latest.
        dismiss(mMessageDialog);
        final Dialog dialog = new Dialog(this, R.style.StDialogStyle);
        dialog.setContentView(R.layout.st_dialog_common);
        dialog.setCancelable(false);
        TextView titleText = dialog.findViewById(R.id.tv_dialog_title);
        TextView msgText = dialog.findViewById(R.id.tv_dialog_msg);
        final EditText input = dialog.findViewById(R.id.et_dialog_input);
        Button left = dialog.findViewById(R.id.btn_dialog_left);
        Button right = dialog.findViewById(R.id.btn_dialog_right);

        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        titleText.setText(title);
        // The message and the input field are shown in turn: an input dialog hides the message
        // even when one is given.
        msgText.setVisibility(inputText != null ? View.GONE : View.VISIBLE);
        msgText.setText(msg);
        input.setVisibility(inputText != null ? View.VISIBLE : View.GONE);
        input.setHint(hint);
        input.setText(inputText);

        // The left button is hidden when its text is null. The right button always shows.
        left.setVisibility(leftText == null ? View.GONE : View.VISIBLE);
        left.setText(leftText);
        left.setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                dialog.dismiss();
                if (leftListener != null) {
                    leftListener.onNonDoubleClick(v);
                }
            }
        });
        right.setText(rightText);
        right.setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                dialog.dismiss();
                if (inputText != null) {
                    // The trimmed input goes on the clicked view's tag before the listener runs.
                    // An entry of "  abc " reaches the listener as "abc".
                    v.setTag(input.getText().toString().trim());
                }
                if (rightListener != null) {
                    rightListener.onNonDoubleClick(v);
                }
            }
        });
        mMessageDialog = dialog;
        dialog.show();
    }

    /**
     * Dismisses only a dialog that exists and is showing, so the close methods can be called when
     * nothing is open.
     */
    private void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
