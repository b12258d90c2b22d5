/*
 * Result type for an error video report that parses nothing from the reply.
 */
package com.galravo.sdk.business.result;

public class ErrorVideoReportResult extends BaseResult {
    @Override
    protected void parseResult() {

    }
}
