/*
 * Glide Target that passes every lifecycle and loading callback on to another Target, so a
 * subclass can override single callbacks and keep the rest. Each call is skipped when the wrapped
 * target is null. The request is also kept in the wrapper, so getRequest works without the wrapped
 * target.
 */
package com.galravo.app.largeImageView;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

/**
 * glide Target 封装，转发给被包装的 Target
 */
public class WrappingTarget<Z> implements Target<Z> {
    /**
     * May be null; every forwarding method checks it first, so a null target turns each callback
     * into a no-op.
     */
    protected final Target<Z> target;

    public WrappingTarget(Target<Z> target) {
        this.target = target;
    }

    private Request request;

    /**
     * Answers from the wrapper's own field, not the wrapped target, so it returns what setRequest
     * last stored, or null before any call.
     */
    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        if (target != null) {
            target.getSize(cb);
        }
    }

    @Override
    public void onDestroy() {
        if (target != null) {
            target.onDestroy();
        }
    }

    @Override
    public void onLoadCleared(Drawable errorDrawable) {
        if (target != null) {
            target.onLoadCleared(errorDrawable);
        }
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        if (target != null) {
            target.onLoadFailed(e, errorDrawable);
        }
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        if (target != null) {
            target.onLoadStarted(placeholder);
        }
    }

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {
        if (target != null) {
            target.onResourceReady(resource, glideAnimation);
        }
    }

    @Override
    public void onStart() {
        if (target != null) {
            target.onStart();
        }
    }

    @Override
    public void onStop() {
        if (target != null) {
            target.onStop();
        }
    }

    @Override
    public void setRequest(Request request) {
        // Stored before forwarding, so getRequest sees the new request even when target is null.
        this.request = request;
        if (target != null) {
            target.setRequest(request);
        }
    }


}
