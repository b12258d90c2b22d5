package com.galravo.sdk.business.result;

import com.galravo.sdk.business.entity.Video;

import org.json.JSONException;

public class AiOrderRecordDetailQueryResult extends BaseResult {
    private Video video;

    @Override
    protected void parseResult() throws JSONException {
        if (code == 0) {
            // result is read with getString and parsed by Video.json2Video. video stays null when
            // code is not 0.
            video = Video.json2Video(reply.getString("result"));
        }
    }

    public Video getVideo() {
        return video;
    }
}
