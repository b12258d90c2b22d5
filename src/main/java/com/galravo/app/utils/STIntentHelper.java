/*
 * Builds the explicit intent that starts the screen-recording service, packing the screen-capture
 * permission result and the recording options as extras.
 */
package com.galravo.app.utils;

import android.app.Activity;
import android.content.Intent;

import com.galravo.sdk.screen.service.STCodecRecordService;

public class STIntentHelper {

    /**
     * 创建启动录屏服务的意图
     * @param activity
     * @param code  录屏权限请求返回的结果码
     * @param data  录屏权限请求返回的数据
     * @param screenVideoPath 录屏视频文件路径
     * @param mainVideoFilePath 主视频文件路径
     * @param isAudioRecord 是否要音频录制
     * @param isNeedVideoComposed 是否需要合成视频
     * @return
     */
    public static Intent getSTCodecRecordService(Activity activity, int code, Intent data,
                                                 String screenVideoPath, String mainVideoFilePath,
                                                 boolean isAudioRecord, boolean isNeedVideoComposed) {
        // The extras are stored under fixed string keys, so any reader must use the same names;
        // data is the permission result Intent, passed through as given.
        Intent serviceIntent = new Intent(activity, STCodecRecordService.class);
        serviceIntent.putExtra("code", code);
        serviceIntent.putExtra("data", data);
        serviceIntent.putExtra("screenVideoPath", screenVideoPath);
        serviceIntent.putExtra("mainVideoFilePath", mainVideoFilePath);
        serviceIntent.putExtra("isAudioRecord", isAudioRecord);
        serviceIntent.putExtra("isNeedVideoComposed", isNeedVideoComposed);
        return serviceIntent;
    }
}
