package com.galravo.sdk.business.listener;

import com.galravo.base.business.listener.IStBaseListener;
import com.galravo.sdk.business.entity.PdfFileInfo;

import java.util.List;

/**
 * Callback for listing an order's PDF files.
 */
public interface IQueryFileListListener extends IStBaseListener {
    void onSuccess(List<PdfFileInfo> pdfFileInfoList);

    void onLoginTimeout();
}
