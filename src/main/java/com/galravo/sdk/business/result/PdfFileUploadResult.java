package com.galravo.sdk.business.result;

/**
 * Desc:上传pdf文件
 *
 * Nothing is read beyond the base fields.
 */
public class PdfFileUploadResult extends BaseResult {
}
