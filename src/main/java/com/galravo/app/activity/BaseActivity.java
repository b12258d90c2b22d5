/*
 * Gives the app's screens shared dialogs on top of StBaseActivity: a login-timeout tip that clears
 * the token and restarts at login, a retry dialog with a way back to the home screen, and two
 * upload dialogs. Each upload dialog is created on its first show, kept in a field and reused. The
 * show methods refill it, the update methods change it only once it exists, and the close methods
 * dismiss it only if it is showing. onDestroy closes both dialogs before the base class runs.
 */
package com.galravo.app.activity;

import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.galravo.base.activity.StBaseActivity;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.business.token.StTokenManager;
import com.galravo.common.adapter.StBatchOrderUploadListAdapter;
import com.galravo.common.view.StBatchOrderUploadDialog;
import com.galravo.common.view.StUploadOrDownloadDialog;
import com.galravo.sdk.business.entity.UploadInfo;

/**
 * Base of the app's screens: what needs the app's own screens and dialogs (login timeout, back to
 * the home screen, the upload dialogs).
 */
public abstract class BaseActivity extends StBaseActivity {
    protected String usr;

    private StUploadOrDownloadDialog mUploadOrDownloadDialog;
    private StBatchOrderUploadDialog mUploadDialog;

    /**
     * The token is no longer valid: tells the user, then goes back to the login screen.
     */
    public void handleLoginTimeout() {
        showTipDialog("登录超时，请重新登录", new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                // Clears the stored token, then opens login with NEW_TASK and CLEAR_TASK, so login
                // starts a fresh task with no screens behind it.
                StTokenManager.clear(BaseActivity.this);
                startActivity(new Intent(BaseActivity.this, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        });
    }

    /**
     * "返回首页" opens the home screen and closes this one; "重试" calls the listener.
     */
    public void showRetryDialogBackToMain(String msg, OnNonDoubleClickListener listener) {
        // The home listener comes first and the caller's retry listener second, in the order of
        // the two button texts; home opens with NEW_TASK only.
        showConfirmDialog(getString(com.galreza.cv.R.string.tip), msg, "返回首页",
                getString(com.galreza.cv.R.string.retryAgain), new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        startActivity(new Intent(BaseActivity.this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        finish();
                    }
                }, listener);
    }

    public void showUploadOrDownloadDialog(String msg) {
        // Once the screen is finishing, the call is dropped and no dialog is shown.
        if (isFinishing()) {
            return;
        }
        if (mUploadOrDownloadDialog == null) {
            mUploadOrDownloadDialog = new StUploadOrDownloadDialog(this);
            // Not cancelable, so the back key does not close it.
            mUploadOrDownloadDialog.setCancelable(false);
        }
        // The message is set on every call, so calling again while it shows only changes the text.
        mUploadOrDownloadDialog.setLoadingMsg(msg);
        if (!mUploadOrDownloadDialog.isShowing()) {
            mUploadOrDownloadDialog.show();
        }
    }

    public void updateUploadOrDownloadDialog(int progress) {
        // Progress sent before the first show is dropped, because the dialog does not exist yet.
        if (mUploadOrDownloadDialog != null) {
            mUploadOrDownloadDialog.setProgress(progress);
        }
    }

    public void closeUploadOrDownloadDialog() {
        if (mUploadOrDownloadDialog != null && mUploadOrDownloadDialog.isShowing()) {
            mUploadOrDownloadDialog.dismiss();
        }
    }

    public void showUploadDialog(SparseArray<UploadInfo> uploadInfos, OnNonDoubleClickListener cancelListener,
                                 StBatchOrderUploadListAdapter.ItemOperationListener retryListener) {
        if (isFinishing()) {
            return;
        }
        // Created and reused the same way as the other dialog; each call replaces the list and
        // both listeners.
        if (mUploadDialog == null) {
            mUploadDialog = new StBatchOrderUploadDialog(this);
            mUploadDialog.setCancelable(false);
        }
        mUploadDialog.setUploadInfo(uploadInfos)
                .setCancelUploadListener(cancelListener)
                .setItemClickListener(retryListener);
        if (!mUploadDialog.isShowing()) {
            mUploadDialog.show();
        }
    }

    public void updateUploadDialog(SparseArray<UploadInfo> uploadInfos) {
        if (mUploadDialog != null) {
            mUploadDialog.updateUploadInfo(uploadInfos);
        }
    }

    public void closeUploadDialog() {
        if (mUploadDialog != null && mUploadDialog.isShowing()) {
            mUploadDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed before super.onDestroy, so none is left showing.
        closeUploadOrDownloadDialog();
        closeUploadDialog();
        super.onDestroy();
    }
}
