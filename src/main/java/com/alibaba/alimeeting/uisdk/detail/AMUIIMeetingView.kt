/*
 * Defines the callbacks a meeting screen gets for SDK meeting events: joining, errors and finish
 * with raw SDK codes, stream, screen-share and client status changes, and messages. Implementers
 * must supply the abstract methods. The whistling-noise, chat, channel and mute-request callbacks
 * do nothing by default.
 */
package com.alibaba.alimeeting.uisdk.detail

import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKShareScreenStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

interface AMUIIMeetingView {

    fun onMeetingJoined()

    fun onError(code: AMSDKErrorCode, reason: String?)

    fun finishView()

    fun onMeetingFinish(code: AMSDKFinishCode, reason: String?)

    fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean)

    fun onWhistlingNoiseStatusChange() {
    }

    fun onClientStatusChange(
        client: AMSDKMeetingClient, event: AMSDKStatusEvent, onlineCount: Int, offlineCount: Int
    )

    fun onShareScreenStatusChange(status: AMSDKShareScreenStatus)

    fun onClientListChange(
        list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent,
        onlineCount: Int, offlineCount: Int
    )

    /**
     * The sender is nullable, so implementations must handle a message with no known client.
     */
    fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) {
    }

    fun onChannelMessage(msg: String) {

    }

    /**
     * Screen-share failures carry a string code, not an AMSDKErrorCode as in onError.
     */
    fun onShareScreenError(code: String, msg: String?)

    fun onReceiveAudioMuteRequest(requester: AMSDKMeetingClient, mute: Boolean) {

    }
}
