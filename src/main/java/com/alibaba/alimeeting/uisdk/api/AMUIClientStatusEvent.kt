/*
 * Member status changes: online, offline, audio or video toggled, main speaker.
 */
package com.alibaba.alimeeting.uisdk.api

/**
 * 成员状态变化事件，由会议SDK的状态事件和成员当前状态得出
 */
enum class AMUIClientStatusEvent {
    CLIENT_ONLINE,
    CLIENT_OFFLINE,
    AUDIO_OPENED,
    AUDIO_CLOSED,
    VIDEO_OPENED,
    VIDEO_CLOSED,
    MAIN_SPEAKER
}
