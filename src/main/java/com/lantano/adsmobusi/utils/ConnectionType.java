/*
 * Active network kinds; getString gives the lower-case value sent as the connection request
 * parameter.
 */
package com.lantano.adsmobusi.utils;

public enum ConnectionType {

    WIFI("wifi"),
    MOBILE("mobile");

    private final String string;

    ConnectionType(String string) {
        this.string = string;
    }

    public final String getString() {
        return string;
    }
}
