package com.galravo.sdk.business.result;

/**
 * Desc:发送短信验证码
 *
 * Nothing is read beyond the base fields.
 */
public class SmsVerificationCodeSendResult extends BaseResult {
}
