package com.galravo.sdk.business.result;

import org.json.JSONException;

/**
 * Desc:查询pdf文件下载地址. The result is the address itself.
 */
public class PdfFileOssUrlQueryResult extends BaseResult {
    private String ossUrl;

    @Override
    protected void a() throws JSONException {
        if (a == 0) {
            ossUrl = c.getString("result");
        }
    }

    public String getOssUrl() {
        return ossUrl;
    }
}
