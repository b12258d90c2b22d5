/*
 * Launch screen that shows a logo and, on each resume, requests external storage read and write
 * permissions before moving on. If they are granted it waits 200 ms, opens the login screen and
 * finishes itself. If they are denied it shows a toast and finishes.
 */
package com.galravo.app.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.widget.ImageView;

import com.galravo.base.activity.StBaseActivity;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.helper.EnvironmentHelper;
import com.galravo.zxbc.R;

/**
 * 启动页
 */
public class SplashActivity extends BaseActivity {


    private ImageView ivLogo;

    @Override
    protected void bindListeners() {

    }


    private void goToLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This flag means an existing task was brought forward, so the splash closes at once
        // without repeating the permission check and the login jump.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        checkEffectivePermission();
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * 检测有效权限
     */
    private void checkEffectivePermission() {
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        checkPermissions(permissions,new StBaseActivity.IPermissionRequestListener() {
            @Override
            public void onPermissionsDenied(String[] deniedPermissions) {
                 StToastUtil.showShort(SplashActivity.this, "请前往打开文件存储权限");
                //回退
                finish();
            }

            @Override
            public void onPermissionsGranted() {
                jumpToLoginPage();
            }
        });
    }

    public void jumpToLoginPage() {
        new Handler().postDelayed(() -> {
            goToLoginActivity();
        }, 200);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }


    @Override
    protected void initViews() {
        ivLogo = findViewById(R.id.iv_logo);
        // The logo depends on whether the environment URL equals one fixed address; any other URL
        // gets the default logo.
        ivLogo.setBackgroundResource(EnvironmentHelper.getUrl().equals("https://video-platform.example/tenant/") ? R.drawable.ic_logo_show : R.drawable.ic_logo);
    }

}
