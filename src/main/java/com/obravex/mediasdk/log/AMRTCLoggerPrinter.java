/*
 * Destination that AMRTCLogger forwards to once installed with init; record timestamps are
 * System.currentTimeMillis values, and printError may receive a null throwable.
 */
package com.obravex.mediasdk.log;

import java.util.Map;

public interface AMRTCLoggerPrinter {

    void printInfo(String TAG, String msg);

    void printDebug(String TAG, String msg);

    void printWarn(String TAG, String msg);

    void printError(String TAG, String msg, Throwable throwable);

    void printEvent(String TAG, String metric, Map<String, String> tags);

    void recordStart(String metric, long timestamp);

    void recordSuccess(String metric, long timestamp);

    void recordFailed(String metric, long timestamp, String reason);
}
