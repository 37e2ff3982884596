package com.obravex.meeting.api.host

/**
 * 会议权限：成员是否可以自行开麦、开摄像头、共享屏幕、聊天
 */
class AMSDKMeetingPermission(
    val unMuteAudio: Boolean,
    val unMuteVideo: Boolean,
    val share: Boolean,
    val chat: Boolean
)
