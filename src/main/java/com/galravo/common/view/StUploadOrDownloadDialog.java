/*
 * Shows a title with a progress bar and a percentage for one transfer. setLoadingMsg sets the
 * title and resets progress to zero, and setProgress moves the bar and the text together. Both use
 * views found in initView.
 */
package com.galravo.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galreza.cv.R;
import com.galravo.base.dialog.StBaseDialog;

 /**
 *
 * 录像上传/下载框
 */
public class StUploadOrDownloadDialog extends StBaseDialog {
    private TextView tvTitle;
    private ProgressBar progressBar;
    private TextView tvProgress;

    public StUploadOrDownloadDialog(Context context) {
        super(context, R.style.StDialogStyle);
    }

    @Override
    protected int getLayoutId() {
        return com.galravo.zxbc.R.layout.st_dialog_upload_or_download;
    }

    @Override
    public void initView() {
        tvTitle = findViewById(R.id.tv_title);
        progressBar = findViewById(com.galravo.zxbc.R.id.pb_progress);
        tvProgress = findViewById(com.galravo.zxbc.R.id.tv_progress);
    }

    public StUploadOrDownloadDialog setLoadingMsg(CharSequence msg) {
        // A null or empty message changes nothing, progress included.
        if (!TextUtils.isEmpty(msg)) {
            tvTitle.setText(msg);
            progressBar.setProgress(0);
            tvProgress.setText("0%");
        }

        return this;
    }

    public StUploadOrDownloadDialog setProgress(int progress) {
        // The text shows the value as given, e.g. 37 becomes "37%", while the bar keeps the value
        // within its own range.
        progressBar.setProgress(progress);
        tvProgress.setText(progress + "%");
        return this;
    }
}
