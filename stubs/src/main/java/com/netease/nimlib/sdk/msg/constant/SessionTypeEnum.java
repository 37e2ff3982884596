package com.netease.nimlib.sdk.msg.constant;

/** Part of the NetEase NIM SDK stand-in (see NimServer): one-to-one or team session. */
public enum SessionTypeEnum {
    P2P, Team
}
