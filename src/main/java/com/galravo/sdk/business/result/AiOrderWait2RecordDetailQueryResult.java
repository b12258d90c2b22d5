package com.galravo.sdk.business.result;

/**
 * Desc:待录制任务详情. The result is kept as text and parsed by the screen; it is empty when the
 * key is absent and null when code is not 0.
 */
public class AiOrderWait2RecordDetailQueryResult extends BaseResult {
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
