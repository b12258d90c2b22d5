/*
 * Reads the update-check reply when code is 0. versionCode, url and md5 are required and throw
 * JSONException when absent. The four resource fields fall back to empty strings through
 * optString. When code is nonzero, every string stays null and versionCode stays 0.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:检查更新. versionCode is the newest version on the server; url and md5 describe its APK.
 * The resource addresses and MD5s are optional and default to empty strings.
 */
public class VersionUpdateResult extends BaseResult {
    private int versionCode;
    private String url;
    private String md5;
    private String aiFileUrl;
    private String aiFileMd5;
    private String asrFileUrl;
    private String asrFileMd5;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            // getInt also accepts a numeric string, so "12" becomes 12; it throws on any other
            // value.
            versionCode = result.getInt("versionCode");
            url = result.getString("url");
            md5 = result.getString("md5");
            aiFileUrl = result.optString("aiFileUrl");
            aiFileMd5 = result.optString("aiFileMd5");
            asrFileUrl = result.optString("asrFileUrl");
            asrFileMd5 = result.optString("asrFileMd5");
        }
    }

    /**
     * This is 0 both when code was nonzero and when the server sent 0, so only code tells the two
     * apart.
     */
    public int getVersionCode() {
        return versionCode;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public String getAiFileUrl() {
        return aiFileUrl;
    }

    public String getAiFileMd5() {
        return aiFileMd5;
    }

    public String getAsrFileUrl() {
        return asrFileUrl;
    }

    public String getAsrFileMd5() {
        return asrFileMd5;
    }
}
