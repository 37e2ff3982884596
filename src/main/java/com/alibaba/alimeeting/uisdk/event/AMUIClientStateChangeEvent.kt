/*
 * Immutable holder that pairs a meeting client with the status event that changed it, so both
 * travel together.
 */
package com.alibaba.alimeeting.uisdk.event

import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

/**
 * 成员状态改变事件
 */
internal class AMUIClientStateChangeEvent(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
    val client: AMSDKMeetingClient = client
    val event: AMSDKStatusEvent = event
}
