/*
 * Holds one large phase (begin and end times, osbpId, name, number and an ordered list of
 * LittlePhase children) and converts it to and from JSON. json2Phase parses the text, builds each
 * child through LittlePhase.json2ChildPhase, then fills the fields through setters that each
 * return this. phase2JsonObject walks the child list through LittlePhase.childPhase2JsonObject and
 * writes the same six keys back. Both methods use the shared key constants, so the two directions
 * stay in step.
 */
package com.galravo.sdk.business.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc ：大节点
 */
public class BigPhase implements Serializable{
    /**
     * Begin time, end time and number are read with getInt in json2Phase, so a missing key makes
     * parsing throw.
     */
    private int bigPhaseBeginTime;
    private int bigPhaseEndTime;
    private String osbpId;
    private String bigPhaseName;
    private int bigPhaseNum;
    /**
     * Child phases in list order. json2Phase always sets a new list, empty when there are no
     * children. It must be non-null before phase2JsonObject runs, which calls size() on it.
     */
    private List<LittlePhase> littlePhaseList;

    private static final String BIG_PHASE_BEGIN_TIME_STR = "bigPhaseBeginTime";
    private static final String BIG_PHASE_END_TIME_STR = "bigPhaseEndTime";
    private static final String OSBP_ID_STR = "osbpId";
    private static final String BIG_PHASE_NAME_STR = "bigPhaseName";
    private static final String BIG_PHASE_NUM_STR = "bigPhaseNum";
    private static final String LITTLE_PHASE_LIST_STR = "littlePhaseList";

    public static BigPhase json2Phase(String bigPhaseJsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(bigPhaseJsonStr);
        List<LittlePhase> littlePhases = new ArrayList<>();
        // getString throws when littlePhaseList is absent, so the key is required even with no
        // children. An empty value leaves the list empty; any other value's text is parsed again
        // as a JSONArray.
        if (!TextUtils.isEmpty(jsonObject.getString(LITTLE_PHASE_LIST_STR))) {
            JSONArray littleArray = new JSONArray(jsonObject.getString(LITTLE_PHASE_LIST_STR));
            for (int i = 0; i < littleArray.length(); i++) {
                // Each element is taken as text and parsed on its own. A JSONException from any
                // child aborts the whole parse.
                LittlePhase littlePhase = LittlePhase.json2ChildPhase(littleArray.getString(i));
                littlePhases.add(littlePhase);
            }
        }
        // The setters return this, so the object is filled in one chain. A required key missing
        // here throws only after all children were parsed.
        return new BigPhase()
                .setBigPhaseBeginTime(jsonObject.getInt(BIG_PHASE_BEGIN_TIME_STR))
                .setBigPhaseEndTime(jsonObject.getInt(BIG_PHASE_END_TIME_STR))
                .setOsbpId(jsonObject.getString(OSBP_ID_STR))
                .setBigPhaseName(jsonObject.getString(BIG_PHASE_NAME_STR))
                .setBigPhaseNum(jsonObject.getInt(BIG_PHASE_NUM_STR))
                .setLittlePhaseList(littlePhases);

    }

    /**
     * Converts the children first, in list order, then writes the scalar fields under the keys
     * json2Phase reads.
     */
    public static JSONObject phase2JsonObject(BigPhase bigPhase) {
        try {
            List<LittlePhase> littlePhases = bigPhase.getLittlePhaseList();
            JSONArray littleArray = new JSONArray();
            for (int i = 0; i < littlePhases.size(); i++) {
                littleArray.put(LittlePhase.childPhase2JsonObject(littlePhases.get(i)));
            }
            return new JSONObject()
                    .put(BIG_PHASE_BEGIN_TIME_STR, bigPhase.getBigPhaseBeginTime())
                    .put(BIG_PHASE_END_TIME_STR, bigPhase.getBigPhaseEndTime())
                    .put(OSBP_ID_STR, bigPhase.getOsbpId())
                    .put(BIG_PHASE_NAME_STR, bigPhase.getBigPhaseName())
                    .put(BIG_PHASE_NUM_STR, bigPhase.getBigPhaseNum())
                    .put(LITTLE_PHASE_LIST_STR, littleArray);
        } catch (JSONException e) {
            // On a JSONException the trace is printed and control falls through to return null, so
            // callers must handle a null result.
            e.printStackTrace();
        }
        return null;
    }

    public int getBigPhaseBeginTime() {
        return bigPhaseBeginTime;
    }

    public int getBigPhaseEndTime() {
        return bigPhaseEndTime;
    }

    public String getBigPhaseName() {
        return bigPhaseName;
    }

    public int getBigPhaseNum() {
        return bigPhaseNum;
    }

    public List<LittlePhase> getLittlePhaseList() {
        return littlePhaseList;
    }

    public String getOsbpId() {
        return osbpId;
    }

    public BigPhase setBigPhaseBeginTime(int bigPhaseBeginTime) {
        this.bigPhaseBeginTime = bigPhaseBeginTime;
        return this;
    }

    public BigPhase setBigPhaseEndTime(int bigPhaseEndTime) {
        this.bigPhaseEndTime = bigPhaseEndTime;
        return this;
    }

    public BigPhase setBigPhaseName(String bigPhaseName) {
        this.bigPhaseName = bigPhaseName;
        return this;
    }

    public BigPhase setBigPhaseNum(int bigPhaseNum) {
        this.bigPhaseNum = bigPhaseNum;
        return this;
    }

    public BigPhase setLittlePhaseList(List<LittlePhase> littlePhaseList) {
        this.littlePhaseList = littlePhaseList;
        return this;
    }

    public BigPhase setOsbpId(String osbpId) {
        this.osbpId = osbpId;
        return this;
    }
}
