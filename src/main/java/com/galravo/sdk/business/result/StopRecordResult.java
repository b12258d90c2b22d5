package com.galravo.sdk.business.result;

/**
 * Desc:结束录制
 *
 * Nothing is read beyond the base fields.
 */
public class StopRecordResult extends BaseResult {
}
