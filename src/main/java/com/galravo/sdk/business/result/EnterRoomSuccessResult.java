package com.galravo.sdk.business.result;

/**
 * Desc:进入房间成功上报
 *
 * Nothing is read beyond the base fields.
 */
public class EnterRoomSuccessResult extends BaseResult {
}
