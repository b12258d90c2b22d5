/*
 * Adds no fields, so parsing a scene selection reply extracts nothing.
 */
package com.galravo.sdk.business.result;

/**
 * Desc:选择场景
 *
 */
public class SelectSceneResult extends BaseResult {

    @Override
    protected void parseResult() {

    }

}
