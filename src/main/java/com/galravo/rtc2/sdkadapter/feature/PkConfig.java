package com.galravo.rtc2.sdkadapter.feature;

/**
 * A connection to another room. None is ever made, so there is nothing to reset.
 */
public class PkConfig {
    public void reset() {
    }
}
