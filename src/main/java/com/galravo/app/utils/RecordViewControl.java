/*
 * Drives two kinds of recording-screen view effects, chosen by type at construction. The show/hide
 * kind takes a panel, an optional background view and a toggle image through chained setters.
 * change, changeToHide and changeToShow flip the showHide flag, then animate the panel, swap the
 * toggle icon and recolor the background. The blink kind fades one view's alpha in and out without
 * end, and destroy resets the views, drops the references and cancels both animations.
 */
package com.galravo.app.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.galravo.zxbc.R;

/**
 * 录制界面可收缩/展开的视图控制和闪烁视图控制
 */

public class RecordViewControl {

    public static final int TYPE_SHOW_HIDE_VIEW = 1;
    public static final int TYPE_BLINK_VIEW = 2;
    /**
     * Used as the background while the panel is shown; bgRes is used while the panel is hidden or
     * the background view is not visible.
     */
    private final int transRes = com.galreza.cv.R.color.transparent;
    private final int hideRes = R.drawable.ic_record_mask_hide_control;
    private final int showRes = R.drawable.ic_record_mask_show_control;
    private int bgRes = R.drawable.bg_little_phase_ask;
    /**
     * true means the panel is shown; reset and updateShowHideView keep the panel, icon and
     * background in line with it.
     */
    private boolean showHide = true;
    private final int type;
    private View hideView;//隐藏的视图
    private View showBgView;//显示的背景
    private ImageView showHideControl;//显示隐藏切换控制的图片
    private ScaleAnimation showHideAnim;//显示隐藏切换的缩放动画
    private View blinkView;
    private ObjectAnimator blinkAnima;

    public RecordViewControl(int type) {
        this.type = type;
    }

    public static RecordViewControl createShowHide() {
        return new RecordViewControl(TYPE_SHOW_HIDE_VIEW);
    }

    /**
     * The animation starts at once and keeps running until destroy cancels it.
     */
    public static RecordViewControl createStartBlink(View blinkView) {
        RecordViewControl control = new RecordViewControl(TYPE_BLINK_VIEW);
        control.setBlinkView(blinkView);
        control.startBlink();
        return control;
    }

    public RecordViewControl setBgRes(int bgRes) {
        this.bgRes = bgRes;
        return this;
    }

    public RecordViewControl setHideView(View hideView) {
        this.hideView = hideView;
        return this;
    }

    public RecordViewControl setShowBgView(View showBgView) {
        this.showBgView = showBgView;
        return this;
    }

    public RecordViewControl setShowHideControl(ImageView showHideControl) {
        // Only the show/hide kind keeps this control. It is made visible with the hide icon to
        // match the initial shown state, and blink controls ignore it.
        if (type == TYPE_SHOW_HIDE_VIEW) {
            this.showHideControl = showHideControl;
            showHideControl.setVisibility(View.VISIBLE);
            showHideControl.setImageResource(hideRes);
        }
        return this;
    }

    public RecordViewControl setBlinkView(View blinkView) {
        this.blinkView = blinkView;
        return this;
    }

    public void destroy() {
        // reset runs first, while the view references still exist, so the panel is left visible
        // and the background transparent.
        reset();
        hideView = null;
        showBgView = null;
        if (showHideAnim != null) {
            showHideAnim.cancel();
        }
        blinkView = null;
        if (blinkAnima != null) {
            blinkAnima.cancel();
        }
    }

    private void showBgViewVisibilityChange() {
        if (showBgView != null) {
            // The background is transparent only while the panel is shown and the background view
            // is itself VISIBLE; otherwise it gets bgRes.
            boolean transparent = showHide;
            if (showBgView.getVisibility() != View.VISIBLE) {
                transparent = false;
            }
            showBgView.setBackgroundResource(transparent ? transRes : bgRes);
        }
    }

    private void updateShowHideView() {
        if (hideView != null) {
            // Any running animation is cancelled before a new one starts, so two never act on the
            // panel at once.
            if (showHideAnim != null) {
                showHideAnim.cancel();
            }
            float fromX = showHide ? 0f : 1f;
            float toX = showHide ? 1f : 0f;
            // Scales only along x with the pivot at the view's right edge, so over 400 ms the
            // panel grows out from its right side or shrinks toward it.
            showHideAnim = new ScaleAnimation(
                    fromX, toX, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
            showHideAnim.setDuration(400);
            showHideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //动画结束后再设置可见性
                    if (hideView != null) {
                        hideView.setVisibility(showHide ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            hideView.startAnimation(showHideAnim);
        }
        if (showHideControl != null) {
            // The icon shows the action the next tap performs: the hide icon while shown and the
            // show icon while hidden.
            showHideControl.setImageResource(showHide ? hideRes : showRes);
        }
        showBgViewVisibilityChange();
    }

    /**
     * 改变为隐藏
     */
    public void autoHideWhenShowBgView() {
        changeToHide();
    }

    /**
     * 切换（隐藏显示切换）
     * @return true 当前显示
     */
    public boolean change() {
        showHide = !showHide;
        updateShowHideView();
        return showHide;
    }

    /**
     * 改变为隐藏
     */
    public void changeToHide() {
        if (!showHide) {//已经隐藏
            return;
        }
        showHide = false;
        updateShowHideView();
    }

    public void changeToShow() {
        if (showHide) {//已经显示
            return;
        }
        showHide = true;
        updateShowHideView();
    }

    public void reset() {
        // Only the show/hide kind has state to restore; the toggle image is hidden here, and
        // setShowHideControl shows it again.
        if (type == TYPE_SHOW_HIDE_VIEW) {
            showHide = true;
            if (hideView != null) {
                hideView.setVisibility(View.VISIBLE);
            }
            if (showBgView != null) {
                showBgView.setBackgroundResource(transRes);
            }
            if (showHideControl != null) {
                showHideControl.setVisibility(View.GONE);
            }
        }
    }

    public void startBlink() {
        // Alpha runs from 1 to 0 in 1000 ms and then reverses, without end, so one full fade out
        // and back in takes 2 seconds.
        blinkAnima = ObjectAnimator.ofFloat(blinkView, "alpha", 1.0f, 0.0f);
        blinkAnima.setDuration(1000);//闪烁时间间隔
        blinkAnima.setRepeatCount(ObjectAnimator.INFINITE);//设置动画重复次数
        blinkAnima.setRepeatMode(ObjectAnimator.REVERSE);//动画重复模式
        blinkAnima.start();
    }
}
