package com.galravo.sdk.business.result;

/**
 * Desc:覆盖或取消创建任务
 *
 * Nothing is read beyond the base fields.
 */
public class AiOrderCoverOrCancelCreateResult extends BaseResult {
}
