/*
 * Prepares a recording session for an order. On creation it reads the order from the intent, marks
 * the middle speech speed, and gets a location: it reuses a cached one if it is under five minutes
 * old, or starts the location helper after permission and provider checks. When the user picks
 * local or remote recording, dispatchTasks requires that location and, for orders that check the
 * address, compares it with the order's range. Local recording then asks for camera and microphone
 * access, queries the order's PDF list, downloads missing or changed files, and opens the
 * recording screen with the chosen speech speed; remote recording opens the remote preparation
 * screen. mAddress is the state shared between the location callbacks and the button handlers.
 */
package com.galravo.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galreza.sdk.location.StLocationHelper;
import com.galreza.sdk.location.StLocationInfo;
import com.galravo.base.activity.StBaseActivity;
import com.galravo.base.business.entity.DownloadFileInfo;
import com.galravo.base.business.helper.StFileListDownloadHelper;
import com.galravo.base.business.listener.IStFileListDownloadListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StMd5Util;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.PdfFileInfo;
import com.galravo.sdk.business.helper.PdfFileListQueryHelper;
import com.galravo.sdk.business.listener.IQueryFileListListener;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @description 录制准备页
 */
public class AiOrderPrepareRecordActivity extends BaseActivity {
    /**
     * Preference keys for the last resolved address text and the milliseconds at which it was
     * saved; startLocationService reads both and handleLocationInfo writes both.
     */
    private static final String ADDRESS = "address";
    private static final String ADDRESS_GET_TIME = "addressGetTime";
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes; an address saved longer ago than this is discarded
     * instead of reused.
     */
    private static final long ADDRESS_VALID_DURATION = 1000 * 60 * 5;//地址有效期
    /**
     * Request code for the system location settings screen; onActivityResult matches on it to
     * recheck providers when the user returns.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    //TTS语速
    private static final int[] SPEED = new int[]{75, 100, 125};
    // 默认语速倍数索引
    private static final int SPEED_DEFAULT = 1;

    private TextView tvTtsSpeed075, tvTtsSpeed100, tvTtsSpeed125;
    private Button btnLocalStartRecord, btnRemoteStartRecord;
    private boolean firstTimeVideoRecord;
    /**
     * Speed views in the same order as SPEED, so index i here maps to SPEED[i]; the selected flag
     * on these views is the only record of the chosen speed.
     */
    private TextView[] textViews;
    /**
     * Taken from the intent; when true, back leads to MainActivity and the failure handlers use
     * the back-to-main retry dialog.
     */
    private boolean backToMainActivity;
    /**
     * Set by each record button just before dispatchTasks, which reads it to choose local or
     * remote after the address check.
     */
    private boolean isLocalButtonClicked = true;
    private Order order;
    private StLocationHelper mStLocationHelper;

    /**
     * One listener for every clickable view, dispatched by view id; the speed cases pass an index
     * into both textViews and SPEED.
     */
    private OnNonDoubleClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.tv_ttsSpeed075:
                    setTextViewStatus(0);
                    break;
                case R.id.tv_ttsSpeed100:
                    setTextViewStatus(1);
                    break;
                case R.id.tv_ttsSpeed125:
                    setTextViewStatus(2);
                    break;
                case com.galreza.cv.R.id.iv_title_left:
                    onBackPressed();
                    break;
                case R.id.btn_record_local:
                    isLocalButtonClicked = true;
                    dispatchTasks();
                    break;
                case R.id.btn_record_remote:
                    isLocalButtonClicked = false;
                    dispatchTasks();
                    break;
            }
        }
    };

    /**
     * Gate for both record buttons: nothing proceeds until mAddress holds a location, so a tap
     * made while location is pending only shows a toast and must be repeated.
     */
    private void dispatchTasks() {
        if (TextUtils.isEmpty(mAddress)) {
            StToastUtil.showShort(this, "获取定位中...");
            return;
        }
        // Range and address are both read as first and second parts split at the hyphen, and
        // without a hyphen the whole text serves as both parts. E.g. range "P-C" gives area1 "P"
        // and area2 "C", while range "C" gives "C" for both.
        if (order.isCheckAddress()) {
            String area1 = "";
            if (!TextUtils.isEmpty(order.getRange())) {
                if (order.getRange().contains("-")) {
                    area1 = order.getRange().split("-")[0];
                } else {
                    area1 = order.getRange();
                }
            }
            String area2 = "";
            if (!TextUtils.isEmpty(order.getRange())) {
                if (order.getRange().contains("-")) {
                    area2 = order.getRange().split("-")[1];
                } else {
                    area2 = order.getRange();
                }
            }

            // mAddress has the same shape, built in handleLocationInfo as province-city, or just
            // the city when the two are equal.
            String address1 = "";
            if (mAddress.contains("-")) {
                address1 = mAddress.split("-")[0];
            } else {
                address1 = mAddress;
            }
            String address2 = "";
            if (mAddress.contains("-")) {
                address2 = mAddress.split("-", -1)[1];
            } else {
                address2 = mAddress;
            }

            // Area 3 compares only the first parts, so range "P-C" accepts address "P-X". Any
            // other area requires the range's second part to equal either part of the address:
            // range "P-C" accepts "P-C", and range "X" accepts an address of just "X".
            if (order.getArea() == 3) {
                if (!TextUtils.equals(area1, address1)) {
                    showSingleButtonDialog(String.format("您的定位在%s,不在%s范围内，无法进行双录", mAddress, area1), "关闭", null);
                    return;
                }
            } else {
                if (!TextUtils.equals(area2, address1) && !TextUtils.equals(area2, address2)) {
                    showSingleButtonDialog(String.format("您的定位在%s,不在%s范围内，无法进行双录", mAddress, area2), "关闭", null);
                    return;
                }
            }
        }

        // Local recording also needs camera and microphone access and the PDF files. Remote goes
        // on to the remote preparation screen with the order.
        if (isLocalButtonClicked) {
            checkEffectivePermission();
        } else {
            RemoteAiOrderPrepareRecordActivity.startActivity(this, order);
        }
    }


    /**
     * Current location text; null or empty means no usable location yet, and dispatchTasks refuses
     * to continue in that state.
     */
    private String mAddress = null;

    @Override
    protected void bindListeners() {
        btnRemoteStartRecord.setOnClickListener(mOnNonDoubleClickListener);
        btnLocalStartRecord.setOnClickListener(mOnNonDoubleClickListener);
        tvTtsSpeed075.setOnClickListener(mOnNonDoubleClickListener);
        tvTtsSpeed100.setOnClickListener(mOnNonDoubleClickListener);
        tvTtsSpeed125.setOnClickListener(mOnNonDoubleClickListener);
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();

        showTitleBar();
        // The back arrow shares the click listener, whose title-left case routes to onBackPressed
        // and so respects backToMainActivity.
        setLeftClickListener(mOnNonDoubleClickListener);
        setTitleText("温馨提示");
        refreshTitleBar();
    }

    /**
     * Second permission step, reached only from local recording; granting both starts the PDF
     * query, while a denial only shows a toast and leaves the user on this screen.
     */
    private void checkEffectivePermission() {
        checkPermissions(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                },
                new StBaseActivity.IPermissionRequestListener() {
                    @Override
                    public void onPermissionsGranted() {
                        queryPdfFileList();
                    }

                    @Override
                    public void onPermissionsDenied(String[] deniedPermissions) {
                        StToastUtil.showShort(AiOrderPrepareRecordActivity.this, "请前往打开相机和麦克风权限");
                    }
                }
        );
    }

    @Override
    protected void initViews() {
        initTitleBar();
        btnLocalStartRecord = findViewById(R.id.btn_record_local);
        btnRemoteStartRecord = findViewById(R.id.btn_record_remote);
        tvTtsSpeed075 = findViewById(R.id.tv_ttsSpeed075);
        tvTtsSpeed100 = findViewById(R.id.tv_ttsSpeed100);
        tvTtsSpeed125 = findViewById(R.id.tv_ttsSpeed125);
        textViews = new TextView[]{tvTtsSpeed075, tvTtsSpeed100, tvTtsSpeed125};
        // Remote recording is offered only when the order supports it; a hidden button cannot
        // reach the remote branch of dispatchTasks.
        if (!order.isSupportRemote()) {
            btnRemoteStartRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Decides which PDFs must be fetched. A file counts as lacking if its name is absent from the
     * order's PDF directory listing, or if it is present but its MD5 differs from the server's.
     * When the listing is null every file takes the MD5 path. If nothing is lacking, the recording
     * screen opens directly.
     */
    private void checkLocalFiles(List<PdfFileInfo> fileList) {
        List<PdfFileInfo> lackFileList = new ArrayList<>();
        List<String> localFileNameList = AiOrderFileManager.getInstance().queryFileNameListInPdfOrderDir(mContext, String.valueOf(order.getOrderRecordId()));
        for (PdfFileInfo info : fileList) {
            String fileName = info.getFileName();
            String fileMd5 = info.getFileMd5();
            // The target File is obtained for every entry, present or not, so it can be hashed and
            // also handed to the downloader as the destination.
            File localFile = AiOrderFileManager.getInstance().addFileInPdfOrderDir(mContext, String.valueOf(order.getOrderRecordId()), fileName);
            if (localFileNameList != null && !localFileNameList.contains(fileName)) {
                info.setFile(localFile);
                lackFileList.add(info);
            } else {
                String localFileMd5 = StMd5Util.getFileMd5(localFile);
                if (!TextUtils.equals(fileMd5, localFileMd5)) {
                    info.setFile(localFile);
                    lackFileList.add(info);
                }
            }
        }
        if (lackFileList.isEmpty()) {
            AiOrderRecordScreenActivity.startActivity(this, order, getCurrentTtsSpeed());
        } else {
            downloadPdfFileList(lackFileList);
        }
    }

    /**
     * Pairs each lacking file's local destination with its URL and downloads them as one batch;
     * only onSuccess opens the recording screen.
     */
    private void downloadPdfFileList(List<PdfFileInfo> lackFileList) {
        List<DownloadFileInfo> list = new ArrayList<>();
        for (PdfFileInfo info : lackFileList) {
            list.add(new DownloadFileInfo().setFile(info.getFile()).setFileUrl(info.getOssUrl()));
        }
        StFileListDownloadHelper.config(this).addListener(new IStFileListDownloadListener() {
            @Override
            public void onStart() {
                showLoadingDialog("文件下载中...");
            }

            @Override
            public void onProgress(int progress, int total) {
                // Replaces the loading text with a count; e.g. progress 2 and total 5 reports the
                // second of five files.
                showLoadingDialog("正在下载第" + progress + "个文件\n(共" + total + "个文件)");
            }

            @Override
            public void onSuccess() {
                closeLoadingDialog();
                AiOrderRecordScreenActivity.startActivity(
                        AiOrderPrepareRecordActivity.this,
                        order,
                        getCurrentTtsSpeed());
            }

            @Override
            public void onFailure(long errorCode, String errorMessage) {
                closeLoadingDialog();
                // Either retry restarts at queryPdfFileList rather than re-downloading this list,
                // so names and checksums are fetched and compared again first.
                if (backToMainActivity) {
                    showRetryDialogBackToMain(
                            "文件下载失败，请重试",
                            new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    queryPdfFileList();
                                }
                            }
                    );
                } else {
                    showRetryDialog(
                            "文件下载失败，请重试",
                            new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    queryPdfFileList();
                                }
                            }
                    );
                }

            }
        }).download(list);
    }

    /**
     * Fetches the server's PDF list for the order's record id. Success goes on to checkLocalFiles,
     * and a login timeout is handed to handleLoginTimeout after the loading dialog closes.
     */
    private void queryPdfFileList() {
        PdfFileListQueryHelper.config(this).addListener(new IQueryFileListListener() {
            @Override
            public void onStart() {
                showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
            }

            @Override
            public void onSuccess(List<PdfFileInfo> list) {
                closeLoadingDialog();
                checkLocalFiles(list);
            }

            @Override
            public void onFailure(long errorCode, String errorMessage) {
                closeLoadingDialog();
                // Failure shows the server's error message, and the retry repeats this same query.
                if (backToMainActivity) {
                    showRetryDialogBackToMain(
                            errorMessage,
                            new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    queryPdfFileList();
                                }
                            }
                    );
                } else {
                    showRetryDialog(
                            errorMessage,
                            new OnNonDoubleClickListener() {
                                @Override
                                public void onNonDoubleClick(View v) {
                                    queryPdfFileList();
                                }
                            }
                    );
                }
            }

            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }
        }).queryPdfFileList(order.getOrderRecordId());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_order_prepare_record;
    }

    /**
     * Only the location settings screen is started for a result. On return, an enabled network or
     * GPS provider restarts the permission and location flow; otherwise the settings dialog is
     * shown again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOCATION) {
            if (isProviderAvailable()) {
                requestLocationPermission();
            } else {
                showBackToPrePageOrGoToSetConfirmDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A location still on its way when the screen closes is dropped.
        if (mStLocationHelper != null) {
            mStLocationHelper.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // Opening MainActivity and finishing replaces the normal back navigation when the caller
        // asked for it.
        if (backToMainActivity) {
            MainActivity.startActivity(this);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Entry point. The order travels as a Serializable extra that initData reads back, and
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-activity context.
     */
    public static void startActivity(Context context, Order order, boolean backToMainActivity) {
        context.startActivity(new Intent(context, AiOrderPrepareRecordActivity.class)
                .putExtra("order", order)
                .putExtra("backToMainActivity", backToMainActivity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Reads the extras written by startActivity; a missing boolean defaults to false.
     */
    private void initData() {
        order = (Order) getIntent().getSerializableExtra("order");
        firstTimeVideoRecord = getIntent().getBooleanExtra("firstTimeVideoRecord", false);
        backToMainActivity = getIntent().getBooleanExtra("backToMainActivity", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reading the extras first means order is set before any setup step that reads it, such as
        // initViews checking order.isSupportRemote().
        initData();
        super.onCreate(savedInstanceState);
        // Needs textViews, which initViews builds; index 1 selects the 100 speed by default.
        setTextViewStatus(SPEED_DEFAULT);
        requestLocationPermission();
    }

    /**
     * The view at position gets the selected flag, white text and the pressed background, and the
     * others get the normal colour and selector; a position outside 0 to 2 leaves none selected.
     * getCurrentTtsSpeed reads the flag set here.
     */
    private void setTextViewStatus(int position) {
        for (int index = 0; index < textViews.length; index++) {
            textViews[index].setSelected(position == index);
            textViews[index].setTextColor(getResources().getColor(position == index ? com.galreza.cv.R.color.white : R.color.color24));
            textViews[index].setBackgroundResource(position == index ? R.drawable.bg_choose_tts_speed_press : R.drawable.bg_choose_tts_speed_selector);
        }
    }

    /**
     * Maps the selected view's index to SPEED; e.g. the 125 view at index 2 returns 125. If none
     * is selected it returns SPEED[1], which is 100.
     */
    private int getCurrentTtsSpeed() {
        for (int index = 0; index < textViews.length; index++) {
            if (textViews[index].isSelected()) {
                return SPEED[index];
            }
        }
        return SPEED[SPEED_DEFAULT];
    }

    /**
     * Asks for fine and coarse location. A grant starts the location service, and a denial leaves
     * the user only the choice to leave or open the location settings.
     */
    private void requestLocationPermission() {
        checkPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                },
                new StBaseActivity.IPermissionRequestListener() {
                    @Override
                    public void onPermissionsGranted() {
                        startLocationService();
                    }

                    @Override
                    public void onPermissionsDenied(String[] deniedPermissions) {
                        showBackToPrePageOrGoToSetConfirmDialog();
                    }
                }
        );
    }

    /**
     * The negative button finishes this screen; the positive one opens the system location
     * settings for a result handled in onActivityResult.
     */
    private void showBackToPrePageOrGoToSetConfirmDialog() {
        showConfirmDialog(
                getString(com.galreza.cv.R.string.tip),
                "因监管要求，双录过程需获取您的设备当前地理位置信息，请您点击设置开启权限",
                "返回上一页",
                "前往设置",
                new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        finish();
                    }
                },
                new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        startActivityForResult(
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                REQUEST_CODE_LOCATION);
                    }
                }
        );
    }

    /**
     * getProviders(true) lists only enabled providers, and either network or GPS counts as
     * available.
     */
    private boolean isProviderAvailable() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        return providers.contains(LocationManager.NETWORK_PROVIDER) || providers.contains(LocationManager.GPS_PROVIDER);
    }

    private void startLocationService() {

        // Reuses the cached address when it is fresh. E.g. for an address saved at time t, a call
        // at t+200000 ms reuses it, while t+400000 ms exceeds 300000 and clears both the field and
        // the stored text. With no stored time, the default 0 always counts as stale.
        long addressTime = StSharedPreferenceUtil.getInstance(this).getLong(ADDRESS_GET_TIME, 0L);
        long currentTime = System.currentTimeMillis();
        if (currentTime - addressTime > ADDRESS_VALID_DURATION) {
            mAddress = null;
            StSharedPreferenceUtil.getInstance(this).setString(ADDRESS, "");
        } else {
            mAddress = StSharedPreferenceUtil.getInstance(this).getString(ADDRESS, "");
        }
        // A fresh cached address ends the flow here without starting the helper, so
        // mStLocationHelper can stay null.
        if (!TextUtils.isEmpty(mAddress)) {
            StToastUtil.showShort(this, "定位获取成功");
            return;
        }

        // 判断网络或GPS定位是否可用
        if (isProviderAvailable()) {
            StToastUtil.showShort(this, "获取定位中...");
            // The helper is kept in a field so onDestroy, handleLocationInfo and the retry button
            // can stop or restart it.
            mStLocationHelper = StLocationHelper.config(this)
                    .addListener(new StLocationHelper.StLocationChangeListener() {
                        @Override
                        public void onLocationChanged(StLocationInfo info) {
                            handleLocationInfo(info);
                        }
                    })
                    .init();
            mStLocationHelper.start();
        } else {
            showBackToPrePageOrGoToSetConfirmDialog();
        }
    }

    /**
     * Builds mAddress from a callback only when the detail location is non-empty: province-city,
     * or just the city when city equals province. E.g. province "P" and city "C" give "P-C".
     */
    private void handleLocationInfo(StLocationInfo info) {
        if (!TextUtils.isEmpty(info.getDetailLocation())) {
            // The success toast shows only for the first address, not on later callbacks.
            if (TextUtils.isEmpty(mAddress)) {
                StToastUtil.showShort(this, "定位获取成功");
            }
            mAddress = TextUtils.equals(info.getCity(), info.getProvince()) ? info.getCity() : info.getProvince() + "-" + info.getCity();
        }

        // An empty detail still counts as success when an earlier callback set mAddress, which is
        // then saved again with a new time.
        if (!TextUtils.isEmpty(mAddress)) {
            // Strips literal "null" text, which string concatenation produces when the province or
            // city is null.
            mAddress = mAddress.replace("null", "");
            StSharedPreferenceUtil.getInstance(this).setString(ADDRESS, mAddress);
            StSharedPreferenceUtil.getInstance(this).setLong(ADDRESS_GET_TIME, System.currentTimeMillis());
            // Stopping once the address is stored keeps it from changing later, and the saved time
            // starts a new five-minute window.
            mStLocationHelper.stop();
        } else {
            // With no address at all, the user can leave or retry, and the retry restarts the same
            // helper.
            showConfirmDialog(
                    getString(com.galreza.cv.R.string.tip),
                    "定位获取失败",
                    "返回上一页",
                    "再试一次",
                    new OnNonDoubleClickListener() {
                        @Override
                        public void onNonDoubleClick(View v) {
                            finish();
                        }
                    },
                    new OnNonDoubleClickListener() {
                        @Override
                        public void onNonDoubleClick(View v) {
                            StToastUtil.showShort(AiOrderPrepareRecordActivity.this, "获取定位中...");
                            mStLocationHelper.start();
                        }
                    }
            );
        }
    }

}
