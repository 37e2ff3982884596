/*
 * Sends SDK log output to one AMSDKLoggerPrinter set by init, running each print call on a
 * dedicated HandlerThread so printing happens off the caller's thread. init starts that thread, or
 * replaces it when it cannot be started again, and also installs an AMSDKInternalRTCLoggerPrinter
 * into AMRTCLogger. Until the thread's looper is ready, or after destroy, actions go to
 * AMSDKSchedulerUtils.scheduleIo instead. Each action reads the printer only when it runs, so one
 * that runs while no printer is set prints nothing; event alone calls the printer on the caller's
 * thread.
 */
package com.obravex.meeting.impl.loggor

import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.obravex.mediasdk.log.AMRTCLogger
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.impl.utils.AMSDKInternalRTCLoggerPrinter
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

object AMSDKLogger {

    private var loggerPrinter: AMSDKLoggerPrinter? = null

    /**
     * A var so init can swap in a fresh thread, because Thread.start throws for a thread that has
     * already been started.
     */
    private var handleThread = LoggerThread()

    private class LoggerThread : HandlerThread("AliMeetingSDKLogger") {

        private var handler: Handler? =
            null

        override fun onLooperPrepared() {
            super.onLooperPrepared()
            // The no-argument Handler binds to the calling thread's Looper, which inside
            // onLooperPrepared is this thread's own looper.
            handler =
                Handler()
        }

        override fun quitSafely(): Boolean {
            // Cleared first so later invokeAction calls fall back to the io scheduler rather than
            // posting to a looper that is shutting down.
            handler = null
            return super.quitSafely()
        }

        fun invokeAction(action: () -> Unit) {
            // Copied to a local so the null check and the post use the same value even if
            // quitSafely clears the field in between.
            val handler = this.handler
            if (handler != null) {
                handler.post(action)
            } else {
                // The looper is not ready (or already quit), fall back to the io scheduler
                AMSDKSchedulerUtils.scheduleIo({ action.invoke() })
            }
        }
    }

    @JvmStatic
    fun init(printer: AMSDKLoggerPrinter) {
        loggerPrinter = printer
        try {
            // isAlive is false both before the first start and after destroy; in the second case
            // start throws and the catch replaces the thread.
            if (!handleThread.isAlive) {
                handleThread.start()
            }
        } catch (e: Exception) {
            handleThread = LoggerThread()
            handleThread.start()
        }
        try {
            // Failures here are printed and swallowed, so the printer set above stays in place.
            AMRTCLogger.init(AMSDKInternalRTCLoggerPrinter())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroy() {
        handleThread.quitSafely()
    }


    fun updateClientAppId(appId: String) {
        (loggerPrinter as? InternalLoggerPrinterImpl)?.updateClientAppId(appId)
    }

    fun updateSlsInfo(slsInfo: String): Boolean {
        // Returns false when no printer is set.
        return loggerPrinter?.updateSlsInfo(slsInfo) ?: false
    }

    @JvmStatic
    fun info(tag: String, msg: String, extTag: String = "AliMeetingSDK") {
        handleThread.invokeAction { loggerPrinter?.printInfo(tag, "[$extTag] $msg") }
    }

    @JvmStatic
    fun debug(tag: String, msg: String, extTag: String = "AliMeetingSDK") {
        handleThread.invokeAction { loggerPrinter?.printDebug(tag, "[$extTag] $msg") }
    }

    @JvmStatic
    fun warn(tag: String, msg: String, extTag: String = "AliMeetingSDK", e: Exception? = null) {
        handleThread.invokeAction {
            loggerPrinter?.printWarn(
                tag,
                "[$extTag] $msg" + if (e != null) "\n" + Log.getStackTraceString(e) else ""
            )
        }
    }

    @JvmStatic
    fun error(tag: String, msg: String, extTag: String = "AliMeetingSDK") {
        handleThread.invokeAction { loggerPrinter?.printError(tag, "[$extTag] $msg", null) }
    }

    @JvmStatic
    fun error(tag: String, msg: String, throwable: Throwable?, extTag: String = "AliMeetingSDK") {
        handleThread.invokeAction {
            loggerPrinter?.printError(
                tag,
                "[$extTag] $msg",
                throwable
            )
        }
    }

    @JvmStatic
    fun event(module: String, event: String, agent: String, params: Map<String, String?>?) {
        // Runs on the caller's thread and reads the printer at once, so a call made before init
        // does nothing.
        loggerPrinter?.event(module, event, agent, params)
    }

    @JvmStatic
    fun onMeetingKeyEvent(progress: String, isStart: Boolean, happenTime : Long, result : Boolean, extra : String?) {
        handleThread.invokeAction {
            loggerPrinter?.onMeetingKeyEvent(progress, isStart, happenTime, result, extra)
        }
    }
}
