package com.galravo.sdk.business.result;

/**
 * Desc:二维码任务信息. The result is kept as text and parsed by the screen; it is empty when the
 * key is absent and null when code is not 0.
 */
public class QrCodeOrderInfoQueryResult extends BaseResult {
    private String data;

    @Override
    protected void parseResult() {
        if (code == 0) {
            data = reply.optString("result");
        }
    }

    public String getData() {
        return data;
    }
}
