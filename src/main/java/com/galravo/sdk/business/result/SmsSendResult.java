package com.galravo.sdk.business.result;

/**
 * Desc:发送远程双录短信
 *
 * Nothing is read beyond the base fields.
 */
public class SmsSendResult extends BaseResult {
}
