/*
 * Shows how long the finished recording lasted, read from the starting intent, and offers one
 * button that closes the screen. Back presses and the title's left action are disabled, so leaving
 * goes through that button.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.zxbc.R;

public class PopOrderFinishActivity extends BaseActivity {
    private Button btnEnterWait2UploadList;
    private TextView tvRecordTime;
    private String recordTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // recordTime is read before super.onCreate because bindViews writes it into tvRecordTime.
        initData();
        super.onCreate(savedInstanceState);
    }

    private void initData() {
        // A missing extra leaves recordTime null, which the string concatenation in bindViews
        // shows as "null".
        recordTime = getIntent().getStringExtra("recordTime");
    }

    @Override
    public void onBackPressed() {
        // Back is disabled; the screen is left through its button.
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pop_order_finish;
    }

    @Override
    protected void bindViews() {
        initTitleBar();
        btnEnterWait2UploadList = findViewById(R.id.btn_enterWait2UploadList);
        tvRecordTime = findViewById(R.id.tv_recordTime);
        tvRecordTime.setText("本次录制时长：" + recordTime + "\n您可在待上传列表回放或者上传视频");
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        hideTitleLeft();
        setTitleText("录制完成");
        showTitleBar();
    }

    @Override
    protected void bindListeners() {
        btnEnterWait2UploadList.setOnClickListener(mOnNonDoubleClickListener);
    }

    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.btn_enterWait2UploadList: {
                    // Only finishes this screen; no result or data is passed back.
                    finish();
                    break;
                }
            }
        }
    };

    /**
     * recordTime travels as an intent extra, and FLAG_ACTIVITY_NEW_TASK allows starting this
     * screen from a context that is not an activity.
     */
    public static void startActivity(Context ctx, String recordTime) {
        ctx.startActivity(new Intent(ctx, PopOrderFinishActivity.class).putExtra("recordTime", recordTime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
