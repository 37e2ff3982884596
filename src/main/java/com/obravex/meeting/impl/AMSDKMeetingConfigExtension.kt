/*
 * Collects the string keys used for extension configuration entries, plus a default client type
 * value. Nothing here reads or writes configuration, so each key must match exactly where it is
 * looked up.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.impl.utils.AMSDKProguardKeep

/**
 * 扩展配置项的键
 *
 */
object AMSDKMeetingConfigExtension : AMSDKProguardKeep {

    // 默认客户端类型
    const val DEFAULT_CLIENT_TYPE = "Android_mediaSDK"

    // 是否为mcu
    const val KEY_IS_MCU = "isMcu"

    // 强制发送的高
    const val KEY_FORCE_VIDEO_HEIGHT = "force_video_height"

    // 强制发送的宽
    const val KEY_FORCE_VIDEO_WIDTH = "force_video_width"

    const val KEY_JOIN_TYPE = "joinType"

    const val KEY_BIZ_PARAMS = "bizParams"

    /**
     * 是否需要开启DataChannel
     */
    const val KEY_DATA_CHANNEL = "dataChannelEnabled"

    /**
     * 是否自动抢占焦点
     */
    const val KEY_AUTO_ADJUST_AUDIO_FOCUS = "autoAdjustAudioFocus"

    const val KEY_NETWORK_CLIENT = "networkClient"

    const val KEY_USE_PRE = "usePre"

    const val KEY_CONNECTION_MODE = "connectionMode"

    /**
     * Unlike most keys here, this one is snake_case, matching the force video size keys, so spell
     * it exactly as written.
     */
    const val KEY_OPEN_GZIP_SDP = "open_gzip_sdp"

    const val KEY_APPOINTMENT_ID = "appointmentId"

    const val KEY_EXTRA_EVENT_PARAMS = "extraEventParams"

    const val KEY_VIDEO_BITRATE = "videoBitrate"
}
