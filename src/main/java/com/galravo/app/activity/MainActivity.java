/*
 * Drives the app's home screen, which shows free device storage with an estimated recording time
 * and a fill bar, six order counts by status, and buttons into scanning, manual entry and the
 * order lists. onCreate draws the storage figures and checks storage permissions. onResume and
 * pull-to-refresh both ask the order-count helper for fresh numbers, and the inProgress flag lets
 * only one query run at a time. One shared click listener routes every tap by view id, and a
 * second back press within two seconds logs out and ends the process.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galravo.app.qrcode.QrCodeScanActivity;
import com.galravo.base.activity.StBaseActivity;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.statistics.StStatisticsHelper;
import com.galravo.base.util.StDeviceInfoUtil;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.helper.AiOrderListCountQueryHelper;
import com.galravo.sdk.business.helper.LogoutHelper;
import com.galravo.sdk.business.listener.IAiOrderListCountQueryListener;
import com.galravo.zxbc.R;

import java.text.DecimalFormat;

public class MainActivity extends BaseActivity {

    private ProgressBar progressBar;

    /**
     * Each count text view pairs with the clickable ConstraintLayout of the same status in the
     * next field; the layout opens that status's list and the text view shows the count from the
     * latest successful query.
     */
    private TextView tvAvailableStorage, tvAvailableTime, tvScanInput, tvManualInput, tvBqTask, tvPop,
            tvWait2RecordListCount, tvWait2UploadListCount, tvWait2AuditListCount, tvRejectedListCount,
            tvCompletedListCount, tvRevokedListCount;

    private ConstraintLayout clWait2Record, clWait2Upload, clWait2Audit, clRejected, clCompleted, clRevoked;
    private Toast mToast;
    /**
     * Starting at -2001 makes the first back press show the toast: even with elapsedRealtime at 0,
     * the gap is 2001, which is above the 2000 limit.
     */
    private long toastShownTime = -2001;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Used by pull-to-refresh, so free space is read again as well as the order counts, unlike
     * onResume, which only queries counts.
     */
    private void reloadData() {
        refreshRomAvailableSize();
        queryOrderListCount();
    }

    /**
     * Granting does nothing more; if either storage permission is denied the user is told to
     * enable it and the activity finishes, leaving no home screen.
     */
    private void checkEffectivePermission() {
        String[] permissionList = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
        checkPermissions(permissionList, new StBaseActivity.IPermissionRequestListener() {
            @Override
            public void onPermissionsGranted() {
            }

            @Override
            public void onPermissionsDenied(String[] deniedPermissionList) {
                StToastUtil.showShort(MainActivity.this, "请前往打开文件存储权限");
                finish();
            }
        });
    }

    private void initViewInfo() {
        refreshRomAvailableSize();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity Context, such as an application
     * context, without the start failing.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Set before a count query starts and cleared in each of the three result callbacks, so calls
     * from onResume or refresh made while a query is pending return at once; volatile makes each
     * write visible to any thread that reads the flag.
     */
    private volatile boolean inProgress;

    /**
     * Shared by the title-bar confirm dialog and the double back press; the statistics logout runs
     * before the session logout.
     */
    private void logout() {
        StStatisticsHelper.logout();
        LogoutHelper.config(this).logout();
    }

    /**
     * Every callback closes the loading dialog and stops the swipe spinner before clearing
     * inProgress, so a pull's spinner stops on success, failure or login timeout alike.
     */
    private void queryOrderListCount() {
        if (inProgress) {
            return;
        }
        inProgress = true;
        AiOrderListCountQueryHelper.config(MainActivity.this)
                .addListener(new IAiOrderListCountQueryListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess(int wait2RecordListCount, int wait2UploadListCount,
                                          int wait2AuditListCount, int rejectedListCount,
                                          int completedListCount, int revokedListCount) {
                        closeLoadingDialog();
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The six counts arrive as record, upload, audit, rejected, completed,
                        // revoked; each is written to its matching view, so the setText order here
                        // does not matter.
                        tvWait2RecordListCount.setText(String.valueOf(wait2RecordListCount));
                        tvWait2AuditListCount.setText(String.valueOf(wait2AuditListCount));
                        tvRejectedListCount.setText(String.valueOf(rejectedListCount));
                        tvCompletedListCount.setText(String.valueOf(completedListCount));
                        tvWait2UploadListCount.setText(String.valueOf(wait2UploadListCount));
                        tvRevokedListCount.setText(String.valueOf(revokedListCount));
                        inProgress = false;
                    }

                    @Override
                    public void onFailure(long errorCode, String errorMessage) {
                        closeLoadingDialog();
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The error code is dropped; only the message text reaches the user.
                        StToastUtil.showShort(MainActivity.this, errorMessage);
                        inProgress = false;
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        mSwipeRefreshLayout.setRefreshing(false);
                        // inProgress is still cleared after the timeout handling so a later query
                        // can run.
                        handleLoginTimeout();
                        inProgress = false;
                    }
                })
                .queryAiOrderListCount();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never simply closes this screen; quitToast
        // decides what happens.
        quitToast();
    }

    private void quitToast() {
        // A press while the toast is still visible (LENGTH_SHORT, 2 s) is the second one
        if (SystemClock.elapsedRealtime() - toastShownTime > 2000) {
            toastShownTime = SystemClock.elapsedRealtime();
            mToast.show();
        } else {
            // The session is ended first, then System.exit(0) stops the whole process, not only
            // this activity.
            logout();
            System.exit(0);
        }
    }

    private void refreshRomAvailableSize() {
        // Both sizes are treated as megabytes, going by the labels; above 1000 the value is shown
        // in gigabytes using a factor of 1000, not 1024.
        long availableSize = StDeviceInfoUtil.getRomAvailableSize();
        long totalSize = StDeviceInfoUtil.getRomTotalSize();
        if (availableSize > 1000) {
            // The "#.##" pattern keeps at most two decimals and drops trailing zeros: 2500 becomes
            // 2.5 and 2537 becomes 2.54, using DecimalFormat's default HALF_EVEN rounding.
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            tvAvailableStorage.setText("剩余空间" + decimalFormat.format(availableSize / 1000f) + "GB");
        } else {
            // Exactly 1000 or less stays in megabytes, for example 800 shows as 800MB.
            tvAvailableStorage.setText("剩余空间" + availableSize + "MB");
        }
        //设置可录制时长
        tvAvailableTime.setText("可录制" + availableSize / 8 + "分钟");
        //设置进度
        progressBar.setProgress(totalSize == 0 ? 0 : (int) (availableSize * 100 / totalSize));

    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        // Both title icons share mOnNonDoubleClickListener, which tells them apart by view id.
        setTitleLeftImage(R.drawable.ic_logout);
        setTitleText("首  页");
        setTitleRightIcon(R.drawable.ic_guide, mOnNonDoubleClickListener);
        setLeftClickListener(mOnNonDoubleClickListener);
    }

    @Override
    protected void initViews() {
        initTitleBar();
        progressBar = findViewById(R.id.progress_bar);
        tvAvailableStorage = findViewById(R.id.tv_availableStorage);
        tvAvailableTime = findViewById(R.id.tv_availableTime);
        tvScanInput = findViewById(R.id.tv_scanInput);
        tvManualInput = findViewById(R.id.tv_manualInput);
        tvBqTask = findViewById(R.id.tv_bqTask);
        tvPop = findViewById(R.id.tv_pop);

        clWait2Record = findViewById(R.id.cl_wait2Record);
        clWait2Upload = findViewById(R.id.cl_wait2Upload);
        clWait2Audit = findViewById(R.id.cl_wait2Audit);
        clRejected = findViewById(R.id.cl_rejected);
        clCompleted = findViewById(R.id.cl_completed);
        clRevoked = findViewById(R.id.cl_revoked);

        tvWait2RecordListCount = findViewById(R.id.tv_wait2RecordListCount);
        tvWait2UploadListCount = findViewById(R.id.tv_wait2UploadListCount);
        tvWait2AuditListCount = findViewById(R.id.tv_wait2AuditListCount);
        tvRejectedListCount = findViewById(R.id.tv_rejectedListCount);
        tvCompletedListCount = findViewById(R.id.tv_completedListCount);
        tvRevokedListCount = findViewById(R.id.tv_revokedListCount);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The refresh spinner uses one colour and ends 150 px down without scaling.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color0);
        mSwipeRefreshLayout.setProgressViewEndTarget(false, 150);
    }

    @Override
    protected void bindListeners() {
        clWait2Record.setOnClickListener(mOnNonDoubleClickListener);
        clWait2Upload.setOnClickListener(mOnNonDoubleClickListener);
        clWait2Audit.setOnClickListener(mOnNonDoubleClickListener);
        clRejected.setOnClickListener(mOnNonDoubleClickListener);
        clCompleted.setOnClickListener(mOnNonDoubleClickListener);
        clRevoked.setOnClickListener(mOnNonDoubleClickListener);

        tvScanInput.setOnClickListener(mOnNonDoubleClickListener);
        tvManualInput.setOnClickListener(mOnNonDoubleClickListener);
        tvBqTask.setOnClickListener(mOnNonDoubleClickListener);
        tvPop.setOnClickListener(mOnNonDoubleClickListener);

        // reloadData both re-reads storage and queries the counts.
        mSwipeRefreshLayout.setOnRefreshListener(() -> reloadData());
    }

    /**
     * One instance serves the two title icons, the four entry buttons and the six status panels;
     * an id matching no case does nothing.
     */
    private final OnNonDoubleClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            // The title ids come from the com.galreza.cv resources and the rest from this app's
            // R. Both sets are handled by this one shared listener.
            switch (v.getId()) {
                case com.galreza.cv.R.id.iv_title_left:
                    // The cancel action has a null listener, so only confirming acts: it logs out,
                    // opens the login screen and finishes this activity so back cannot return
                    // here.
                    showConfirmDialog(getString(com.galreza.cv.R.string.tip),
                            "是否确认退出" + getString(com.galreza.cv.R.string.app_name),
                            getString(com.galreza.cv.R.string.cancel), getString(com.galreza.cv.R.string.confirm), null,
                            new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    logout();
                                    LoginActivity.startActivity(MainActivity.this);
                                    finish();
                                }
                            });
                    break;
                case com.galreza.cv.R.id.iv_title_right:
                    GuideViewActivity.startActivity(MainActivity.this);
                    break;

                case R.id.tv_scanInput://扫码录入
                    // The scan uses QrCodeScanActivity as its capture screen, beeps on a hit and
                    // keeps no barcode image; the scanned text comes back through
                    // onActivityResult.
                    IntentIntegrator intentIntegrator = new IntentIntegrator(MainActivity.this);
                    intentIntegrator.setCaptureActivity(QrCodeScanActivity.class);
                    intentIntegrator.setBeepEnabled(true);
                    intentIntegrator.setBarcodeImageEnabled(false);
                    intentIntegrator.initiateScan();
                    break;
                case R.id.tv_manualInput://手工录入
                    // With no stored channel the default "AG" applies, so only an explicit "PD"
                    // opens the bank-channel form; any other value opens the other-channel form.
                    if ("PD".equals(StSharedPreferenceUtil.getInstance(MainActivity.this).getString("channel", "AG"))) {
                        PaperAiOrderCustomerInfoInputOfBankChannelActivity.startActivity(MainActivity.this);
                    } else {
                        PaperAiOrderCustomerInfoInputOfOtherChannelActivity.startActivity(MainActivity.this);
                    }
                    break;
                case R.id.tv_bqTask://保全双录
                    // This entry only shows a tip dialog and opens nothing.
                    showTipDialog("暂未开通保全双录", null);
                    break;
                case R.id.tv_pop:
                    PopOrderListActivity.startActivity(MainActivity.this);
                    break;
                case R.id.cl_wait2Record:
                    AiOrderListWait2RecordActivity.startActivity(MainActivity.this);
                    break;
                case R.id.cl_wait2Upload:
                    AiOrderListWait2UploadActivity.startActivity(MainActivity.this);
                    break;
                case R.id.cl_wait2Audit:
                    AiOrderListWait2AuditActivity.startActivity(MainActivity.this);
                    break;
                case R.id.cl_rejected:
                    AiOrderListRejectedActivity.startActivity(MainActivity.this);
                    break;
                case R.id.cl_completed:
                    AiOrderListCompletedActivity.startActivity(MainActivity.this);
                    break;
                case R.id.cl_revoked:
                    AiOrderListRevokedActivity.startActivity(MainActivity.this);
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refreshRomAvailableSize writes to progressBar and the storage text views, so the views
        // assigned in initViews must be set before this call.
        initViewInfo();
        // The permission check runs after the storage figures are drawn; a denial then finishes
        // the activity.
        checkEffectivePermission();
        // Built once and reused by quitToast.
        mToast = Toast.makeText(getApplicationContext(), "再按一次退出...", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan left without a code gives no contents.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that did not come from IntentIntegrator, so
        // other results are ignored; a non-null code opens the order-creation detail with the
        // scanned text.
        if (result != null && result.getContents() != null) {
            QrCodeAiOrderCreateDetailActivity.startActivity(this, result.getContents());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on each return from the list and entry screens, so counts pick up
        // changes made there; a call made while a query is pending is skipped.
        queryOrderListCount();
    }
}
