package com.netease.nimlib.sdk;

/** Part of the NetEase NIM SDK stand-in (see NimServer): a client's online status. */
public enum StatusCode {
    UNLOGIN(1), LOGINING(4), LOGINED(6), KICKOUT(7);

    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** True when the client was put off line and must not log in again by itself. */
    public boolean wontAutoLogin() {
        return this == KICKOUT;
    }
}
