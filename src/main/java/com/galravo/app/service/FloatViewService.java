package com.galravo.app.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import com.galravo.base.util.StScreenUtil;
import com.galravo.rtc2.render.MyTextureView;
import com.tencent.trtc.TRTCCloudDef;

/**
 * A small window floating over every screen, showing the speaker's video while another screen
 * (the signing pad) covers the room. It shows while the service is bound; the binder takes the
 * frames to draw. Without the permission to draw over other apps nothing is shown.
 */
public class FloatViewService extends Service {
    private WindowManager mWindowManager;
    private MyTextureView mTextureView;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mTextureView = new MyTextureView(this, null);
        // The same 16:9 size as the room's small video: a third of the screen high.
        int height = StScreenUtil.getScreenHeight(this) / 3;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(height * 16 / 9, height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        mWindowManager.addView(mTextureView, params);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyFloatViewServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTextureView != null) {
            mWindowManager.removeView(mTextureView);
            mTextureView = null;
        }
    }

    public class MyFloatViewServiceBinder extends Binder {
        /**
         * Draws one frame of the speaker; called on the video thread.
         */
        public void updateSurface(boolean isLocal, TRTCCloudDef.TRTCVideoFrame frame) {
            MyTextureView textureView = mTextureView;
            if (textureView != null) {
                textureView.render(isLocal, frame);
            }
        }
    }
}
