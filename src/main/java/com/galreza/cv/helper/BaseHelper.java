/*
 * Base for helpers that do work on worker threads and report back through a Handler. Workers post
 * message codes to handler, and BaseHandler.handleMessage dispatches each code to a hook on the
 * helper. The hooks run on the thread whose looper the handler was bound to. onStart,
 * reportNetworkFailure and reportFileError forward to the listener with fixed codes. The progress,
 * success, cancel and completion hooks do nothing until a subclass overrides them.
 */
package com.galreza.cv.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galreza.cv.result.BaseResult;
import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.base.util.StNetUtil;

import java.lang.ref.WeakReference;

/**
 * 基本帮助类，处理子线程返回值
 */
public class BaseHelper {
    protected BaseHandler handler;
    protected IStBaseListener listener;
    protected Context context;

    protected boolean taskInterrupted;

    protected BaseHelper(Context context) {
        this.context = context;
        // Handler's no-argument constructor binds to the calling thread's Looper, so a helper must
        // be created on a thread that has one.
        this.handler = new BaseHandler(context, this);
    }

    protected BaseHelper setListener(IStBaseListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 上报网络请求错误
     */
    protected void reportNetworkFailure() {
        if (null != listener) {
            // Connectivity is rechecked when the failure is reported: if the network is up, the
            // failure is treated as a timeout (9004); otherwise it is reported as no network
            // (9001).
            boolean available = StNetUtil.isNetworkAvailable(context);
            if (available) {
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

    /**************************************************************子线程处理方法*****************************************************************************/

    protected void onStart() {
        if (null != listener) {
            listener.onStart();
        }
    }

    protected void onProgress(int progress) {
    }

    protected void onSuccess2() {

    }

    protected void onCanceled() {

    }

    protected void onCompletion(BaseResult baseResult) {

    }

    /**************************************************************处理网络是否可用*****************************************************************************/

    /**
     * 检查网络是否可用
     *
     * @return 网络是否可用标志
     */
    protected boolean checkNetwork() {
        // With no listener set, the check is skipped and true is returned even when offline.
        if (null != listener) {
            if (!StNetUtil.isNetworkAvailable(context)) {
                listener.onFailure(9001L, "无网络，请检查后重试");
                return false;
            }
        }
        return true;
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
        /**
         * Only the context is held weakly; the helper, and through it the listeners, are held
         * strongly.
         */
        private final WeakReference<Context> reference;
        private final BaseHelper baseHelper;

        public BaseHandler(Context context, BaseHelper baseHelper) {
            this.reference = new WeakReference<>(context);
            this.baseHelper = baseHelper;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the weakly held context has been cleared are dropped
            // without calling any hook.
            if (null == reference.get()) {
                return;
            }
            // Codes not listed below are ignored.
            switch (msg.what) {
                case START:
                    baseHelper.onStart();
                    break;
                case PROGRESS:
                    // PROGRESS must carry an Integer in obj; a null obj would throw when unboxed.
                    baseHelper.onProgress((Integer) msg.obj);
                    break;
                case SUCCESS:
                    baseHelper.onSuccess2();
                    break;
                case CANCELED:
                    baseHelper.onCanceled();
                    break;
                case COMPLETION:
                    // COMPLETION must carry a BaseResult, which subclasses then cast to their own
                    // result type.
                    baseHelper.onCompletion((BaseResult) msg.obj);
                    break;
                case FAILURE:
                    baseHelper.reportNetworkFailure();
                    break;
                case FILE_ERROR:
                    baseHelper.reportFileError();
                    break;
            }
        }
    }

    public boolean isTaskInterrupted() {
        return taskInterrupted;
    }

    public BaseHelper setTaskInterrupted(boolean taskInterrupted) {
        this.taskInterrupted = taskInterrupted;
        return this;
    }
}
