package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.paper.ProfessionInfo;

import java.util.List;

import org.json.JSONException;

/**
 * Desc:查询职业列表. result is an array of top-level professions, each with its "childArray".
 * The list is null unless code is 0.
 */
public class ProfessionListResult extends BaseResult {
    private List<ProfessionInfo> professionInfoList;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            professionInfoList = ProfessionInfo.json2ProfessionInfoList(reply.getJSONArray("result"));
        }
    }

    public List<ProfessionInfo> getProfessionInfoList() {
        return professionInfoList;
    }
}
