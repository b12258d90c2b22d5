package com.galravo.sdk.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names of the pictures saved during one take, one list per kind. The plain puts hand out a new
 * name each time ("idCardFront_0.jpg", "idCardFront_1.jpg", ...); the screenshot puts derive the
 * name from the key, so the same key always gives the same name.
 */
public class FileNameCache {
    private static final String ID_CARD_FRONT = "idCardFront";
    private static final String ID_CARD_BACK = "idCardBack";
    private static final String AGENT_LICENSE_FRONT = "agentLicenseFront";
    private static final String AGENT_LICENSE_BACK = "agentLicenseBack";
    private static final String COMMON = "commonPhoto";
    private static final String FACE = "facePhoto";
    private static final String FILE_SHOW_SCREEN_SHOT = "fileShowScreenShotPhoto";
    private static final String SIGN_SHOW_SCREEN_SHOT = "signShowScreenShotPhoto";

    private final Map<String, List<String>> nameLists = new HashMap<>();

    public String putIdCardFrontPhotoNameInList() {
        return putNewName(ID_CARD_FRONT);
    }

    public String putIdCardBackPhotoNameInList() {
        return putNewName(ID_CARD_BACK);
    }

    public String putAgentLicenseFrontPhotoNameInList() {
        return putNewName(AGENT_LICENSE_FRONT);
    }

    public String putAgentLicenseBackPhotoNameInList() {
        return putNewName(AGENT_LICENSE_BACK);
    }

    public String putCommonPhotoNameInList() {
        return putNewName(COMMON);
    }

    public String putFacePhotoNameInList() {
        return putNewName(FACE);
    }

    public String putFileShowScreenShotPhotoNameInList(int key) {
        return putKeyName(FILE_SHOW_SCREEN_SHOT, key);
    }

    public String putSignShowScreenShotPhotoNameInList(int key) {
        return putKeyName(SIGN_SHOW_SCREEN_SHOT, key);
    }

    /**
     * @return the index-th ID card front name handed out, null if there is none
     */
    public String getIdCardFrontPhotoNameInList(int index) {
        List<String> list = getList(ID_CARD_FRONT);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public void reset() {
        nameLists.clear();
    }

    private String putNewName(String kind) {
        List<String> list = getList(kind);
        String name = kind + "_" + list.size() + ".jpg";
        list.add(name);
        return name;
    }

    private String putKeyName(String kind, int key) {
        List<String> list = getList(kind);
        String name = kind + "_" + key + ".jpg";
        if (!list.contains(name)) {
            list.add(name);
        }
        return name;
    }

    private List<String> getList(String kind) {
        List<String> list = nameLists.get(kind);
        if (list == null) {
            list = new ArrayList<>();
            nameLists.put(kind, list);
        }
        return list;
    }
}
