package com.netease.nimlib.sdk.msg.attachment;

/** Part of the NetEase NIM SDK stand-in (see NimServer): turns a custom attachment's JSON back into an attachment. */
public interface MsgAttachmentParser {
    MsgAttachment parse(String attach);
}
