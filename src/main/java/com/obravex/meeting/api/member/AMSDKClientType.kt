/*
 * Four member kinds: user, meeting room, screen share, or MCU.
 */
package com.obravex.meeting.api.member

/**
 * 会议成员类型
 */
enum class AMSDKClientType {
    TYPE_USER,
    TYPE_MEETING_ROOM,
    TYPE_SCREEN_SHARE,
    TYPE_MCU
}
