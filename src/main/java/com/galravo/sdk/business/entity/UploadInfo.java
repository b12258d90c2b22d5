/*
 * Gathers the state of one video upload: course id, customer, progress flag, video length, size
 * and storage URL, the source file, the last recorded Video, the order record id, speech length,
 * an interrupt flag and the two remote-viewing start flags. Setters return this for chaining, and
 * getLastVideo is the only accessor that does more than return its field.
 */
package com.galravo.sdk.business.entity;

import java.io.File;
import java.io.Serializable;

public class UploadInfo implements Serializable {

    /**
     * 课程ID
     */
    private int rciId;
    /**
     * 客户姓名
     */
    private String customerName;
    /**
     * 进度标志
     */
    private int progress;
    /**
     * 视频时长
     */
    private long videoDuration;
    /**
     * 视频大小
     */
    private String videoSize;
    /**
     * oss地址
     */
    private String videoOssUrl;
    /**
     * 视频文件
     */
    private File srcFile;
    /**
     * 最后一段视频
     */
    private Video lastVideo;
    /**
     * 文件投保单号
     */
    private long orderRecordId;
    /**
     * TTS语音长度
     */
    private int duration;

    /**
     * 中断标志
     */
    private boolean isInterrupted;

    /**
     * 1-新增远程观看页面开始时间戳标志位（A表）
     */
    private int aStartTime;
    /**
     * 3-新增远程观看页面开始时间戳标志位（B表）
     */
    private int bStartTime;

    /**
     * Marks the upload as coming from a remote video session; false until setRemoteVideo(true) is
     * called.
     */
    private boolean remoteVideo;


    public String getCustomerName() {
        return customerName;
    }

    public int getDuration() {
        return duration;
    }

    public Video getLastVideo() {
        // Never returns null: with no last video set it builds a new Video whose index is -1, the
        // same value Video.json2Video uses when videoIndex is missing, so callers can compare
        // indices directly. The fallback is created anew on each call, so changes made to it are
        // not kept.
        return lastVideo == null ? new Video().setVideoIndex(-1) : lastVideo;
    }

    public long getOrderRecordId() {
        return orderRecordId;
    }

    public int getProgress() {
        return progress;
    }

    public int getRciId() {
        return rciId;
    }

    public File getSrcFile() {
        return srcFile;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public String getVideoOssUrl() {
        return videoOssUrl;
    }

    public String getVideoSize() {
        return videoSize;
    }


    public int getaStartTime() {
        return aStartTime;
    }

    public int getbStartTime() {
        return bStartTime;
    }

    /**
     * Reads the interrupt flag set through setInterrupted; it starts false.
     */
    public boolean isInterrupted() {
        return isInterrupted;
    }

    public boolean isRemoteVideo() {
        return remoteVideo;
    }

    public UploadInfo setCustomerName(String customerName) {
        this.customerName = customerName;
        return this;
    }

    public UploadInfo setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public UploadInfo setInterrupted(boolean interrupted) {
        isInterrupted = interrupted;
        return this;
    }

    public UploadInfo setLastVideo(Video lastVideo) {
        this.lastVideo = lastVideo;
        return this;
    }


    public UploadInfo setOrderRecordId(long orderRecordId) {
        this.orderRecordId = orderRecordId;
        return this;
    }

    public UploadInfo setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public UploadInfo setRciId(int rciId) {
        this.rciId = rciId;
        return this;
    }


    public UploadInfo setRemoteVideo(boolean remoteVideo) {
        this.remoteVideo = remoteVideo;
        return this;
    }

    /**
     * Stores the File reference only; nothing here checks that the file exists.
     */
    public UploadInfo setSrcFile(File srcFile) {
        this.srcFile = srcFile;
        return this;
    }

    public UploadInfo setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
        return this;
    }

    public UploadInfo setVideoOssUrl(String videoOssUrl) {
        this.videoOssUrl = videoOssUrl;
        return this;
    }

    public UploadInfo setVideoSize(String videoSize) {
        this.videoSize = videoSize;
        return this;
    }

    public UploadInfo setaStartTime(int aStartTime) {
        this.aStartTime = aStartTime;
        return this;
    }

    public UploadInfo setbStartTime(int bStartTime) {
        this.bStartTime = bStartTime;
        return this;
    }
}
