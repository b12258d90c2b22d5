package com.galravo.base.business.listener;

/**
 * Base of every helper listener: the request started, or it failed with a code and a message.
 */
public interface IStBaseListener {
    void onStart();

    void onFailure(long code, String msg);
}
