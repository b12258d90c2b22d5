package com.galravo.base.business.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.base.util.StNetUtil;

/**
 * Base of the helpers: the work runs on a pool thread and posts messages to a handler on the main
 * looper, which calls the hooks there. Helpers may be built on any thread.
 * <p>
 * Messages: 1 start, 2 progress (an Integer), 3 success, 4 timeout.
 */
public abstract class StBaseHelper {
    protected final Context context;
    protected final Handler handler;
    private IStBaseListener listener;

    protected StBaseHelper(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper(), msg -> {
            switch (msg.what) {
                case 1:
                    onStart();
                    return true;
                case 2:
                    onProgress((Integer) msg.obj);
                    return true;
                case 3:
                    onSuccess();
                    return true;
                case 4:
                    onTimeout();
                    return true;
                default:
                    return false;
            }
        });
    }

    /**
     * The listener that receives onStart and the failures reported here. It may be null.
     */
    protected void registerListener(IStBaseListener listener) {
        this.listener = listener;
    }

    /**
     * Without a network, reports 9001 to the listener.
     *
     * @return whether the network is available
     */
    protected boolean checkNetwork() {
        if (!StNetUtil.isNetworkAvailable(context)) {
            if (listener != null) {
                listener.onFailure(9001L, "无网络，请检查后重试");
            }
            return false;
        }
        return true;
    }

    /**
     * For an empty path, reports 9003 to the listener.
     *
     * @return whether the path is usable
     */
    protected boolean checkFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            if (listener != null) {
                listener.onFailure(9003L, "文件路径异常");
            }
            return false;
        }
        return true;
    }

    protected void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Does nothing by default.
     */
    protected void onProgress(int progress) {
    }

    /**
     * Does nothing by default.
     */
    protected void onSuccess() {
    }

    /**
     * A failed request: 9004 while the network is up, otherwise 9001.
     */
    protected void onTimeout() {
        if (listener != null) {
            if (StNetUtil.isNetworkAvailable(context)) {
                listener.onFailure(9004L, "网络超时");
            } else {
                listener.onFailure(9001L, "无网络，请检查后重试");
            }
        }
    }
}
