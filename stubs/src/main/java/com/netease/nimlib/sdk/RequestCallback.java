package com.netease.nimlib.sdk;

/** Part of the NetEase NIM SDK stand-in (see NimServer): the outcome of a request. */
public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
