package com.netease.nimlib.sdk.avchat.constant;

/** Part of the NetEase NIM SDK stand-in (see NimServer): the kind of call. */
public enum AVChatType {
    AUDIO(1), VIDEO(2);

    private final int value;

    AVChatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
