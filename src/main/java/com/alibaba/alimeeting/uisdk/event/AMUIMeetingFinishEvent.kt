package com.alibaba.alimeeting.uisdk.event

/**
 * 会议结束事件
 */
internal class AMUIMeetingFinishEvent(
    val meetingUuid: String
)
