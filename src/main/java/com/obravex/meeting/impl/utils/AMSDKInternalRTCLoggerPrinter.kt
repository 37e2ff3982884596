/*
 * Each method passes its arguments unchanged to AMSDKLogger or AMSDKMonitor, so media SDK output
 * goes through the meeting SDK's logging and monitoring. Log calls add EXTRA_TAG as an extra
 * argument to mark those lines as media SDK output.
 */
package com.obravex.meeting.impl.utils

import com.obravex.mediasdk.log.AMRTCLoggerPrinter
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor

/**
 * Routes media SDK logs and events into the meeting SDK logger and monitor.
 */
internal class AMSDKInternalRTCLoggerPrinter : AMRTCLoggerPrinter,
    AMSDKProguardKeep {
    override fun printInfo(tag: String, msg: String) {
        AMSDKLogger.info(tag, msg, EXTRA_TAG)
    }

    override fun printDebug(tag: String, msg: String) {
        AMSDKLogger.debug(tag, msg, EXTRA_TAG)
    }

    override fun printWarn(tag: String, msg: String) {
        AMSDKLogger.warn(tag, msg, EXTRA_TAG)
    }

    override fun printError(tag: String, msg: String, throwable: Throwable?) {
        AMSDKLogger.error(tag, msg, throwable, EXTRA_TAG)
    }

    override fun printEvent(module: String, event: String, params: MutableMap<String, String>?) {
        // Events are reported with a fixed SDK label and the last argument set to false; params
        // may be null and is passed on as is.
        AMSDKMonitor.event(module, event, params, "AliMeetingSDK_Android", false)
    }

    /**
     * The timing calls use timestamps from the media SDK instead of reading a clock here.
     */
    override fun recordStart(event: String, timeInMills: Long) {
        AMSDKMonitor.recordStart(event, timeInMills)
    }

    override fun recordSuccess(event: String, timeInMills: Long) {
        AMSDKMonitor.recordSuccess(event, timeInMills)

    }

    override fun recordFailed(event: String, timeInMills: Long, reason: String?) {
        AMSDKMonitor.recordFailed(event, timeInMills, reason)
    }

    companion object {
        private const val EXTRA_TAG = "MediaSDK"
    }
}
