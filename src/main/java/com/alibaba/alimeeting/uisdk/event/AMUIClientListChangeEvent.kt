package com.alibaba.alimeeting.uisdk.event

import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * 成员列表改变事件
 */
internal class AMUIClientListChangeEvent(
    val event: AMSDKClientListEvent,
    val clients: List<AMSDKMeetingClient>
)
