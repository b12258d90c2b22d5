package com.galravo.sdk.business.result;

/**
 * Desc:提交任务
 *
 * Nothing is read beyond the base fields.
 */
public class VideoZipFileUploadResult extends BaseResult {
}
