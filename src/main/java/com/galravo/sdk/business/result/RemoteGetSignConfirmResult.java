/*
 * Builds a RemoteFileInfo from the optional littlePhaseFileInfoBO object of the result and reads
 * filePath next to it.
 */
package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.RemoteFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:获取小图片章信息
 *
 */
public class RemoteGetSignConfirmResult extends BaseResult {

    private RemoteFileInfo mFileInfo;
    private String mFilePath;

    @Override
    protected void parseResult() throws JSONException {
        if (code != 0) {
            return;
        }

        JSONObject jsonObject = reply.getJSONObject("result");
        // The opt getters tolerate absence: without the file info object, getRemoteFileInfo
        // returns null, and missing fields become an empty string or 0 instead of throwing.
        JSONObject data = jsonObject.optJSONObject("littlePhaseFileInfoBO");
        if (data != null) {
            mFileInfo = new RemoteFileInfo();
            mFileInfo.setTitle(data.optString("title"));
            mFileInfo.setUrl(data.optString("url"));
            mFileInfo.setResolution(data.optString("resolution"));
            mFileInfo.setTotalPages(data.optInt("total"));
        }
        mFilePath = jsonObject.optString("filePath");
    }

    public String getFilePath() {
        return mFilePath;
    }

    public RemoteFileInfo getRemoteFileInfo() {
        return mFileInfo;
    }
}
