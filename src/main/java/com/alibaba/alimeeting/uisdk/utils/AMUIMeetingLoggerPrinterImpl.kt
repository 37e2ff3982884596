/*
 * Bridges the meeting SDK's logger interface into this UI layer. Each print call first asks
 * AMUISDKLogger.checkLoggable for its level, then prefixes the message and forwards it to
 * AMUISDKLogger.internalPrinter. Event calls and the default-event-log query pass straight through
 * to that printer. Key events go to AMUISDKLogger directly.
 */
package com.alibaba.alimeeting.uisdk.utils

import com.alibaba.alimeeting.uisdk.api.AMUILoggerLevel
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter

internal class AMUIMeetingLoggerPrinterImpl : AMSDKLoggerPrinter {

    /**
     * Keeps the interface's default behavior.
     */
    override fun updateSlsInfo(slsInfo: String): Boolean {
        return super.updateSlsInfo(slsInfo)
    }

    override fun printInfo(tag: String, msg: String) {
        // Messages below the configured level are dropped; allowed ones gain a prefix, so "joined"
        // becomes "[AMUISDK] joined".
        if (AMUISDKLogger.checkLoggable(AMUILoggerLevel.INFO)) {
            AMUISDKLogger.internalPrinter.printInfo(tag, "[AMUISDK] $msg")
        }
    }

    override fun printDebug(tag: String, msg: String) {
        if (AMUISDKLogger.checkLoggable(AMUILoggerLevel.DEBUG)) {
            AMUISDKLogger.internalPrinter.printDebug(tag, "[AMUISDK] $msg")
        }
    }

    override fun printWarn(tag: String, msg: String) {
        if (AMUISDKLogger.checkLoggable(AMUILoggerLevel.WARNING)) {
            AMUISDKLogger.internalPrinter.printWarn(tag, "[AMUISDK] $msg")
        }
    }

    override fun printError(tag: String, msg: String, throwable: Throwable?) {
        if (AMUISDKLogger.checkLoggable(AMUILoggerLevel.ERROR)) {
            AMUISDKLogger.internalPrinter.printError(tag, "[AMUISDK] $msg", throwable)
        }
    }

    override fun defaultEventLog(): Boolean {
        // Event calls pass through unfiltered and unprefixed.
        return AMUISDKLogger.internalPrinter.defaultEventLog()
    }

    override fun event(
        module: String,
        event: String,
        agent: String,
        params: Map<String, String?>?
    ) {
        AMUISDKLogger.internalPrinter.event(module, event, agent, params)
    }

    override fun onMeetingKeyEvent(
        progress: String,
        isStart: Boolean,
        time: Long,
        result: Boolean,
        extra: String?
    ) {
        // Key events go to AMUISDKLogger itself rather than to its internal printer.
        AMUISDKLogger.onMeetingKeyEvent(progress, isStart, time, result, extra)
    }
}
