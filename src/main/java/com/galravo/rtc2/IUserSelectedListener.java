package com.galravo.rtc2;

/**
 * A video slot was tapped; userId is the slot's user, empty for a free slot.
 */
@FunctionalInterface
public interface IUserSelectedListener {
    void onUserSelected(String userId);
}
