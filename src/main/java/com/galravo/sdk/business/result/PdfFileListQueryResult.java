/*
 * Parses the reply's result array into PdfFileInfo entries, one per element, when code is 0.
 */
package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.PdfFileInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfFileListQueryResult extends BaseResult {
    private List<PdfFileInfo> pdfFileInfoList;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            // The list is created only when code is 0, so getPdfFileInfoList returns null otherwise.
            pdfFileInfoList = new ArrayList<>();
            // Here result is read as an array, not an object; an empty array yields an empty,
            // non-null list.
            JSONArray resultArray = reply.getJSONArray("result");
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject pdfFileInfo = resultArray.getJSONObject(i);
                // All six keys are required: fileSize, fileName, fileMd5 and ossUrl as strings,
                // and oufId and fileSource as ints. A missing one throws JSONException and stops
                // the loop.
                pdfFileInfoList.add(new PdfFileInfo()
                        .setFileSize(pdfFileInfo.getString("fileSize"))
                        .setFileName(pdfFileInfo.getString("fileName"))
                        .setFileMd5(pdfFileInfo.getString("fileMd5"))
                        .setOufId(pdfFileInfo.getInt("oufId"))
                        .setOssUrl(pdfFileInfo.getString("ossUrl"))
                        .setFileSource(pdfFileInfo.getInt("fileSource")));
            }
        }
    }

    public List<PdfFileInfo> getPdfFileInfoList() {
        return pdfFileInfoList;
    }
}
