/*
 * Callbacks for an order record detail query, delivering one Video on success or signalling a
 * login timeout.
 */
package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.sdk.business.entity.Video;

public interface IAiOrderRecordDetailQueryListener extends IStBaseListener {
    void onSuccess(Video video);

    /**
     * token过期时触发
     */
    void onLoginTimeout();
}
