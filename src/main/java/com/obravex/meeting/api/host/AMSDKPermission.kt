/*
 * Four items whose names the host manager sends as permission strings.
 */
package com.obravex.meeting.api.host

/**
 * 会议及成员权限项
 */
enum class AMSDKPermission {
    UnMuteAudio,
    UnMuteVideo,
    ShareScreen,
    Chat
}
