package com.galravo.sdk.business.result;

/**
 * Desc:账号激活
 *
 * Nothing is read beyond the base fields.
 */
public class UsrActivateResult extends BaseResult {
}
