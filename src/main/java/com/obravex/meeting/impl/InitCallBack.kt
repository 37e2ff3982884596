/*
 * Handles the result of meeting initialization. On success it copies the result into the manager,
 * reports the meeting identity to the monitor and schedules InitSuccessTask on the main thread. On
 * failure it records an initError event and forwards the code and message to the caller's
 * callback.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer
import com.obravex.meeting.impl.initialize.IAMSDKBaseMeetingConfig
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

internal class InitCallBack(val manager:AMSDKMeetingManagerImpl, val callBack: AMSDKActionCallBack) :
    AMSDKMeetingInitializer.InitializeCallBack {

    override fun onSuccess(
        initConfig: IAMSDKBaseMeetingConfig,
        result: AMSDKMeetingInitializer.InitializeResult
    ) {
        // A result that arrives once the meeting is joined is ignored, and the current manager
        // state stays unchanged.
        if (manager.isMeetingJoined()) {
            return
        }
        // The host and lock flags logged here are the previous values, because they are only
        // assigned further down.
        AMSDKLogger.debug(
            "AMSDKMeetingManager",
            "init meeting success, hostEnabled:" + manager.meetingHostEnabled
                    + " meetingLocked:" + manager.meetingLocked
                    + " configs:" + result.meetingConfigs
        )
        manager.meetingConfigs = result.meetingConfigs
        manager.meetingConfigs.appContext = initConfig.commonConfig.context
        manager.meetingActionHandler = result.meetingActionHandler
        manager.meetingHostEnabled = result.masterEnableFlag
        manager.meetingLocked = result.appointmentLockFlag
        manager.hostManager.initHostInfo(result.appointmentPermission, result.hostMemberInfoList)
        // Cleared first so entries from an earlier init are dropped; a null result leaves the map
        // empty.
        manager.clientConfigs.clear()
        if (result.clientConfigs != null) {
            manager.clientConfigs.putAll(result.clientConfigs!!)
        }

        AMSDKMonitor.delegate.updateMeetingInfo(
            manager.meetingConfigs.roomId.toString(),
            manager.meetingConfigs.commonConfig.meetingUuid,
            manager.meetingConfigs.selfUuid,
            manager.meetingConfigs.isMcu
        )

        // Scheduled only after every manager field above is set, so the main-thread task sees the
        // new state.
        AMSDKSchedulerUtils.scheduleMain(InitSuccessTask(this, result))
    }

    override fun onFailed(errCode: String, msg: String) {
        AMSDKMonitor.event(
            "conference",
            "initError",
            mapOf("causeCode" to errCode,
                "msg" to msg)
        )
        callBack.onFailed(errCode, msg)
    }
}
