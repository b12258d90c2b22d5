package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.paper.ProfessionInfo;

import java.util.List;

import org.json.JSONException;

/**
 * Desc:查询职业列表. result is an array of top-level professions, each with its "childArray".
 * The list is null unless a is 0.
 */
public class ProfessionListResult extends BaseResult {
    private List<ProfessionInfo> professionInfoList;

    @Override
    protected void a() throws JSONException {
        if (a == 0) {
            professionInfoList = ProfessionInfo.json2ProfessionInfoList(c.getJSONArray("result"));
        }
    }

    public List<ProfessionInfo> getProfessionInfoList() {
        return professionInfoList;
    }
}
