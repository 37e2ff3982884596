/*
 * Eight member changes, each naming one status, such as audio, talking or network quality, that
 * changed.
 */
package com.obravex.meeting.api.member

/**
 * 成员状态变化事件
 */
enum class AMSDKStatusEvent {
    STATUS_ONLINE,
    STATUS_AUDIO,
    STATUS_VIDEO,
    STATUS_TALKING,
    STATUS_RINGING,
    STATUS_STREAM_READY,
    STATUS_MAIN_SPEAKER,
    STATUS_NETWORK_QUALITY
}
