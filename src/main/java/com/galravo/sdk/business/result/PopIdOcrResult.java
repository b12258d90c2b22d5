/*
 * Holds ID OCR output: seven values read from the reply's result object when code is 0, each also
 * settable through a chained setter that returns this.
 */
package com.galravo.sdk.business.result;

import org.json.JSONException;
import org.json.JSONObject;

public class PopIdOcrResult extends BaseResult {
    private String name;
    private String address;
    private String gender;
    private String citizenId;
    private String nation;
    private String birthday;
    /**
     * Stays 0 when code is not 0.
     */
    private int recordId;

    @Override
    protected void parseResult() throws JSONException {
        // All seven keys are required; if one is missing, JSONException stops parsing, and the
        // fields read before it, such as name, keep their values.
        if (code == 0) {
            JSONObject result = reply.getJSONObject("result");
            name = result.getString("name");
            address = result.getString("address");
            // citizenId is read before gender, so a missing gender leaves citizenId set but gender
            // null.
            citizenId = result.getString("citizenId");
            gender = result.getString("gender");
            nation = result.getString("nation");
            birthday = result.getString("birthday");
            recordId = result.getInt("recordId");
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The setters overwrite any parsed value and can fill the object without parsing.
     */
    public PopIdOcrResult setName(String name) {
        this.name = name;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public PopIdOcrResult setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getGender() {
        return gender;
    }

    public PopIdOcrResult setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public String getCitizenId() {
        return citizenId;
    }

    public PopIdOcrResult setCitizenId(String citizenId) {
        this.citizenId = citizenId;
        return this;
    }

    public String getNation() {
        return nation;
    }

    public PopIdOcrResult setNation(String nation) {
        this.nation = nation;
        return this;
    }

    public String getBirthday() {
        return birthday;
    }

    public PopIdOcrResult setBirthday(String birthday) {
        this.birthday = birthday;
        return this;
    }

    public int getRecordId() {
        return recordId;
    }

    public PopIdOcrResult setRecordId(int recordId) {
        this.recordId = recordId;
        return this;
    }
}
