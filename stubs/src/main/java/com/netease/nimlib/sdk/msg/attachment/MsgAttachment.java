package com.netease.nimlib.sdk.msg.attachment;

/** Part of the NetEase NIM SDK stand-in (see NimServer): what a message carries besides text. */
public interface MsgAttachment {
    String toJson(boolean send);
}
