/*
 * Parses the temporary OSS upload credentials from a reply whose code is 0. Five strings and an
 * array of video upload paths are copied out of the result object, and the getters hand them back
 * exactly as stored. When code is nonzero, every field stays null.
 */
package com.galravo.sdk.business.result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:获取OSS临时凭证. Every key is required; videoUrls holds one upload path per requested
 * video.
 */
public class OssStsResult extends BaseResult {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String bucketName;
    private String endpoint;
    private String[] videoUrls;

    @Override
    protected void parseResult() throws JSONException {
        // A missing key makes getString or getJSONArray throw JSONException, which parseResult
        // passes on; any fields read before that key stay set.
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            accessKeyId = result.getString("accessKeyId");
            accessKeySecret = result.getString("accessKeySecret");
            securityToken = result.getString("securityToken");
            bucketName = result.getString("bucketName");
            endpoint = result.getString("endpoint");
            JSONArray urlArray = result.getJSONArray("videoUrls");
            // The array is sized from the JSON array, so an empty videoUrls gives an empty array
            // rather than null.
            videoUrls = new String[urlArray.length()];
            for (int i = 0; i < urlArray.length(); i++) {
                videoUrls[i] = urlArray.getString(i);
            }
        }
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Returns the stored array itself, so a caller who changes it changes what later calls see.
     */
    public String[] getVideoUrls() {
        return videoUrls;
    }
}
