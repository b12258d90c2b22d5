package com.galravo.base.business.impl;

import android.content.Context;

import com.galravo.base.business.listener.IStProgressListener;
import com.galravo.base.util.StHttpUtils;

import java.io.File;

/**
 * Server calls of the base helpers.
 */
public class StBaseServiceImpl {
    private final Context mContext;

    public StBaseServiceImpl(Context context) {
        mContext = context;
    }

    /**
     * Blocks until the download ends.
     *
     * @return whether url was saved into file
     */
    public boolean downloadFile(File file, String url, IStProgressListener progressListener) {
        return new StHttpUtils(mContext).downloadFile(file, url, progressListener);
    }
}
