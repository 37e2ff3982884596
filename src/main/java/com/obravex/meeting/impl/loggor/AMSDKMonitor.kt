/*
 * Forwards every monitoring call to one shared AMSDKMonitorImpl, filling in a default agent name
 * and timestamps on the way. initBeforeJoinMeeting passes meeting, member, user and log-upload
 * details to the delegate ahead of joining. event, action, error and debug report a module and
 * event name with optional parameters. The record functions report progress steps as a progress
 * name, a time, and an optional success flag and extra text.
 */
package com.obravex.meeting.impl.loggor

import com.obravex.meeting.api.logger.AMSDKLoggerPrinter

object AMSDKMonitor {

    /**
     * Internal so other code in the module reaches the same instance this facade feeds.
     */
    internal val delegate =
        AMSDKMonitorImpl()

    fun appendExtCommonParams(params: Map<String, String>?) {
        delegate.appendExtCommonParams(params)
    }

    fun initBeforeJoinMeeting(
        meetingCode: String,
        meetingUuid: String?,
        memberUuid: String?,
        appId: String?,
        userId: String?,
        userName: String?,
        slsInfo: String?,
        loggerPrinter: AMSDKLoggerPrinter? = null
    ) {
        delegate.initBeforeJoinMeeting(
            meetingCode,
            meetingUuid,
            memberUuid,
            appId,
            userId,
            userName,
            slsInfo,
            loggerPrinter
        )
    }

    /**
     * The agent here defaults to AliMeetingSDK_Android, unlike the AliMeetingSDK tag used by
     * AMSDKLogger; needTopic is taken only by event and passed through unchanged.
     */
    @JvmStatic
    fun event(
        module: String,
        event: String,
        params: Map<String, String?>?,
        agent: String = "AliMeetingSDK_Android",
        needTopic: Boolean = true
    ) {
        delegate.event(module, event, params, agent, needTopic)
    }

    @JvmStatic
    fun action(
        module: String,
        event: String,
        params: Map<String, String?>?,
        agent: String = "AliMeetingSDK_Android"
    ) {
        delegate.action(module, event, params, agent)
    }

    @JvmStatic
    fun error(
        module: String,
        event: String,
        params: Map<String, String?>?,
        agent: String = "AliMeetingSDK_Android"
    ) {
        delegate.error(module, event, params, agent)
    }

    @JvmStatic
    fun debug(
        module: String,
        event: String,
        params: Map<String, String?>?,
        agent: String = "AliMeetingSDK_Android"
    ) {
        delegate.debug(module, event, params, agent)
    }

    internal fun enableRecord(enable: Boolean) {
        delegate.enableRecord(enable)
    }

    /**
     * 进度记录, 记录耗时
     */
    fun recordStart(progress: String, time: Long = System.currentTimeMillis()) {
        // Makes the same call as recordSuccess, passing only progress and time, so the delegate
        // gets no success flag or extra from either.
        delegate.recordProcess(progress, time)
    }

    fun recordIceDetect(success: Boolean, srflxIpA: String?) {
        // Records under a fixed progress name, with the srflx IP text as the extra.
        delegate.recordProcess("meeting.detectIceServer.localTurnDetected", System.currentTimeMillis(), success, srflxIpA)
    }

    fun recordSuccessWithExtra(progress: String, extra: String?, time: Long = System.currentTimeMillis()) {
        delegate.recordProcess(progress, time, true, extra)
    }

    /**
     * The default time is evaluated at each call, so recordSuccess("join") stamps the current
     * epoch milliseconds at the moment of the call.
     */
    fun recordSuccess(progress: String, time: Long = System.currentTimeMillis()) {
        delegate.recordProcess(progress, time)
    }

    /**
     * errMsg follows a defaulted time and has no default, so Kotlin callers name it, e.g.
     * recordFailed("x", errMsg = "timeout").
     */
    fun recordFailed(progress: String, time: Long = System.currentTimeMillis(), errMsg: String?) {
        // Passes false as the success flag and the message as the extra.
        delegate.recordProcess(progress, time, false, errMsg)
    }

    internal fun count(progress: String) {
        delegate.count(progress)
    }
}
