/*
 * Runs the login screen: it loads the remembered username and password, drops them once they are
 * 30 days old, and enables the login button only when both fields are non-blank. A login click
 * first runs a version check. If there is an update, the cached APK is installed when its MD5
 * matches, or downloaded and then installed, and login does not happen. If there is no update, the
 * cached APK is deleted and the credentials are sent. Only role 32 is let through: it stores the
 * token, channel, name and credentials, then opens the main screen. A long press on the
 * environment label lets non-online builds switch the server address.
 */
package com.galravo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galravo.base.activity.StBaseActivity;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.business.token.StTokenManager;
import com.galravo.base.database.StApkFileManager;
import com.galravo.base.statistics.StStatisticsHelper;
import com.galravo.base.util.StAppUtil;
import com.galravo.base.util.StMd5Util;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.base.util.StUuidFactory;
import com.galravo.sdk.business.helper.ApkFileDownloadHelper;
import com.galravo.sdk.business.helper.EnvironmentHelper;
import com.galravo.sdk.business.helper.LoginHelper;
import com.galravo.sdk.business.helper.VersionUpdateHelper;
import com.galravo.sdk.business.listener.IApkFileDownloadListener;
import com.galravo.sdk.business.listener.ILoginListener;
import com.galravo.sdk.business.listener.IVersionUpdateListener;
import com.galravo.zxbc.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity {

    /**
     * Request code for the installer; onActivityResult uses it to close this screen after
     * installing.
     */
    private static final int REQUEST_CODE_INSTALL = 9;
    /**
     * Preference key for the time the password was saved, in epoch milliseconds; 0 means no saved
     * password.
     */
    private static final String PWD_SAVE_TIME = "savePwdTime";
    // 记住密码的有效期: 30天
    private static final long PWD_SAVE_EFFECTIVE_PERIOD = 30L * 24 * 60 * 60 * 1000;

    private EditText etUsr;
    private EditText etPwd;
    private Button btnLogin;
    private TextView tvForgetPwd;
    private TextView tvActivateUser;
    private TextView tvEnvironment;
    private CheckBox cbSavePwd;
    private ImageView ivLogo;

    /**
     * Set both from preferences in refreshUsrAndPwd and from the trimmed field text on a login
     * click; login and saveUsrAndPwd send and store these values.
     */
    private String pwd; // password

    private OnNonDoubleClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.btn_login:
                    loginAfterVerifyUsrAndPwd();
                    break;
                case R.id.tv_forgetPwd:
                    RetrievePwdActivity.startActivity(LoginActivity.this);
                    break;
                case R.id.tv_activateUser:
                    ActivateUsrActivity.startActivity(LoginActivity.this);
                    break;
            }
        }
    };

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both fields are re-read on every change, so the button state always reflects the
            // pair. Trimming makes whitespace-only input count as empty.
            final String userName = etUsr.getText().toString().trim();
            final String password = etPwd.getText().toString().trim();

            changeLoginButtonState(userName, password);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkEffectivePermission();
        // The checkbox starts checked only when a password is currently stored. Expiry is checked
        // later, in onResume.
        this.cbSavePwd.setChecked(!TextUtils.isEmpty(StSharedPreferenceUtil.getInstance(this).getString("password", "")));
        showEnvironment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume also runs the expiry check again and overwrites any text typed
        // before leaving the screen.
        refreshUsrAndPwd();
    }

    @Override
    protected void initViews() {
        etUsr = findViewById(R.id.et_usr);
        etPwd = findViewById(R.id.et_pwd);
        btnLogin = findViewById(R.id.btn_login);
        cbSavePwd = findViewById(R.id.cb_savePwd);
        tvForgetPwd = findViewById(R.id.tv_forgetPwd);
        tvActivateUser = findViewById(R.id.tv_activateUser);
        tvEnvironment = findViewById(R.id.tv_environment);
        ivLogo = findViewById(R.id.iv_logo);
        // The logo chosen depends on an exact match of the current base URL against one
        // environment address.
        ivLogo.setBackgroundResource(EnvironmentHelper.getUrl().equals("https://demo.example/app/")?
                R.drawable.ic_logo_with_text_show:R.drawable.ic_logo_with_text);
    }

    @Override
    protected void bindListeners() {
        etUsr.addTextChangedListener(mTextWatcher);
        etPwd.addTextChangedListener(mTextWatcher);
        btnLogin.setOnClickListener(mOnNonDoubleClickListener);
        tvActivateUser.setOnClickListener(mOnNonDoubleClickListener);
        tvForgetPwd.setOnClickListener(mOnNonDoubleClickListener);

        tvEnvironment.setOnLongClickListener(view -> {
            return showDomainInputDialog(view);
        });
    }

    @SuppressLint("SetTextI18n")
    private void showEnvironment() {
        // Matches the base URL exactly, so a URL typed with any difference, even a missing
        // trailing slash, falls to the unknown label. The beta and staging labels append ".0" to
        // the version.
        switch (EnvironmentHelper.getUrl()) {
            case "https://beta.example/app/":
                tvEnvironment.setText("测试版 " + StAppUtil.getVersion(this) + ".0 - beta");
                break;
            case "https://staging.example/app/":
                tvEnvironment.setText("测试版 " + StAppUtil.getVersion(this) + ".0 - staging");
                break;
            case "https://prod.example/app/":
                tvEnvironment.setText("正式版 " + StAppUtil.getVersion(this));
                break;
            case "https://demo.example/app/":
                tvEnvironment.setText("测试版 " + StAppUtil.getVersion(this) + " - 演示环境");
                break;
            default:
                tvEnvironment.setText("测试版 " + StAppUtil.getVersion(this) + " - unknown");
                break;
        }
    }

    /**
     * Always returns true, so the long press is consumed even in the online environment, where no
     * dialog opens.
     */
    private boolean showDomainInputDialog(View view) {
        // 非正式环境时才允许修改域名
        if (!EnvironmentHelper.isOnline()) {
            OnNonDoubleClickListener listener = new OnNonDoubleClickListener() {
                @Override
                public void onNonDoubleClick(View confirmButton) {
                    // The new address is taken from the confirm button's tag and stored as the
                    // environment URL before the label is refreshed.
                    EnvironmentHelper.setUrl((String) confirmButton.getTag());
                    // 切换环境后重新刷新页面
                    showEnvironment();
                }
            };
            showInputDialog("请输入新域名",
                    "请输入您想连接的域名",
                    EnvironmentHelper.getUrl(),
                    getString(com.galreza.cv.R.string.cancel),
                    getString(com.galreza.cv.R.string.confirm),
                    null,
                    listener);
        }
        return true;
    }

    private void checkEffectivePermission() {
        // Storage permission is needed to keep and read the downloaded APK file. If any requested
        // permission is denied, a toast is shown and the screen closes.
        checkPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                new StBaseActivity.IPermissionRequestListener() {
            @Override
            public void onPermissionsGranted() {

            }

            @Override
            public void onPermissionsDenied(String[] deniedPermissions) {
                StToastUtil.showShort(LoginActivity.this, "请前往打开文件存储权限");
                finish();
            }
        });
    }

    private void refreshUsrAndPwd() {
        // Must run before the password is read, so an expired password is cleared rather than
        // shown.
        dealWithExpiredPwd();
        // 加载保存在本地的用户名和密码,未保存密码时清除用户名
        pwd = StSharedPreferenceUtil.getInstance(this).getString("password", "");

        if (TextUtils.isEmpty(pwd)) {
            // Without a saved password, the stored username is blanked too, so the fields are
            // filled only as a pair.
            StSharedPreferenceUtil.getInstance(this).setString("username", "");
        }

        usr = StSharedPreferenceUtil.getInstance(this).getString("username", "");

        this.etUsr.setText(usr);
        this.etPwd.setText(pwd);
        // Called directly to set the icons and button state for the loaded values, which are not
        // trimmed here.
        changeLoginButtonState(usr, pwd);
    }

    private void dealWithExpiredPwd() {
        final long savePwdTime = StSharedPreferenceUtil.getInstance(this).getLong(PWD_SAVE_TIME, 0L);
        final long currentTime = System.currentTimeMillis();
        final long pwdSavingPeriod = currentTime - savePwdTime;
        // A stamp of 0 means nothing is saved. For example, a password saved 31 days ago gives a
        // difference above 2,592,000,000 ms, so the tip is shown and the username, password and
        // stamp are all cleared.
        if (savePwdTime != 0L && pwdSavingPeriod >= PWD_SAVE_EFFECTIVE_PERIOD) {
            showTipDialog("记住密码已过期，请重新输入密码", null);
            // 清除存储起来的密码
            StSharedPreferenceUtil.getInstance(this).setLong(PWD_SAVE_TIME, 0L);
            StSharedPreferenceUtil.getInstance(this).setString("username", "");
            StSharedPreferenceUtil.getInstance(this).setString("password", "");
        }
    }

    private void changeLoginButtonState(CharSequence userName, CharSequence password) {
        // 左侧drawable,规则: 空白->disable图标; 非空白->正常图标
        etUsr.setCompoundDrawablesWithIntrinsicBounds(getResources()
                .getDrawable(TextUtils.isEmpty(userName) ? R.drawable.ic_user_disable : R.drawable.ic_user), null, null, null);

        etPwd.setCompoundDrawablesWithIntrinsicBounds(getResources()
                .getDrawable(TextUtils.isEmpty(password) ? R.drawable.ic_password_disable : R.drawable.ic_password), null, null, null);

        // 按钮状态: 用户名/密码有一个空白->disable背景, 否则->正常背景
        final boolean enable = !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
        btnLogin.setBackgroundResource(enable ? R.drawable.bg_rounded_rect_red_selector
                : R.drawable.bg_rounded_rect_red_disable);

        // 如果用户名和密码都不空白,可以使用按钮,否则无法点击
        btnLogin.setEnabled(enable);
    }

    private void loginAfterVerifyUsrAndPwd() {
        // Stores the trimmed values in the shared fields that login and saveUsrAndPwd read later.
        usr = etUsr.getText().toString().trim();
        pwd = etPwd.getText().toString().trim();

        if (TextUtils.isEmpty(usr)) {
            StToastUtil.showShort(this, "用户名不能为空");
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            StToastUtil.showShort(this, "密码不能为空");
            return;
        }

        // Credentials are sent only from the noUpdate path of the version check.
        checkUpdate(); // 先检查更新,没有更新时才进行登录
    }

    private void checkUpdate() {
        VersionUpdateHelper.config(this)
                .addListener(new IVersionUpdateListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void haveUpdate(String url, String md5) {
                        closeLoadingDialog();

                        // 检测是否已经下载
                        final File apkFile = StApkFileManager.getInstance().getApkFile();
                        if (apkFile != null) {
                            // A file that is present but has a different MD5 is treated as not
                            // downloaded and is fetched again.
                            if (apkFile.exists() && TextUtils.equals(md5, StMd5Util.getFileMd5(apkFile))) { // 有更新,有文件,且文件Md5一致,说明之前有下载过APK,则直接安装
                                showInstallConfirmDialog();
                            } else { // 没下载过,则下载后安装,安装前都不能进行登录操作
                                downloadApkFromNet(apkFile, url);
                            }
                        } else {
                            StToastUtil.showShort(LoginActivity.this, "您的网络不太好,请点击重试");
                        }
                    }

                    @Override
                    public void noUpdate() {
                        // 没有更新时,删除本地apk,进行登录操作
                        closeLoadingDialog();
                        // An old APK left on disk is removed once the installed version is
                        // current.
                        StApkFileManager.getInstance().deleteApkFile();
                        login();
                    }

                    @Override
                    public void getResourceInfo(String aiFileUrl, String aiFileMd5,
                                                String asrFileUrl, String asrFileMd5) {
                        // Stores aiFileUrl, aiFileMd5 and asrFileMd5 from the version check in
                        // preferences for later use.
                        StSharedPreferenceUtil.getInstance(LoginActivity.this).setString("aiFileUrl", aiFileUrl);
                        StSharedPreferenceUtil.getInstance(LoginActivity.this).setString("aiFileMd5", aiFileMd5);
                        StSharedPreferenceUtil.getInstance(LoginActivity.this).setString("asrFileMd5", asrFileMd5);
                    }

                    @Override
                    public void onFailure(long code, String errMsg) {
                        // On a failed check, only the error message is shown and login is not
                        // attempted.
                        closeLoadingDialog();
                        StToastUtil.showShort(LoginActivity.this, errMsg);
                    }
                }).checkUpdate(new StUuidFactory(this).getDeviceUuid().toString());
    }

    private void downloadApkFromNet(File apkFile, String url) {
        ApkFileDownloadHelper.config(this)
                .addListener(new IApkFileDownloadListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Reuses the loading dialog as a progress display. For example, progress
                        // 42 shows "下载新版本:42%".
                        final String msg = String.format(Locale.getDefault(), "下载新版本:%s", progress + "%");
                        showLoadingDialog(msg);
                    }

                    @Override
                    public void onSuccess() {
                        closeLoadingDialog();
                        // 下载成功后安装文件
                        showInstallConfirmDialog();
                    }

                    @Override
                    public void onFailure(long code, String errMsg) {
                        closeLoadingDialog();
                        StToastUtil.showShort(LoginActivity.this, errMsg);
                    }
                }).download(apkFile.getAbsolutePath(), url);
    }

    private void showInstallConfirmDialog() {
        showTipDialog("发现新版本,请确认安装", new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View view) {
                installApk();
            }
        });
    }

    private void installApk() {
        final File apkFile = StApkFileManager.getInstance().getApkFile();
        // Sets mode 644 on the APK file first. A failure here is only printed, and installation
        // still goes ahead.
        String[] commands = new String[]{"chmod", "644", apkFile.getPath()};
        ProcessBuilder builder = new ProcessBuilder(commands);
        try {
            builder.start().waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N on, the file is shared through a FileProvider content URI with a read
        // grant, using the authority from the string resource. Older versions get a plain file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(LoginActivity.this, getString(R.string.authority), apkFile);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            Uri uri = Uri.fromFile(apkFile);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setDataAndType(uri, "application/vnd.android.package-archive");
        }
        startActivityForResult(intent, REQUEST_CODE_INSTALL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the installer closes the screen, whatever the result code.
        if (requestCode == REQUEST_CODE_INSTALL) { // 从安装界面返回后关闭当前页面
            finish();
        }
    }

    private void login() {
        LoginHelper.config(this)
                .addListener(new ILoginListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess(int role, String name, String token, String channel) {
                        closeLoadingDialog();

                        // Only role 32 continues; any other role gets a "no permission" toast, and
                        // nothing is stored.
                        if (32 == role) { // 类型为32时,进入正式页面
                            // 统计工具设置用户账号
                            StStatisticsHelper.login(usr);

                            // 不能再点击登录按钮
                            btnLogin.setEnabled(false);

                            // 登录成功后,初始化Token
                            StTokenManager.init(LoginActivity.this, token);

                            // 保存渠道
                            StSharedPreferenceUtil.getInstance(LoginActivity.this).setString("channel", channel);

                            // 保存姓名
                            StSharedPreferenceUtil.getInstance(LoginActivity.this).setString("name", name);

                            // 保存用户名和密码
                            saveUsrAndPwd();

                            // 进入主页面
                            jumpToMainActivity();
                        } else {
                            StToastUtil.showShort(LoginActivity.this, "无权限");
                        }
                    }

                    @Override
                    public void onFailure(long code, String errMsg) {
                        closeLoadingDialog();
                        showTipDialog(errMsg, null);
                    }

                    // The username is always saved. The password and its timestamp are saved only
                    // when the checkbox is ticked; otherwise both are cleared, and a stamp of 0
                    // tells dealWithExpiredPwd that nothing is stored.
                    private void saveUsrAndPwd() {
                        // 保存用户名
                        StSharedPreferenceUtil.getInstance(LoginActivity.this).setString("username", usr);

                        if (cbSavePwd.isChecked()) {
                            // 保存密码
                            StSharedPreferenceUtil.getInstance(LoginActivity.this).setString("password", pwd);

                            // 保存时间
                            StSharedPreferenceUtil.getInstance(LoginActivity.this).setLong(PWD_SAVE_TIME, System.currentTimeMillis());
                        } else {
                            // 清除密码
                            StSharedPreferenceUtil.getInstance(LoginActivity.this).setString("password", "");

                            // 清除时间
                            StSharedPreferenceUtil.getInstance(LoginActivity.this).setLong(PWD_SAVE_TIME, 0L);
                        }
                    }

                }).login(usr, pwd, new StUuidFactory(this).getDeviceUuid().toString());
    }

    /**
     * 跳转到主页面
     */
    private void jumpToMainActivity() {
        // Opens the main screen after a 100 ms delay on mHandler, then closes this one.
        mHandler.postDelayed(() -> openMainActivity(), 100);
    }

    private void openMainActivity() {
        MainActivity.startActivity(this);
        finish();
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets callers without an activity context start the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
