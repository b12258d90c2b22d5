/*
 * Parses per-status task counts and a list of record ids to delete from the reply's result object,
 * filling them only when code is 0. The upload-pending count is not in the reply; the caller sets
 * it through a chained setter.
 */
package com.galravo.sdk.business.result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All counts stay 0 and needDelList stays empty unless code is 0.
 */
public class AiOrderListCountQueryResult extends BaseResult {
    private int wait2RecordCount;//待完善的任务数量
    private int wait2AuditCount;//待审核的任务数量
    private int rejectedCount;//驳回的任务数量
    private int completedCount;//已完成的任务数量
    private int cancelledCount;//取消的任务数量
    private List<Long> needDelList = new ArrayList<>();//接口返回的需要删除的orderRecordId

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            wait2RecordCount = result.getInt("wait2RecordCount");
            // The audit count comes from the wait2QualityAuditCount key, not from a key matching
            // the field name.
            wait2AuditCount = result.getInt("wait2QualityAuditCount");
            rejectedCount = result.getInt("rejectedCount");
            completedCount = result.getInt("completedCount");
            cancelledCount = result.getInt("cancelledCount");
            // needDelList is required: a missing key throws JSONException, while an empty array
            // leaves the list empty.
            JSONArray needDelArray = result.getJSONArray("needDelList");
            for (int i = 0; i < needDelArray.length(); i++) {
                // Entries are appended to the existing list rather than replacing it.
                needDelList.add(needDelArray.getLong(i));
            }
        }
    }

    public int getWait2RecordCount() {
        return wait2RecordCount;
    }

    public int getWait2AuditCount() {
        return wait2AuditCount;
    }

    public int getRejectedCount() {
        return rejectedCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public int getCancelledCount() {
        return cancelledCount;
    }

    /**
     * Returns the field itself, so any changes the caller makes show up in this result.
     */
    public List<Long> getNeedDelList() {
        return needDelList;
    }

    /**
     * 待上传的任务数量
     */
    private int wait2UploadCount;

    /**
     * Never filled by parseResult(), so it stays 0 until this setter runs. Returns this for chaining.
     */
    public AiOrderListCountQueryResult setWait2UploadCount(int count) {
        this.wait2UploadCount = count;
        return this;
    }

    public int getWait2UploadCount() {
        return wait2UploadCount;
    }
}
