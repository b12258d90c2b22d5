package com.galreza.cv.impl;

import android.content.Context;
import android.text.TextUtils;

import com.galreza.cv.entity.ModelType;
import com.galreza.cv.result.AuthenticateResult;
import com.galreza.cv.result.BaseResult;
import com.galreza.cv.result.ModelInfoResult;
import com.galravo.base.log.CLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the model licence server. Every call blocks, so call it from a pool thread; a failed
 * request or an unreadable reply gives null. The app's login token is not sent to this server.
 */
public class ServiceImpl {
    public static final String URL_LICENCE = "https://ai-licence.service.example/api/";

    private static final int TIMEOUT = 15 * 1000;

    private final Context mContext;

    public ServiceImpl(Context context) {
        mContext = context;
    }

    // The address can be pointed at another server with the system property
    // "galreza.cv.server.url"; without it the licence server above is used.
    private static String getBaseUrl() {
        return System.getProperty("galreza.cv.server.url", URL_LICENCE);
    }

    /**
     * 授权认证: on success the reply carries the server security code and the model's MD5.
     */
    public AuthenticateResult authenticate(String metaData, String packageName, long timestamp, ModelType modelType,
                                           String aiModelId, String signature) {
        try {
            JSONObject body = signedBody(metaData, packageName, timestamp, modelType, aiModelId, signature);
            return (AuthenticateResult) parse(new AuthenticateResult(), post("model/authenticate", body));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * AI模型信息: on success the reply carries the model's download URL and MD5.
     */
    public ModelInfoResult getModelInfo(String metaData, String accessToken, String packageName, long timestamp,
                                        ModelType modelType, String aiModelId, String signature) {
        try {
            JSONObject body = signedBody(metaData, packageName, timestamp, modelType, aiModelId, signature)
                    .put("accessToken", accessToken);
            return (ModelInfoResult) parse(new ModelInfoResult(), post("model/info", body));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject signedBody(String metaData, String packageName, long timestamp, ModelType modelType,
                                         String aiModelId, String signature) throws JSONException {
        return new JSONObject().put("metaData", metaData)
                .put("packageName", packageName)
                .put("timestamp", timestamp)
                .put("modelType", String.valueOf(modelType))
                .put("aiModelId", aiModelId)
                .put("signature", signature);
    }

    private static BaseResult parse(BaseResult result, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return result.parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * POSTs the body as JSON to the licence server.
     *
     * @return the reply text, null on an IO error or a status outside 2xx
     */
    private String post(String path, JSONObject body) {
        String url = getBaseUrl() + path;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            if (connection.getResponseCode() / 100 != 2) {
                CLog.e("HTTP " + connection.getResponseCode() + " from " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            CLog.e("POST " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
