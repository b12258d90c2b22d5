/*
 * Reads a face comparison reply. The msg and rtn of the result object are read whenever the
 * inherited code is 0; the comparison code and desc are read only when rtn is also 0. Setters
 * return this for chaining, except setMsg, which writes the inherited msg field.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:人脸比对
 *
 */
public class RemoteFacePairResult extends BaseResult {
    /**
     * 结果码
     */
    private int resultCode;

    /**
     * 描述
     */
    private String desc;

    /**
     * 返回错误码
     */
    private int rtn;

    /**
     * 错误提示
     */
    private String resultMsg;

    @Override
    protected void parseResult() throws JSONException {
        if (code != 0) {
            return;
        }
        JSONObject result = reply.getJSONObject("result");
        resultMsg = result.getString("msg");
        rtn = result.getInt("rtn");
        // With a nonzero rtn, resultCode stays 0 and desc stays null unless they are set through
        // the setters.
        if (rtn == 0) {
            resultCode = result.getInt("code");
            desc = result.getString("desc");
        }
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the inherited msg, not the resultMsg parsed from the result object.
     */
    @Override
    public String getMsg() {
        return msg;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public int getRtn() {
        return rtn;
    }

    public RemoteFacePairResult setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public RemoteFacePairResult setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public RemoteFacePairResult setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
        return this;
    }

    public RemoteFacePairResult setRtn(int rtn) {
        this.rtn = rtn;
        return this;
    }
}
