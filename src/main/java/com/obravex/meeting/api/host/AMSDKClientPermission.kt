package com.obravex.meeting.api.host

/**
 * 单个成员的权限：是否可以自行开麦、开摄像头、共享屏幕、聊天
 */
class AMSDKClientPermission(
    val unMuteAudio: Boolean,
    val unMuteVideo: Boolean,
    val share: Boolean,
    val chat: Boolean
)
