package com.galravo.sdk.business.result;

/**
 * Desc:二维码任务信息. The result is kept as text and parsed by the screen; it is empty when the
 * key is absent and null when a is not 0.
 */
public class QrCodeOrderInfoQueryResult extends BaseResult {
    private String data;

    @Override
    protected void a() {
        if (a == 0) {
            data = c.optString("result");
        }
    }

    public String getData() {
        return data;
    }
}
