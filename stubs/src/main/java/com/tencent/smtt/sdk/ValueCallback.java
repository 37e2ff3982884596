/* Stand-in for Tencent X5 (TBS, not served): the callback X5 hands values to. */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
