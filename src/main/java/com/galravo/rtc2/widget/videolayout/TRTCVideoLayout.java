/*
 * Inflates trtc_video_layout into this FrameLayout and keeps its video view and overlays. The show
 * and dismiss methods switch each overlay's visibility on its own, except that showLogo also hides
 * the loading bar. Callers render into the TXCloudVideoView returned by getVideoView. After
 * setMoveable(true), touches move the whole slot by translation instead of reaching the normal
 * handling.
 */
package com.galravo.rtc2.widget.videolayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravo.zxbc.R;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * One user's slot: the video view with its loading, reconnecting, logo, role and network overlays.
 * A moveable slot follows the finger.
 */
public class TRTCVideoLayout extends FrameLayout {
    private final TXCloudVideoView mVideoView;
    private final ProgressBar mPbLoading;
    private final TextView mTvReloading;
    private final ImageView mIvLogo;
    private final TextView mTvRoleInfo;
    private final TextView mTvNetwork;
    /**
     * Off by default, so touches go to the normal FrameLayout handling.
     */
    private boolean mMoveable;
    /**
     * The last raw screen position of the finger. Raw coordinates are used because the view itself
     * moves under the finger.
     */
    private float mLastX, mLastY;

    public TRTCVideoLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.trtc_video_layout, this, true);
        mVideoView = findViewById(R.id.trtc_cloud_view);
        mPbLoading = findViewById(R.id.trtc_pb_loading);
        mTvReloading = findViewById(R.id.trtc_tv_reloading);
        mIvLogo = findViewById(R.id.trtc_iv_logo);
        mTvRoleInfo = findViewById(R.id.trtc_tv_role_info);
        mTvNetwork = findViewById(R.id.trtc_tv_network);
    }

    public TXCloudVideoView getVideoView() {
        return mVideoView;
    }

    public void setMoveable(boolean moveable) {
        mMoveable = moveable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mMoveable) {
            return super.onTouchEvent(event);
        }
        // Only move events translate the slot. Down and up events just record the position, so the
        // first move is measured from where the finger touched down.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            setTranslationX(getTranslationX() + event.getRawX() - mLastX);
            setTranslationY(getTranslationY() + event.getRawY() - mLastY);
        }
        mLastX = event.getRawX();
        mLastY = event.getRawY();
        // Consuming every event, including the down event, is what keeps the following move events
        // coming to this view.
        return true;
    }

    public void showLoading() {
        mPbLoading.setVisibility(VISIBLE);
    }

    public void dismissLoading() {
        mPbLoading.setVisibility(GONE);
    }

    /** Shows the image instead of a picture; the slot has no user. */
    public void showLogo(int resId) {
        mIvLogo.setImageResource(resId);
        mIvLogo.setVisibility(VISIBLE);
        mPbLoading.setVisibility(GONE);
    }

    /** Shows the text over the slot while a user's picture is away. */
    public void showReloading(String text) {
        mTvReloading.setText(text);
        mTvReloading.setVisibility(VISIBLE);
    }

    public void dismissReloading() {
        mTvReloading.setVisibility(GONE);
    }

    /** 1 excellent ... 5 very bad, 6 down; 0 unknown hides the mark. */
    public void updateNetworkQuality(int quality) {
        // The quality indexes the string array directly. With quality 3 the mark shows names[3];
        // 0, negative values and values past the end of the array hide it.
        String[] names = getResources().getStringArray(R.array.trtc_network_quality);
        mTvNetwork.setVisibility(quality > 0 && quality < names.length ? View.VISIBLE : View.GONE);
        if (quality > 0 && quality < names.length) {
            mTvNetwork.setText(names[quality]);
        }
    }

    public void showRoleInfo(String roleInfo) {
        mTvRoleInfo.setText(roleInfo);
        mTvRoleInfo.setVisibility(VISIBLE);
    }

    public void dismissRoleInfo() {
        mTvRoleInfo.setVisibility(GONE);
    }
}
