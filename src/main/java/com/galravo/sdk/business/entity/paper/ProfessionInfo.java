package com.galravo.sdk.business.entity.paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 职业信息
 * <p>
 * One node of the profession tree: its description and its children. The child list is never
 * null; a leaf has an empty one.
 */
public class ProfessionInfo implements Serializable {

    private String professionDesc;//职业描述
    private final List<ProfessionInfo> childArray = new ArrayList<>();//下级职业

    public String getProfessionDesc() {
        return professionDesc;
    }

    public List<ProfessionInfo> getChildArray() {
        return childArray;
    }

    /**
     * Reads an array of {"professionDesc": .., "childArray": [..]} nodes, recursively. A missing
     * or null childArray gives a leaf; a missing professionDesc throws.
     */
    public static List<ProfessionInfo> json2ProfessionInfoList(JSONArray array) throws JSONException {
        List<ProfessionInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            ProfessionInfo info = new ProfessionInfo();
            info.professionDesc = item.getString("professionDesc");
            JSONArray children = item.optJSONArray("childArray");
            if (children != null) {
                info.childArray.addAll(json2ProfessionInfoList(children));
            }
            list.add(info);
        }
        return list;
    }
}
