package com.galravo.sdk.business.result;

/**
 * Desc:删除pdf文件
 *
 * Nothing is read beyond the base fields.
 */
public class PdfFileDeleteResult extends BaseResult {
}
