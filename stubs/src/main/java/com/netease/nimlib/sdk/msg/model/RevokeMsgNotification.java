package com.netease.nimlib.sdk.msg.model;

/** Part of the NetEase NIM SDK stand-in (see NimServer): tells a receiver that a message was revoked. */
public class RevokeMsgNotification {
    private final IMMessage message;

    public RevokeMsgNotification(IMMessage message) {
        this.message = message;
    }

    public IMMessage getMessage() {
        return message;
    }
}
