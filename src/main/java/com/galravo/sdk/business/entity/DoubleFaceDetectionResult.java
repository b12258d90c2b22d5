package com.galravo.sdk.business.entity;

/**
 * Values start at 1, so getValue() never equals ordinal().
 */
public enum DoubleFaceDetectionResult {
	/**
	 * 存在人脸
	 */
	RESULT_EXIST(1),
	/**
	 * 不存在人脸
	 */
	RESULT_NON_EXIST(2),
	/**
	 * 人脸识别失败
	 */
	RESULT_FAILURE(3);
	private final int value;

	private DoubleFaceDetectionResult(int value) {
		this.value = value;
	}

	/**
	 * Get the integer value of this enum value.
	 */
	public int getValue() {
		return value;
	}
}
