package com.galravo.sdk.business.helper;

import android.content.Context;

import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.ITextToSpeechListener;
import com.galravo.sdk.business.result.BaseResult;
import com.galravo.sdk.util.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 话术语音包下载：the server reads the order's phases out at the chosen rate and sends the clips
 * back as one zip, which is saved into zipFile.
 */
public final class TextToSpeechHelper extends BaseHelper {

    private ITextToSpeechListener mTextToSpeechListener;

    private TextToSpeechHelper(Context context) {
        super(context);
    }

    public static TextToSpeechHelper config(Context context) {
        return new TextToSpeechHelper(context);
    }

    public TextToSpeechHelper addListener(ITextToSpeechListener listener) {
        super.registerListener(listener);
        mTextToSpeechListener = listener;
        return this;
    }

    /**
     * Does nothing when canRequest() fails or there is no zip file. Message 1 is posted before
     * the download is queued.
     *
     * @param beginTime the recording begin time the order's phase content was queried with
     * @param rate      the speech rate, 75, 100 or 125
     */
    public void textToSpeech(long orderRecordId, long beginTime, int rate, File zipFile) {
        if (canRequest() && checkParam(zipFile == null ? null : zipFile.getAbsolutePath())) {
            mHandler.obtainMessage(BaseHandler.START).sendToTarget();
            StThreadPoolUtil.getInstance().execute(() -> performDownload(orderRecordId, beginTime, rate, zipFile));
        }
    }

    /**
     * Runs on a pool thread. Progress is posted as message 2. A zip saved is success (3); a
     * refusal comes as the server's reply envelope instead of the zip and is posted as a result
     * (6); no file, an empty one or an unreadable reply is a failed request (4).
     */
    private void performDownload(long orderRecordId, long beginTime, int rate, File zipFile) {
        boolean isSuccess = new ServiceImpl(mContext).textToSpeechAndDownload(orderRecordId, beginTime, rate, zipFile,
                progress -> mHandler.obtainMessage(BaseHandler.PROGRESS, progress).sendToTarget());
        if (!isSuccess || zipFile.length() == 0) {
            mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
        } else if (isZip(zipFile)) {
            mHandler.obtainMessage(BaseHandler.SUCCESS).sendToTarget();
        } else {
            BaseResult result = JsonParser.json2Result(new ReplyResult(), StFileUtil.getInstance().getJsonStringFromFile(zipFile));
            zipFile.delete();
            if (result == null) {
                mHandler.obtainMessage(BaseHandler.FAILURE).sendToTarget();
            } else {
                mHandler.obtainMessage(BaseHandler.COMPLETION, result).sendToTarget();
            }
        }
    }

    /**
     * A zip starts with "PK" (a local file header, or the end record of an empty zip).
     */
    private static boolean isZip(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return in.read() == 'P' && in.read() == 'K';
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onProgress(int progress) {
        if (null != mTextToSpeechListener) {
            mTextToSpeechListener.onProgress(progress);
        }
    }

    @Override
    protected void onSuccess() {
        if (null != mTextToSpeechListener) {
            mTextToSpeechListener.onSuccess();
        }
    }

    @Override
    protected void handleResult(BaseResult result) {
        if (null != mTextToSpeechListener) {
            if (2909L == result.getCode()) {
                mTextToSpeechListener.onLoginTimeout();
            } else {
                mTextToSpeechListener.onFailure(result.getCode(), result.getMsg());
            }
        }
    }

    /**
     * The reply envelope alone, sent when the server refuses.
     */
    private static final class ReplyResult extends BaseResult {
    }
}
