/*
 * Three link states: normal, weak, or disconnected.
 */
package com.obravex.meeting.api

/**
 * 网络状态
 */
enum class AMSDKNetworkStatus {
    NORMAL,
    WEAK,
    DISCONNECT
}
