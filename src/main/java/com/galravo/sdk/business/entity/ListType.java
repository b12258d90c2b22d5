package com.galravo.sdk.business.entity;

/**
 * The AI order lists. getValue() is the listType sent with order/list.
 */
public enum ListType {
    TYPE_DEFAULT(0), TYPE_WAIT2RECORD(1), TYPE_WAIT2AUDIT(2), TYPE_REJECTED(3), TYPE_COMPLETED(4), TYPE_REVOKED(5);

    private final int value;

    ListType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
