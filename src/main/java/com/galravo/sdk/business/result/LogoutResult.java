package com.galravo.sdk.business.result;

/**
 * Desc:退出登录
 *
 * Nothing is read beyond the base fields.
 */
public class LogoutResult extends BaseResult {
}
