package com.netease.nimlib.sdk;

/** Part of the NetEase NIM SDK stand-in (see NimServer): the result code of a request that was done. */
public class ResponseCode {
    public static final short RES_SUCCESS = 200;
}
