/*
 * Routes SDK log messages, events and timed metric records either to a printer installed through
 * init or to Android's Log when none is installed. Each static method reads the shared printer
 * field on every call, so installing or clearing it applies from the next message on. Before init,
 * or after init(null), all output goes to Log. The record methods take their timestamps from the
 * wall clock here rather than from callers.
 */
package com.obravex.mediasdk.log;

import android.util.Log;

import java.util.Map;

public class AMRTCLogger {
    /**
     * Shared by all callers and all methods; null means fall back to Log.
     */
    private static AMRTCLoggerPrinter mAMRTCLoggerPrinter;

    public static void init(AMRTCLoggerPrinter printLogger) {
        mAMRTCLoggerPrinter = printLogger;
    }

    public static void info(String TAG, String msg) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printInfo(TAG, msg);
        } else {
            Log.i(TAG, msg);
        }
    }

    public static void debug(String TAG, String msg) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printDebug(TAG, msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    public static void warn(String TAG, String msg) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printWarn(TAG, msg);
        } else {
            Log.w(TAG, msg);
        }
    }

    public static void error(String TAG, String msg) {
        if (mAMRTCLoggerPrinter != null) {
            // The printer's error method always takes a throwable, so this overload passes null.
            mAMRTCLoggerPrinter.printError(TAG, msg, null);
        } else {
            Log.e(TAG, msg);
        }
    }

    public static void error(String TAG, String msg, Throwable throwable) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printError(TAG, msg, throwable);
        } else {
            Log.e(TAG, msg, throwable);
        }
    }
    public static void event(String TAG, String metric, Map<String, String> tags) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printEvent(TAG, metric, tags);
        } else {
            // The tags map's string form is appended only when tags is non-null, e.g. metric join
            // with tags {room=a} logs event join {room=a}.
            Log.d(TAG, "event " + metric + (tags == null ? "" : " " + tags));
        }
    }
    public static void recordStart(String metric) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.recordStart(metric, System.currentTimeMillis());
        } else {
            // Without a printer, the start, success and failure records all log the same line
            // under the fixed MediaSDK tag, so the stage, time and failure reason are not written.
            Log.d("MediaSDK", "event " + metric);
        }
    }
    public static void recordSuccess(String metric) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.recordSuccess(metric, System.currentTimeMillis());
        } else {
            Log.d("MediaSDK", "event " + metric);
        }
    }
    public static void recordFailed(String metric, String reason) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.recordFailed(metric, System.currentTimeMillis(), reason);
        } else {
            Log.d("MediaSDK", "event " + metric);
        }
    }
}
