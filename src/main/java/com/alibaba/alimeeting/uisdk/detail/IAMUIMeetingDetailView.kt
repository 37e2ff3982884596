/*
 * Defines the callbacks for the meeting detail screen. Unlike AMUIIMeetingView, these get
 * ready-made values: an error message with a room-full flag, and a finish notice with whether the
 * user caused it. They also cover elapsed meeting time, lock state, host join, audio output, host
 * permissions, beautify state and return from the background. Every method is abstract, so each
 * implementer must define all of them.
 */
package com.alibaba.alimeeting.uisdk.detail

import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKShareScreenStatus
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

interface IAMUIMeetingDetailView {

    fun onMeetingJoined()

    fun onError(errorMsg: String?, roomFull: Boolean)

    fun onMeetingLockStatusChanged(meetingLocked: Boolean)

    fun finishView()

    fun updateMeetingTime(timeInMills: Long)

    fun onMeetingFinish(finishNotice: String?, userAction: Boolean)

    fun onHostJoined(client: AMSDKMeetingClient)

    fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean)

    fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent)

    /**
     * Unlike onClientStatusChange, this also carries the current online and offline counts.
     */
    fun onClientOnlineStatusChange(
        client: AMSDKMeetingClient, event: AMSDKStatusEvent,
        onlineCount: Int, offlineCount: Int
    )

    fun onAudioOutputChanged(audioDeviceType: AMUIAudioDeviceType, firstTime: Boolean)

    fun onPermissionDeniedByHost(audioDenied: Boolean, videoDenied: Boolean)

    fun onShareScreenStatusChange(status: AMSDKShareScreenStatus)

    fun onClientPermissionChanged(permission: AMSDKPermission, granted: Boolean)

    fun onBackgroundToForeground(saveFlowOpen: Boolean, videoOnBeforeBK: Boolean)

    fun onBeautifyStatusChanged(open: Boolean)

    fun onClientListChange(
        list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent,
        onlineCount: Int, offlineCount: Int
    )

    /**
     * The sending client is non-null here, unlike in AMUIIMeetingView.onChatMessage.
     */
    fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient)
}
