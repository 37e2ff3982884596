package com.netease.nimlib.sdk.msg.model;

/** Part of the NetEase NIM SDK stand-in (see NimServer): history queries go from the anchor to older messages. */
public enum QueryDirectionEnum {
    QUERY_OLD
}
