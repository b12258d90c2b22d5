/*
 * Merges a video file and an audio file into one output file by running an ffmpeg command on a
 * pool thread. It reports start, progress, success and failure through IRemoteCreateVideoListener
 * via a Handler. setParams must supply all three paths before startCreate. runFfmpegCreate posts
 * message 1, registers a progress callback that turns the processed size into a percentage, runs
 * the command, and posts 2 or 3 depending on the exit code. RemoteCreateVideoHandler turns these
 * messages back into listener calls and drops them once the Activity it holds through a
 * WeakReference is gone.
 */
package com.galravo.sdk.business.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galreza.ffmpeg.cmd.FfmpegCmdUtil;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.listener.IRemoteCreateVideoListener;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 视频合成业务类辅助类，该类主要封装了合成视频的功能
 */
public class RemoteVideoCreateHelper {
    /**
     * ffmpeg合成视频工具类
     */
    private FfmpegCmdUtil ffmpegCmdUtil;

    private IRemoteCreateVideoListener iRemoteCreateVideoListener;

    /**
     * 源视频文件路径
     */
    private String srcVideoPath;


    /**
     * 源音频文件路径
     */
    private String srcAudioPath;

    /**
     * 合成视频的存储完整路径名
     */
    private String dstVideoPath;

    /**
     * 视频合成异步执行辅助类
     */
    private RemoteCreateVideoHandler remoteCreateVideoHandler;

    private RemoteVideoCreateHelper(Activity context) {
        // The Handler is built without an explicit Looper, so it binds to the Looper of the
        // calling thread. config must therefore run on a thread that has one, and the listener
        // calls happen on that thread.
        remoteCreateVideoHandler = new RemoteCreateVideoHandler(context, this);
        ffmpegCmdUtil = new FfmpegCmdUtil();
    }

    public static RemoteVideoCreateHelper config(Activity context) {
        return new RemoteVideoCreateHelper(context);
    }

    /**
     * Only one listener is kept. Each report checks it for null, so a merge without a listener
     * runs silently.
     */
    public RemoteVideoCreateHelper setListener(IRemoteCreateVideoListener iRemoteCreateVideoListener) {
        this.iRemoteCreateVideoListener = iRemoteCreateVideoListener;
        return this;
    }

    public RemoteVideoCreateHelper setParams(String srcVideoPath, String srcAudioPath, String dstVideoPath) {
        this.srcVideoPath = srcVideoPath;
        this.srcAudioPath = srcAudioPath;
        this.dstVideoPath = dstVideoPath;
        return this;
    }

    /**
     * 状态视频合成上报，主要为上报的开始状态
     */
    private void createStart() {
        if (iRemoteCreateVideoListener != null) {
            iRemoteCreateVideoListener.onCreateStart();
        }
    }

    /**
     * 状态视频合成上报，主要为上报的状态成功状态
     */
    private void createSuccess() {
        if (iRemoteCreateVideoListener != null) {
            iRemoteCreateVideoListener.onCreateSuccess();
        }
    }

    /**
     * 状态视频合成上报，主要为上报的状态失败的状态
     */
    private void createFail() {
        if (iRemoteCreateVideoListener != null) {
            iRemoteCreateVideoListener.onCreateFail();
        }
    }

    /**
     * 状态视频合成上报，主要为上报的的进度状态，注意这里是百分比
     */
    private void createProgress(int progress) {
        if (iRemoteCreateVideoListener != null) {
            iRemoteCreateVideoListener.onCreateProgress(progress);
        }
    }

    /**
     * 进度更新上报百分数
     *  @param totalSize 合成文件总大小
     * @param pastSize  已完成大小
     */
    private void reportProgress(int totalSize, int pastSize) {

        // pastSize and totalSize must be in the same unit, KB here. For example, a totalSize of
        // 5000 and a pastSize of 2500 give 50. Anything above 100 is capped at 100.
        int progress = pastSize * 100 / totalSize;
        if (progress > 100) {
            progress = 100;
        }
        CLog.e("文件总大小" + totalSize + "  已完成大小" + pastSize + " 进度为" + progress + "%");
        // The percentage travels as a boxed Integer in obj and is unboxed when message 4 is
        // handled.
        remoteCreateVideoHandler.obtainMessage(4, progress).sendToTarget();

    }

    /**
     * ffmpeg命令合成视频
     */
    private void runFfmpegCreate() {

        remoteCreateVideoHandler.obtainMessage(1).sendToTarget();

        File audio = new File(srcAudioPath);
        File video = new File(srcVideoPath);
        // 源文件总大小，单位为byte，除以1024表示以KB为单位
        int totalSize = (int) ((audio.length() + video.length()) / 1024);

        // 监听合成进度
        FfmpegCmdUtil.setListener(pastSize -> reportProgress(totalSize, pastSize));

        // The video stream is copied unchanged (-c:v copy), while the audio is re-encoded to AAC
        // with "-strict experimental" passed to the encoder.
        String command = String.format("ffmpeg -i %s -i %s -c:v copy -c:a aac -strict experimental %s", srcVideoPath, srcAudioPath, dstVideoPath);
        // The command is split on single spaces, so a path containing a space would become several
        // arguments. All three paths must be free of spaces.
        String[] commands = command.split(" ");

        // Blocks this pool thread until ffmpeg finishes. 0 counts as success, and any other value
        // as failure.
        int result = ffmpegCmdUtil.exec(commands.length, commands);

        if (0 == result) {
            remoteCreateVideoHandler.obtainMessage(2).sendToTarget();
        } else {
            remoteCreateVideoHandler.obtainMessage(3).sendToTarget();
        }
    }

    /**
     * 启动合成
     */
    public void startCreate() {
        // Returns at once; the outcome arrives later through the listener via the handler.
        StThreadPoolUtil.getInstance().execute(this::runFfmpegCreate);
    }

    /**
     * 合成视频异步处理辅助类
     */
    protected static class RemoteCreateVideoHandler extends Handler {
        /**
         * 宿主上下文，避免内存泄漏采用弱引用
         */
        private WeakReference<Context> reference;

        /**
         * 合成业务类对象
         */
        private RemoteVideoCreateHelper mRemoteVideoCreateHelper;

        RemoteCreateVideoHandler(Context context, RemoteVideoCreateHelper remoteVideoCreateHelper) {
            reference = new WeakReference<>(context);
            mRemoteVideoCreateHelper = remoteVideoCreateHelper;
        }

        @Override
        public void handleMessage(Message message) {
            Context context = reference.get();
            // Once the Activity has been collected, each message is dropped and no listener call
            // follows.
            if (context == null) {
                return;
            }
            // 1开始，2成功，3失败，4进度
            switch (message.what) {
                case 1:
                    mRemoteVideoCreateHelper.createStart();
                    break;
                case 2:
                    mRemoteVideoCreateHelper.createSuccess();
                    break;
                case 3:
                    mRemoteVideoCreateHelper.createFail();
                    break;
                case 4:
                    // obj is the Integer posted by reportProgress.
                    mRemoteVideoCreateHelper.createProgress((int) message.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
