package com.galravo.sdk.business.result;

/**
 * Desc:重置密码
 *
 * Nothing is read beyond the base fields.
 */
public class PwdRetrieveResult extends BaseResult {
}
