/*
 * Describes one small step inside a BigPhase and converts it to and from a flat JSON object. The
 * step carries timings, integer type codes, titles and content strings, image and file names, and
 * remote CA and file details. json2ChildPhase reads the keys into a new object through chained
 * setters. It fills a RemoteCAInfo from top-level keys and a RemoteFileInfo from the nested
 * littlePhaseFileInfo object when one is present. childPhase2JsonObject writes everything back
 * under the same key constants. Image names accumulate in a comma-separated buffer through
 * addLittlePhaseImageNameToArray.
 */
package com.galravo.sdk.business.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc ：小节点
 */
public class LittlePhase implements Serializable {
    /**
     * Names the integer codes kept in littlePhaseType. The class itself stores and serializes only
     * the raw int, so getValue is the bridge between the two.
     */
    public enum PHASE_TYPE {
        ASK(1), STATE(2), FILE_SHOW(3), CARD_SHOW(4), COMMON(5), RECOGNIZE(6), READ(7), SIGN(8), SIGN_SHOW(9);

        private final int value;

        private PHASE_TYPE(int value) {
            this.value = value;
        }

        /**
         * Get the integer value of this enum value.
         */
        public int getValue() {
            // Returns the code fixed in the declaration; for example SIGN gives 8 and ASK gives 1.
            return value;
        }
    }

    /**
     * Names the integer codes for littlePhaseIdCardType. As with PHASE_TYPE, the field holds the
     * raw int, not the enum.
     */
    public enum ID_TYPE {
        ID_CARD_FRONT(1), ID_CARD_BACK(2), LICENSE_FRONT(3), LICENSE_BACK(4);

        private final int value;

        private ID_TYPE(int value) {
            this.value = value;
        }

        /**
         * Get the integer value of this enum value.
         */
        public int getValue() {
            // Returns the declared code; for example LICENSE_BACK gives 4.
            return value;
        }
    }
    /**
     * Named values for littlePhaseResultCode: UNDO 0, POSITIVE 1, NEGATIVE 2, UNKNOWN 3. Neither
     * the setter nor the parser checks the field against this set.
     */
    public static final int LITTLE_PHASE_RESULT_CODE_NEGATIVE = 2;
    public static final int LITTLE_PHASE_RESULT_CODE_POSITIVE = 1;
    public static final int LITTLE_PHASE_RESULT_CODE_UNDO = 0;
    public static final int LITTLE_PHASE_RESULT_CODE_UNKNOWN = 3;
    /**
     * Raw flag behind isFileShow, which is true only for 1. It is stored under the JSON key
     * filePopup, not fileShow, and parsing requires it.
     */
    private int fileShow;
    /**
     * Begin time, end time, file type, id card type, OCR switch, number and type are all read with
     * getInt in json2ChildPhase. Each of these keys must therefore be present.
     */
    private int littlePhaseBeginTime;
    private int littlePhaseEndTime;
    private int littlePhaseFileType;
    private int littlePhaseIdCardOcrSwitch;
    private int littlePhaseIdCardType;
    /**
     * Comma-separated image names. It starts empty, so the getter returns an empty string rather
     * than null. Only addLittlePhaseImageNameToArray appends to it, and nothing in the class
     * removes a name.
     */
    private StringBuffer littlePhaseImageNameArray = new StringBuffer();
    private String littlePhaseMp3Name;
    private int littlePhaseNum;
    /**
     * Read with optInt, so a missing key gives 0.
     */
    private int littlePhasePhotoSaveTime;
    /**
     * Required on parsing. The LITTLE_PHASE_RESULT_CODE constants name its expected values 0 to 3.
     */
    private int littlePhaseResultCode;
    private String littlePhaseResultMsg;
    /**
     * Required on parsing (getInt), unlike littlePhaseTtsEndTime, which optInt defaults to 0. Its
     * key spells TTs with a capital second T.
     */
    private int littlePhaseTTsFinishTime;
    private String littlePhaseTitle;
    private String littlePhaseTtsContent;
    private int littlePhaseTtsEndTime;
    private int littlePhaseType;
    private String osbpId;
    private String oslpId;
    /**
     * Kept as an int, and isPassedByMachine returns that int, not a boolean. Parsing requires the
     * key.
     */
    private int passedByMachine;
    private String pdfFileName;
    /**
     * Optional on parsing; a missing key gives 0.
     */
    private int userRole;
    /**
     * json2ChildPhase always sets this, using empty strings and zeros for absent keys.
     * childPhase2JsonObject reads it without a null test, so it must be set before serializing.
     */
    private RemoteCAInfo remoteCAInfo;
    /**
     * Null when the JSON has no littlePhaseFileInfo object. childPhase2JsonObject then leaves that
     * key out.
     */
    private RemoteFileInfo remoteFileInfo;
    private String littlePhaseAnswer;
    /**
     * Parsed with optString from the key idCard, the same key the RemoteCAInfo id number is read
     * from.
     */
    private String idCardNum;
    private String productCode;
    /**
     * Key names shared by both conversion methods. Renaming one changes the format in both
     * directions.
     */
    private static final String LITTLE_PHASE_BEGIN_TIME_STR = "littlePhaseBeginTime";
    private static final String LITTLE_PHASE_END_TIME_STR = "littlePhaseEndTime";
    private static final String LITTLE_PHASE_RESULT_CODE_STR = "littlePhaseResultCode";
    private static final String LITTLE_PHASE_RESULT_MSG_STR = "littlePhaseResultMsg";
    private static final String LITTLE_PHASE_NUM_STR = "littlePhaseNum";
    private static final String LITTLE_PHASE_TYPE_STR = "littlePhaseType";
    private static final String ID_CARD_STR = "idCard";
    private static final String LITTLE_PHASE_MP3_NAME_STR = "littlePhaseMp3Name";
    private static final String LITTLE_PHASE_IMAGE_NAME_ARRAY_STR = "littlePhaseImageNameArray";
    private static final String LITTLE_PHASE_PHOTO_SAVE_TIME_STR = "littlePhasePhotoSaveTime";
    private static final String OSLP_ID_STR = "oslpId";
    private static final String OSBP_ID_STR = "osbpId";
    private static final String LITTLE_PHASE_TTS_END_TIME_STR = "littlePhaseTtsEndTime";
    private static final String LITTLE_PHASE_TITLE_STR = "littlePhaseTitle";
    private static final String LITTLE_PHASE_TTS_CONTENT_STR = "littlePhaseTtsContent";
    private static final String LITTLE_PHASE_TTS_FINISH_TIME_STR = "littlePhaseTTsFinishTime";
    private static final String LITTLE_PHASE_FILE_TYPE_STR = "littlePhaseFileType";
    private static final String LITTLE_PHASE_ANSWER_STR = "littlePhaseAnswer";

    private static final String PDF_FILE_NAME_STR = "pdfFileName";
    private static final String USER_ROLE_STR = "userRole";
    /**
     * The fileShow field is written and read under this key.
     */
    private static final String FILE_SHOW_STR = "filePopup";
    /**
     * Same key text as ID_CARD_STR. On parsing, idCardNum and the CA id number both come from one
     * key. On writing, this later put replaces the value written for idCardNum.
     */
    private static final String LITTLE_PHASE_CA_ID_NUM_STR = "idCard";
    private static final String LITTLE_PHASE_CA_NAME_STR = "name";
    private static final String LITTLE_PHASE_CA_SIGNATURE_RISK_PROMPT_STR = "remoteSignatureRiskPrompt";
    private static final String LITTLE_PHASE_CA_SIGNATURE_PROMPT_STR = "remoteSignaturePrompt";
    private static final String LITTLE_PHASE_CA_SIGNATURE_TARGET_STR = "remoteSignatureObject";
    private static final String LITTLE_PHASE_CA_SIGNATURE_TYPE_STR = "remoteSignatureType";
    private static final String LITTLE_PHASE_CA_SIGNATURE_WAY_STR = "remoteSignatureMethod";
    /**
     * Names a nested object. The url, total, title and resolution keys below are looked up inside
     * it, not at the top level.
     */
    private static final String LITTLE_PHASE_FILE_INFO_STR = "littlePhaseFileInfo";
    private static final String LITTLE_PHASE_FILE_INFO_URL_STR = "url";
    private static final String LITTLE_PHASE_FILE_INFO_TOTAL_STR = "total";
    private static final String LITTLE_PHASE_FILE_INFO_TITLE_STR = "title";
    private static final String LITTLE_PHASE_FILE_INFO_RESOLUTION_STR = "resolution";
    private static final String LITTLE_PHASE_ID_CARD_TYPE_STR = "littlePhaseIdCardType";
    private static final String LITTLE_PHASE_ID_CARD_OCR_SWITCH_STR = "littlePhaseIdCardOcrSwitch";
    private static final String PASSED_BY_MACHINE_STR = "passedByMachine";

    private static final String PRODUCT_CODE_STR = "productCode";

    /**
     * Writes every field into one flat object, except the file info, which goes into a nested
     * object. Android's JSONObject.put drops a key whose value is null, so a null string field is
     * absent from the output. getIdCardNum and getProductCode never return null, though.
     */
    public static JSONObject childPhase2JsonObject(LittlePhase littlePhase) {
        try {
            // The order of puts matters only for keys that repeat: the CA id number put comes
            // after the idCard put and overwrites it.
            return new JSONObject()
                    .put(LITTLE_PHASE_BEGIN_TIME_STR, littlePhase.getLittlePhaseBeginTime())
                    .put(LITTLE_PHASE_END_TIME_STR, littlePhase.getLittlePhaseEndTime())
                    .put(LITTLE_PHASE_RESULT_CODE_STR, littlePhase.getLittlePhaseResultCode())
                    .put(LITTLE_PHASE_RESULT_MSG_STR, littlePhase.getLittlePhaseResultMsg())
                    .put(LITTLE_PHASE_NUM_STR, littlePhase.getLittlePhaseNum())
                    .put(LITTLE_PHASE_TYPE_STR, littlePhase.getLittlePhaseType())
                    .put(LITTLE_PHASE_FILE_TYPE_STR, littlePhase.getLittlePhaseFileType())
                    .put(LITTLE_PHASE_ID_CARD_TYPE_STR, littlePhase.getLittlePhaseIdCardType())
                    .put(ID_CARD_STR, littlePhase.getIdCardNum())
                    .put(PRODUCT_CODE_STR, littlePhase.getProductCode())
                    .put(LITTLE_PHASE_ID_CARD_OCR_SWITCH_STR, littlePhase.getLittlePhaseIdCardOcrSwitch())
                    .put(LITTLE_PHASE_TITLE_STR, littlePhase.getLittlePhaseTitle())
                    .put(LITTLE_PHASE_TTS_CONTENT_STR, littlePhase.getLittlePhaseTtsContent())
                    .put(OSBP_ID_STR, littlePhase.getOsbpId())
                    .put(OSLP_ID_STR, littlePhase.getOslpId())
                    .put(LITTLE_PHASE_MP3_NAME_STR, littlePhase.getLittlePhaseMp3Name())
                    .put(LITTLE_PHASE_IMAGE_NAME_ARRAY_STR, littlePhase.getLittlePhaseImageNameArray())
                    .put(LITTLE_PHASE_ANSWER_STR, littlePhase.getLittlePhaseAnswer())
                    .put(LITTLE_PHASE_TTS_END_TIME_STR, littlePhase.getLittlePhaseTtsEndTime())
                    .put(LITTLE_PHASE_PHOTO_SAVE_TIME_STR, littlePhase.getLittlePhasePhotoSaveTime())
                    .put(LITTLE_PHASE_TTS_FINISH_TIME_STR, littlePhase.getLittlePhaseTTsFinishTime())
                    .put(PASSED_BY_MACHINE_STR, littlePhase.isPassedByMachine())
                    .put(PDF_FILE_NAME_STR, littlePhase.getPdfFileName())
                    .put(USER_ROLE_STR, littlePhase.getUserRole())
                    .put(FILE_SHOW_STR, littlePhase.getFileShow())
                    .put(LITTLE_PHASE_CA_ID_NUM_STR, littlePhase.getRemoteCAInfo().getIdNum())
                    .put(LITTLE_PHASE_CA_NAME_STR, littlePhase.getRemoteCAInfo().getName())
                    .put(LITTLE_PHASE_CA_SIGNATURE_RISK_PROMPT_STR, littlePhase.getRemoteCAInfo().getSignatureRiskPrompt())
                    .put(LITTLE_PHASE_CA_SIGNATURE_PROMPT_STR, littlePhase.getRemoteCAInfo().getSignaturePrompt())
                    .put(LITTLE_PHASE_CA_SIGNATURE_TARGET_STR, littlePhase.getRemoteCAInfo().getSignatureTarget())
                    .put(LITTLE_PHASE_CA_SIGNATURE_TYPE_STR, littlePhase.getRemoteCAInfo().getSignatureType())
                    .put(LITTLE_PHASE_CA_SIGNATURE_WAY_STR, littlePhase.getRemoteCAInfo().getSignatureWay())
                    .put(LITTLE_PHASE_FILE_INFO_STR, littlePhase.getRemoteFileInfo() == null ? null : new JSONObject()
                            .put(LITTLE_PHASE_FILE_INFO_URL_STR, littlePhase.getRemoteFileInfo().getUrl())
                            .put(LITTLE_PHASE_FILE_INFO_TOTAL_STR, littlePhase.getRemoteFileInfo().getTotalPages())
                            .put(LITTLE_PHASE_FILE_INFO_TITLE_STR, littlePhase.getRemoteFileInfo().getTitle())
                            .put(LITTLE_PHASE_FILE_INFO_RESOLUTION_STR, littlePhase.getRemoteFileInfo().getResolution()));
        } catch (JSONException e) {
            // On a JSONException the trace is printed and the method falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses one flat JSON object. Keys read with get* are required and throw JSONException when
     * missing. Keys read with opt* are optional and default to 0 or an empty string. The file info
     * object is fetched first so its absence can be tested while building.
     */
    public static LittlePhase json2ChildPhase(String littlePhaseJsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(littlePhaseJsonStr);
        // optJSONObject gives null when the key is absent or holds no object, and that null
        // selects a null RemoteFileInfo below.
        JSONObject littleInfoObj = jsonObject.optJSONObject(LITTLE_PHASE_FILE_INFO_STR);
        // The stored image name string is passed whole into the empty buffer. A list written as
        // a.jpg,b.jpg therefore comes back unchanged.
        return new LittlePhase()
                .setLittlePhaseBeginTime(jsonObject.getInt(LITTLE_PHASE_BEGIN_TIME_STR))
                .setLittlePhaseEndTime(jsonObject.getInt(LITTLE_PHASE_END_TIME_STR))
                .setLittlePhaseResultCode(jsonObject.getInt(LITTLE_PHASE_RESULT_CODE_STR))
                .setLittlePhaseResultMsg(jsonObject.getString(LITTLE_PHASE_RESULT_MSG_STR))
                .setLittlePhaseNum(jsonObject.getInt(LITTLE_PHASE_NUM_STR))
                .setLittlePhaseType(jsonObject.getInt(LITTLE_PHASE_TYPE_STR))
                .setLittlePhaseFileType(jsonObject.getInt(LITTLE_PHASE_FILE_TYPE_STR))
                .setLittlePhaseIdCardType(jsonObject.getInt(LITTLE_PHASE_ID_CARD_TYPE_STR))
                .setLittlePhaseIdCardOcrSwitch(jsonObject.getInt(LITTLE_PHASE_ID_CARD_OCR_SWITCH_STR))
                .setLittlePhaseTitle(jsonObject.getString(LITTLE_PHASE_TITLE_STR))
                .setLittlePhaseTtsContent(jsonObject.getString(LITTLE_PHASE_TTS_CONTENT_STR))
                .setOsbpId(jsonObject.getString(OSBP_ID_STR))
                .setOslpId(jsonObject.getString(OSLP_ID_STR))
                .setLittlePhaseMp3Name(jsonObject.getString(LITTLE_PHASE_MP3_NAME_STR))
                .addLittlePhaseImageNameToArray(jsonObject.optString(LITTLE_PHASE_IMAGE_NAME_ARRAY_STR))
                .setLittlePhaseAnswer(jsonObject.getString(LITTLE_PHASE_ANSWER_STR))
                .setLittlePhaseTtsEndTime(jsonObject.optInt(LITTLE_PHASE_TTS_END_TIME_STR))
                .setLittlePhasePhotoSaveTime(jsonObject.optInt(LITTLE_PHASE_PHOTO_SAVE_TIME_STR))
                .setLittlePhaseTTsFinishTime(jsonObject.getInt(LITTLE_PHASE_TTS_FINISH_TIME_STR))
                .setPassedByMachine(jsonObject.getInt(PASSED_BY_MACHINE_STR))
                .setPdfFileName(jsonObject.optString(PDF_FILE_NAME_STR))
                .setUserRole(jsonObject.optInt(USER_ROLE_STR))
                .setFileShow(jsonObject.getInt(FILE_SHOW_STR))
                .setIdCardNum(jsonObject.optString(ID_CARD_STR))
                .setProductCode(jsonObject.optString(PRODUCT_CODE_STR))
                .setRemoteCAInfo(new RemoteCAInfo()
                        .setIdNum(jsonObject.optString(LITTLE_PHASE_CA_ID_NUM_STR))
                        .setName(jsonObject.optString(LITTLE_PHASE_CA_NAME_STR))
                        .setSignaturePrompt(jsonObject.optString(LITTLE_PHASE_CA_SIGNATURE_PROMPT_STR))
                        .setSignatureRiskPrompt(jsonObject.optString(LITTLE_PHASE_CA_SIGNATURE_RISK_PROMPT_STR))
                        .setSignatureTarget(jsonObject.optInt(LITTLE_PHASE_CA_SIGNATURE_TARGET_STR))
                        .setSignatureType(jsonObject.optInt(LITTLE_PHASE_CA_SIGNATURE_TYPE_STR))
                        .setSignatureWay(jsonObject.optInt(LITTLE_PHASE_CA_SIGNATURE_WAY_STR)))
                .setRemoteFileInfo(littleInfoObj == null ? null : new RemoteFileInfo()
                        .setTitle(littleInfoObj.optString(LITTLE_PHASE_FILE_INFO_TITLE_STR))
                        .setUrl(littleInfoObj.optString(LITTLE_PHASE_FILE_INFO_URL_STR))
                        .setTotalPages(littleInfoObj.optInt(LITTLE_PHASE_FILE_INFO_TOTAL_STR))
                        .setResolution(littleInfoObj.optString(LITTLE_PHASE_FILE_INFO_RESOLUTION_STR)));
    }


    /**
     * Appends one name to the comma-separated list and returns this. Null or empty input is
     * ignored, and the first name is stored bare. Later names get a leading comma unless they
     * already appear as a whole entry. Example: adding a.jpg, then b.jpg, then a.jpg again gives
     * a.jpg,b.jpg.
     */
    public LittlePhase addLittlePhaseImageNameToArray(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return this;
        }
        if (littlePhaseImageNameArray.length() == 0) {
            littlePhaseImageNameArray.append(imageName);
        } else {
            // A name already in the list, as a whole entry, is not added again.
            if (!Arrays.asList(littlePhaseImageNameArray.toString().split(",")).contains(imageName)) {
                littlePhaseImageNameArray.append(",").append(imageName);
            }
        }
        return this;
    }

    public int getFileShow() {
        return fileShow;
    }

    /**
     * Null and empty both come back as an empty string, so the serializer never receives null from
     * this getter.
     */
    public String getIdCardNum() {
        return TextUtils.isEmpty(idCardNum) ? "" : idCardNum;
    }

    public String getLittlePhaseAnswer() {
        return littlePhaseAnswer;
    }

    public int getLittlePhaseBeginTime() {
        return littlePhaseBeginTime;
    }

    public int getLittlePhaseEndTime() {
        return littlePhaseEndTime;
    }

    public int getLittlePhaseFileType() {
        return littlePhaseFileType;
    }

    public int getLittlePhaseIdCardOcrSwitch() {
        return littlePhaseIdCardOcrSwitch;
    }

    public int getLittlePhaseIdCardType() {
        return littlePhaseIdCardType;
    }

    /**
     * Returns a fresh String of the buffer: an empty string when no names were added, otherwise
     * names joined by commas.
     */
    public String getLittlePhaseImageNameArray() {
        return littlePhaseImageNameArray.toString();
    }

    public String getLittlePhaseMp3Name() {
        return littlePhaseMp3Name;
    }

    public int getLittlePhaseNum() {
        return littlePhaseNum;
    }

    public int getLittlePhasePhotoSaveTime() {
        return littlePhasePhotoSaveTime;
    }

    public int getLittlePhaseResultCode() {
        return littlePhaseResultCode;
    }

    public String getLittlePhaseResultMsg() {
        return littlePhaseResultMsg;
    }

    public int getLittlePhaseTTsFinishTime() {
        return littlePhaseTTsFinishTime;
    }

    public String getLittlePhaseTitle() {
        return littlePhaseTitle;
    }

    public String getLittlePhaseTtsContent() {
        return littlePhaseTtsContent;
    }

    public int getLittlePhaseTtsEndTime() {
        return littlePhaseTtsEndTime;
    }

    public int getLittlePhaseType() {
        return littlePhaseType;
    }

    public String getOsbpId() {
        return osbpId;
    }

    public String getOslpId() {
        return oslpId;
    }

    public String getPdfFileName() {
        return pdfFileName;
    }

    /**
     * Like getIdCardNum, this turns null or empty into an empty string.
     */
    public String getProductCode() {
        return TextUtils.isEmpty(productCode) ? "" : productCode;
    }

    /**
     * Non-null for objects built by json2ChildPhase. It is null on a new LittlePhase until
     * setRemoteCAInfo is called.
     */
    public RemoteCAInfo getRemoteCAInfo() {
        return remoteCAInfo;
    }

    public RemoteFileInfo getRemoteFileInfo() {
        return remoteFileInfo;
    }

    public int getUserRole() {
        return userRole;
    }

    /**
     * True only when fileShow is exactly 1; 0, 2 and every other value count as false.
     */
    public boolean isFileShow() {
        return fileShow == 1;
    }

    /**
     * Returns the raw int despite the is prefix, and childPhase2JsonObject writes that int as is.
     */
    public int isPassedByMachine() {
        return passedByMachine;
    }

    public LittlePhase setFileShow(int fileShow) {
        this.fileShow = fileShow;
        return this;
    }

    public LittlePhase setIdCardNum(String idCardNum) {
        this.idCardNum = idCardNum;
        return this;
    }

    public LittlePhase setLittlePhaseAnswer(String littlePhaseAnswer) {
        this.littlePhaseAnswer = littlePhaseAnswer;
        return this;
    }

    public LittlePhase setLittlePhaseBeginTime(int littlePhaseBeginTime) {
        this.littlePhaseBeginTime = littlePhaseBeginTime;
        return this;
    }

    public LittlePhase setLittlePhaseEndTime(int littlePhaseEndTime) {
        this.littlePhaseEndTime = littlePhaseEndTime;
        return this;
    }

    public LittlePhase setLittlePhaseFileType(int littlePhaseFileType) {
        this.littlePhaseFileType = littlePhaseFileType;
        return this;
    }

    public LittlePhase setLittlePhaseIdCardOcrSwitch(int littlePhaseIdCardOcrSwitch) {
        this.littlePhaseIdCardOcrSwitch = littlePhaseIdCardOcrSwitch;
        return this;
    }

    public LittlePhase setLittlePhaseIdCardType(int littlePhaseIdCardType) {
        this.littlePhaseIdCardType = littlePhaseIdCardType;
        return this;
    }

    public LittlePhase setLittlePhaseMp3Name(String littlePhaseMp3Name) {
        this.littlePhaseMp3Name = littlePhaseMp3Name;
        return this;
    }

    public LittlePhase setLittlePhaseNum(int littlePhaseNum) {
        this.littlePhaseNum = littlePhaseNum;
        return this;
    }

    public LittlePhase setLittlePhasePhotoSaveTime(int littlePhasePhotoSaveTime) {
        this.littlePhasePhotoSaveTime = littlePhasePhotoSaveTime;
        return this;
    }

    /**
     * Stores any int; the value is not checked against the LITTLE_PHASE_RESULT_CODE constants.
     */
    public LittlePhase setLittlePhaseResultCode(int littlePhaseResultCode) {
        this.littlePhaseResultCode = littlePhaseResultCode;
        return this;
    }

    public LittlePhase setLittlePhaseResultMsg(String littlePhaseResultMsg) {
        this.littlePhaseResultMsg = littlePhaseResultMsg;
        return this;
    }

    public LittlePhase setLittlePhaseTTsFinishTime(int littlePhaseTTsFinishTime) {
        this.littlePhaseTTsFinishTime = littlePhaseTTsFinishTime;
        return this;
    }

    public LittlePhase setLittlePhaseTitle(String littlePhaseTitle) {
        this.littlePhaseTitle = littlePhaseTitle;
        return this;
    }

    public LittlePhase setLittlePhaseTtsContent(String littlePhaseTtsContent) {
        this.littlePhaseTtsContent = littlePhaseTtsContent;
        return this;
    }

    public LittlePhase setLittlePhaseTtsEndTime(int littlePhaseTtsEndTime) {
        this.littlePhaseTtsEndTime = littlePhaseTtsEndTime;
        return this;
    }

    public LittlePhase setLittlePhaseType(int littlePhaseType) {
        this.littlePhaseType = littlePhaseType;
        return this;
    }

    public LittlePhase setOsbpId(String osbpId) {
        this.osbpId = osbpId;
        return this;
    }

    public LittlePhase setOslpId(String oslpId) {
        this.oslpId = oslpId;
        return this;
    }

    /**
     * Stores the raw int that isPassedByMachine later returns.
     */
    public LittlePhase setPassedByMachine(int passedByMachine) {
        this.passedByMachine = passedByMachine;
        return this;
    }

    public LittlePhase setPdfFileName(String pdfFileName) {
        this.pdfFileName = pdfFileName;
        return this;
    }

    /**
     * Null or empty is stored as given; only the getter substitutes an empty string.
     */
    public LittlePhase setProductCode(String productCode) {
        this.productCode = productCode;
        return this;
    }

    /**
     * Keeps the reference it is given. childPhase2JsonObject needs this to be non-null.
     */
    public LittlePhase setRemoteCAInfo(RemoteCAInfo remoteCAInfo) {
        this.remoteCAInfo = remoteCAInfo;
        return this;
    }

    /**
     * Null is accepted and makes childPhase2JsonObject omit the littlePhaseFileInfo key.
     */
    public LittlePhase setRemoteFileInfo(RemoteFileInfo remoteFileInfo) {
        this.remoteFileInfo = remoteFileInfo;
        return this;
    }

    /**
     * json2ChildPhase passes 0 here when userRole is absent.
     */
    public LittlePhase setUserRole(int userRole) {
        this.userRole = userRole;
        return this;
    }

}
