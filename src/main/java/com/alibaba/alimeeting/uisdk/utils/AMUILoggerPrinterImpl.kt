/*
 * Forwards every logging and event call to an optional printer installed through initPrinter. When
 * no printer is set, the four print levels fall back to android.util.Log.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.util.Log

import com.alibaba.alimeeting.uisdk.api.AMUILoggerPrinter

internal class AMUILoggerPrinterImpl : AMUILoggerPrinter {

    /**
     * Null until initPrinter is called; passing null restores the Log fallbacks.
     */
    private var printer: AMUILoggerPrinter? = null

    fun initPrinter(printer: AMUILoggerPrinter?) {
        this.printer = printer
    }

    override fun printInfo(tag: String, msg: String) {
        // A set printer's call yields a non-null Unit, so Log.i runs only when no printer is
        // installed; the other levels follow the same pattern.
        printer?.printInfo(tag, msg) ?: Log.i(tag, msg)
    }

    override fun printDebug(tag: String, msg: String) {
        printer?.printDebug(tag, msg) ?: Log.d(tag, msg)
    }

    override fun printWarn(tag: String, msg: String) {
        printer?.printWarn(tag, msg) ?: Log.w(tag, msg)
    }

    override fun printError(
        tag: String,
        msg: String,
        throwable: Throwable?
    ) {
        printer?.printError(tag, msg, throwable) ?: Log.e(tag, msg, throwable)
    }

    override fun onMeetingKeyEvent(
        progress: String,
        isStart: Boolean,
        time: Long,
        result: Boolean,
        extra: String?
    ) {
        // Key events and custom events are dropped when no printer is installed.
        printer?.onMeetingKeyEvent(progress, isStart, time, result, extra)
    }

    override fun defaultEventLog(): Boolean {
        // Default event logging stays on unless a printer says otherwise.
        return printer?.defaultEventLog() ?: true
    }

    override fun event(
        module: String,
        event: String,
        agent: String,
        params: Map<String, String?>?
    ) {
        printer?.event(module, event, agent, params)
    }
}
