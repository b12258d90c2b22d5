package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.sdk.business.entity.paper.ProfessionInfo;

import java.util.List;

/**
 * Callback for the profession tree of the paper order form.
 */
public interface IProfessionListQueryListener extends IStBaseListener {
    void onSuccess(List<ProfessionInfo> professionInfoList);

    void onLoginTimeout();
}
