package com.galravo.sdk.business.result;

/**
 * Desc:离开房间上报
 *
 * Nothing is read beyond the base fields.
 */
public class QuitRoomSuccessResult extends BaseResult {
}
