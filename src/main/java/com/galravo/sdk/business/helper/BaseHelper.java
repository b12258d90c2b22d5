/*
 * Gives request helpers a common way to run work on pool threads and report back to one listener
 * on the main thread. A subclass registers its listener, gates a request with canRequest and
 * checkParam, then posts message codes to mHandler. BaseHandler turns each code into a call on the
 * helper's hooks. Base hooks either forward to the base listener with a fixed code (9001, 9003 or
 * 9004) or do nothing until a subclass overrides them.
 */
package com.galravo.sdk.business.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.base.util.StNetUtil;
import com.galravo.sdk.business.result.BaseResult;

import java.lang.ref.WeakReference;

/**
 * 基本帮助类，处理子线程返回值
 * <p>
 * Work runs on pool threads and reports back through mHandler, which is bound to the main looper,
 * so a helper may be built on any thread and its listener is always called on the main thread.
 * Messages: 1 start, 2 progress (Integer), 3 success, 4 failed request, 6 result, 7 file error.
 */
public abstract class BaseHelper {
    /**
     * Created in the constructor; pool threads post messages through it, and it keeps a strong
     * reference back to this helper.
     */
    protected BaseHandler mHandler;
    /**
     * Null until registerListener runs; every base report checks it, so with no listener, failures
     * reach no one.
     */
    private IStBaseListener listener;
    protected Context mContext;

    /**
     * Only stored here. Subclasses read it to stop their own work.
     */
    protected boolean taskInterrupted;

    protected BaseHelper(Context context) {
        this.mContext = context;
        // The handler holds the context only weakly and drops every message once that context is
        // collected.
        this.mHandler = new BaseHandler(context, this);
    }

    /**
     * Subclasses call this from their addListener and also keep their own typed copy of the
     * listener.
     */
    protected BaseHelper registerListener(IStBaseListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 检查网络是否可用
     * <p>
     * The offline check only runs when a listener is set. With none, this returns true even
     * without a network.
     *
     * @return 是否可以发起请求
     */
    protected boolean canRequest() {
        if (null != listener) {
            if (!StNetUtil.isNetworkAvailable(mContext)) {
                listener.onFailure(9001L, "无网络，请检查后重试");
                return false;
            }
        }
        return true;
    }

    /**
     * 检查文件路径
     *
     * @return 路径是否可用
     */
    protected boolean checkParam(String filePath) {
        // Null and an empty path both fail here, and the 9003 report happens at once on the
        // calling thread, not through the handler.
        if (TextUtils.isEmpty(filePath)) {
            reportFileError();
            return false;
        }
        return true;
    }

    /**
     * 上报网络请求错误
     */
    protected void reportNetworkFailure() {
        if (null != listener) {
            // Connectivity is checked when the failure is reported: a null result while online
            // becomes 9004, and the same result while offline becomes 9001.
            if (StNetUtil.isNetworkAvailable(mContext)) {
                listener.onFailure(9004L, "网络超时");
            } else {
                listener.onFailure(9001L, "无网络，请检查后重试");
            }
        }
    }

    /**
     * 上报文件路径转换错误
     */
    protected void reportFileError() {
        if (null != listener) {
            listener.onFailure(9003L, "文件路径异常");
        }
    }

    /**************************************************************主线程回调*****************************************************************************/

    protected void onStart() {
        if (null != listener) {
            listener.onStart();
        }
    }

    /**
     * Message codes whose hook a subclass does not override are still consumed, with no callback.
     */
    protected void onProgress(int progress) {
    }

    protected void onSuccess() {
    }

    protected void onCanceled() {
    }

    protected void handleResult(BaseResult result) {
    }

    public boolean isTaskInterrupted() {
        return taskInterrupted;
    }

    public BaseHelper setTaskInterrupted(boolean taskInterrupted) {
        this.taskInterrupted = taskInterrupted;
        return this;
    }

    /**************************************************************Handler*****************************************************************************/

    public static class BaseHandler extends Handler {
        public static final int START = 0x01;
        public static final int PROGRESS = 0x02;
        public static final int SUCCESS = 0x03;
        public static final int FAILURE = 0x04;
        public static final int CANCELED = 0x05;
        public static final int COMPLETION = 0x06;
        public static final int FILE_ERROR = 0x07;
        private final WeakReference<Context> reference;
        private final BaseHelper baseHelper;

        public BaseHandler(Context context, BaseHelper baseHelper) {
            // The handler binds to the main looper explicitly, so the thread that builds the
            // helper does not matter.
            super(Looper.getMainLooper());
            this.reference = new WeakReference<>(context);
            this.baseHelper = baseHelper;
        }

        @Override
        public void handleMessage(Message msg) {
            // If the context is gone, start, progress, result and failure messages are all
            // discarded.
            if (null == reference.get()) {
                return;
            }
            switch (msg.what) {
                case START:
                    baseHelper.onStart();
                    break;
                case PROGRESS:
                    // A PROGRESS message must carry an Integer; a null obj would throw when
                    // unboxed to int.
                    baseHelper.onProgress((Integer) msg.obj);
                    break;
                case SUCCESS:
                    baseHelper.onSuccess();
                    break;
                case CANCELED:
                    baseHelper.onCanceled();
                    break;
                case COMPLETION:
                    // A COMPLETION message must carry a BaseResult; subclasses cast it further to
                    // their own result type.
                    baseHelper.handleResult((BaseResult) msg.obj);
                    break;
                case FAILURE:
                    // A FAILURE message carries no object; the error code is chosen by
                    // reportNetworkFailure.
                    baseHelper.reportNetworkFailure();
                    break;
                case FILE_ERROR:
                    baseHelper.reportFileError();
                    break;
                default:
                    break;
            }
        }
    }
}
