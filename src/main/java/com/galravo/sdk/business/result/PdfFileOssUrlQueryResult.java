/*
 * Keeps the string under result when code is 0; otherwise ossUrl stays null.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;

/**
 * Desc:查询pdf文件下载地址. The result is the address itself.
 */
public class PdfFileOssUrlQueryResult extends BaseResult {
    private String ossUrl;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            // getString throws JSONException when the key is absent.
            ossUrl = reply.getString("result");
        }
    }

    public String getOssUrl() {
        return ossUrl;
    }
}
