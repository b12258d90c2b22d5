package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;

/**
 * Callback for the OSS temporary credentials. videoUrls holds one object key per requested video.
 */
public interface IOssStsListener extends IStBaseListener {
    void onSuccess(String accessKeyId, String accessKeySecret, String securityToken, String bucketName, String endpoint, String[] videoUrls);

    void onLoginTimeout();
}
