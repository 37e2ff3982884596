package com.netease.nimlib.sdk.msg.constant;

/** Part of the NetEase NIM SDK stand-in (see NimServer): a message's kind. */
public enum MsgTypeEnum {
    text, image, audio, video, file, notification, custom
}
