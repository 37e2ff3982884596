package com.netease.nimlib.sdk;

import java.io.Serializable;

/** Part of the NetEase NIM SDK stand-in (see NimServer): hears one kind of event. */
public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
