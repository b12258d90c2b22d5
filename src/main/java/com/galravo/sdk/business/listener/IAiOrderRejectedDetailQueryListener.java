package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.sdk.business.entity.RejectedReason;

import java.util.List;

/**
 * Callback for the detail of a rejected order: its status (2 = whole re-record) and the reasons.
 */
public interface IAiOrderRejectedDetailQueryListener extends IStBaseListener {
    void onSuccess(int orderStatus, List<RejectedReason> rejectedReasonList);

    void onLoginTimeout();
}
