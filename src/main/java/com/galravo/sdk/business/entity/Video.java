/*
 * Describes one recorded video segment: its phase list, face-detection entries, TTS and
 * self-insurance flags, timing, index and remote-viewing markers. json2Video and video2Json
 * convert between a Video and JSON text through the private key constants, hand each phase to
 * BigPhase for its own conversion, and return null after printing the stack trace on a
 * JSONException. Setters return this so the parser can build the object in one chain. The index
 * orders segments: Order.getLatestVideo picks the highest, and UploadInfo uses -1 when there is
 * none.
 */
package com.galravo.sdk.business.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Serializable {

    /**
     * Starts empty, while doubleFaceDetectionList starts null until it is set.
     */
    private List<BigPhase> bigPhaseList = new ArrayList<>();

    private List<String> doubleFaceDetectionList;

    private int insureSelf;

    private int needTts;

    private long orderRecordId;

    private boolean remoteVideo;

    //0,1,2...
    private long videoIndex;

    private boolean videoCompleted;

    private long videoBeginTime;

    private long videoDuration;

    /**
     * 课程ID
     */
    private int rciId;
    /**
     * 1-新增远程观看页面开始时间戳标志位（A表）
     */
    private int aStartTime;
    /**
     * 3-新增远程观看页面开始时间戳标志位（B表）
     */
    private int bStartTime;

    /**
     * Several keys differ from the field names, for example twoPersonDetectList for
     * doubleFaceDetectionList, recordBeginTime for videoBeginTime and recordingTime for
     * videoDuration, so renaming a field does not change the JSON format.
     */
    private static final String BIG_PHASE_LIST_STR = "bigPhaseList";
    private static final String DOUBLE_FACE_DETECTION_LIST_STR = "twoPersonDetectList";
    private static final String INSURE_SELF_STR = "insureSelf";
    private static final String NEED_TTS_STR = "needTts";
    private static final String ORDER_RECORD_ID_STR = "orderRecordId";
    private static final String VIDEO_BEGIN_TIME_STR = "recordBeginTime";
    private static final String VIDEO_DURATION_STR = "recordingTime";
    private static final String VIDEO_INDEX_STR = "videoIndex";
    private static final String VIDEO_COMPLETED_STR = "videoCompleted";
    private static final String REMOTE_VIDEO_STR = "remoteVideo";
    private static final String RCI_ID_STR = "rciId";
    private static final String A_START_TIME_STR = "aStartTime";
    private static final String B_START_TIME_STR = "bStartTime";

    /**
     * Returns null at once for null or empty text. bigPhaseList, twoPersonDetectList, needTts,
     * recordBeginTime, recordingTime and insureSelf are required; a missing one throws
     * JSONException, which is caught so null is returned. A missing videoIndex becomes -1, missing
     * flags become false and other optional numbers become 0.
     */
    public static Video json2Video(String str) {
        if (TextUtils.isEmpty(str)) return null;
        try {
            JSONObject json = new JSONObject(str);
            JSONArray phases = json.getJSONArray(Video.BIG_PHASE_LIST_STR);
            List<BigPhase> bigPhaseList = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) {
                // Each array element is taken as text and handed to BigPhase.json2Phase, and
                // whatever that returns is added without checks.
                bigPhaseList.add(BigPhase.json2Phase(phases.getString(i)));
            }
            List<String> doubleFaceDetectionList = new ArrayList<>();
            // The detection list is read as text and parsed as a JSON array; an empty string
            // leaves the list empty, but the key itself must be present.
            if (!TextUtils.isEmpty(json.getString(Video.DOUBLE_FACE_DETECTION_LIST_STR))) {
                JSONArray array = new JSONArray(json.getString(Video.DOUBLE_FACE_DETECTION_LIST_STR));
                for (int i = 0; i < array.length(); i++) {
                    doubleFaceDetectionList.add(array.getString(i));
                }
            }
            return new Video()
                    .setDoubleFaceDetectionList(doubleFaceDetectionList)
                    .setNeedTts(json.getInt(Video.NEED_TTS_STR))
                    .setOrderRecordId(json.optLong(Video.ORDER_RECORD_ID_STR))
                    .setVideoBeginTime(TextUtils.isEmpty(json.getString(Video.VIDEO_BEGIN_TIME_STR)) ? 0 : Long.parseLong(json.getString(Video.VIDEO_BEGIN_TIME_STR)))
                    .setVideoDuration(json.getLong(Video.VIDEO_DURATION_STR))
                    .setBigPhaseList(bigPhaseList)
                    .setInsureSelf(json.getInt(Video.INSURE_SELF_STR))
                    .setRemoteVideo(json.optBoolean(Video.REMOTE_VIDEO_STR, false))
                    .setVideoIndex(json.optLong(Video.VIDEO_INDEX_STR, -1))
                    .setVideoCompleted(json.optBoolean(Video.VIDEO_COMPLETED_STR, false))
                    .setRciId(json.optInt(RCI_ID_STR))
                    .setaStartTime(json.optInt(A_START_TIME_STR))
                    .setbStartTime(json.optInt(B_START_TIME_STR));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both lists must be non-null before calling; json2Video always sets both. Phases are written
     * as the JSON objects built by BigPhase.phase2JsonObject, and the detection list is written as
     * a JSON array.
     */
    public static String video2Json(Video video) {
        try {
            List<String> doubleFaceDetectionList = video.getDoubleFaceDetectionList();
            JSONArray doubleFaceDetectionArr = new JSONArray();
            for (int i = 0; i < doubleFaceDetectionList.size(); i++) {
                doubleFaceDetectionArr.put(doubleFaceDetectionList.get(i));
            }
            List<BigPhase> bigPhaseList = video.getBigPhaseList();
            JSONArray bigPhaseArr = new JSONArray();
            for (int i = 0; i < bigPhaseList.size(); i++) {
                bigPhaseArr.put(BigPhase.phase2JsonObject(bigPhaseList.get(i)));
            }
            return new JSONObject()
                    .put(Video.ORDER_RECORD_ID_STR, video.getOrderRecordId())
                    .put(Video.NEED_TTS_STR, video.getNeedTts())
                    .put(Video.VIDEO_BEGIN_TIME_STR, video.getVideoBeginTime())
                    .put(Video.VIDEO_DURATION_STR, video.getVideoDuration())
                    .put(Video.BIG_PHASE_LIST_STR, bigPhaseArr)
                    .put(Video.DOUBLE_FACE_DETECTION_LIST_STR, doubleFaceDetectionArr)
                    .put(Video.INSURE_SELF_STR, video.getInsureSelf())
                    .put(Video.VIDEO_INDEX_STR, video.getVideoIndex())
                    .put(Video.VIDEO_COMPLETED_STR, video.isVideoCompleted())
                    .put(Video.REMOTE_VIDEO_STR, video.isRemoteVideo())
                    .put(Video.RCI_ID_STR, video.getRciId())
                    .put(Video.A_START_TIME_STR, video.getaStartTime())
                    .put(Video.B_START_TIME_STR, video.getbStartTime())
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<BigPhase> getBigPhaseList() {
        return bigPhaseList;
    }

    public List<String> getDoubleFaceDetectionList() {
        return doubleFaceDetectionList;
    }

    public int getInsureSelf() {
        return insureSelf;
    }

    public int getNeedTts() {
        return needTts;
    }

    public long getOrderRecordId() {
        return orderRecordId;
    }

    public int getRciId() {
        return rciId;
    }

    public long getVideoBeginTime() {
        return videoBeginTime;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public long getVideoIndex() {
        return videoIndex;
    }

    public int getaStartTime() {
        return aStartTime;
    }

    public int getbStartTime() {
        return bStartTime;
    }

    public boolean isBuyingForSelf() {
        // Only code 1 counts as buying for oneself; any other value gives false.
        return insureSelf == 1;
    }

    public boolean isRemoteVideo() {
        return remoteVideo;
    }

    public boolean isTtsOpened() {
        // TTS counts as on only when needTts is 1.
        return needTts == 1;
    }

    public boolean isVideoCompleted() {
        return videoCompleted;
    }

    public Video setBigPhaseList(List<BigPhase> bigPhaseList) {
        this.bigPhaseList = bigPhaseList;
        return this;
    }

    public Video setDoubleFaceDetectionList(List<String> doubleFaceDetectionList) {
        this.doubleFaceDetectionList = doubleFaceDetectionList;
        return this;
    }

    public Video setInsureSelf(int insureSelf) {
        this.insureSelf = insureSelf;
        return this;
    }

    public Video setNeedTts(int needTts) {
        this.needTts = needTts;
        return this;
    }

    public Video setOrderRecordId(long orderRecordId) {
        this.orderRecordId = orderRecordId;
        return this;
    }

    public Video setRciId(int rciId) {
        this.rciId = rciId;
        return this;
    }

    public Video setRemoteVideo(boolean remoteVideo) {
        this.remoteVideo = remoteVideo;
        return this;
    }

    public Video setVideoBeginTime(long videoBeginTime) {
        this.videoBeginTime = videoBeginTime;
        return this;
    }

    public Video setVideoCompleted(boolean videoCompleted) {
        this.videoCompleted = videoCompleted;
        return this;
    }

    public Video setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
        return this;
    }

    public Video setVideoIndex(long videoIndex) {
        // Indices from 0 upward give a segment's order; -1 is the value used when no index is
        // known.
        this.videoIndex = videoIndex;
        return this;
    }

    public Video setaStartTime(int aStartTime) {
        this.aStartTime = aStartTime;
        return this;
    }

    public Video setbStartTime(int bStartTime) {
        this.bStartTime = bStartTime;
        return this;
    }
}
