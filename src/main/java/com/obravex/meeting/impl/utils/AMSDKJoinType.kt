package com.obravex.meeting.impl.utils

/**
 * How a meeting is joined, given under the config key "joinType"; CLOUD_WSS when absent.
 */
enum class AMSDKJoinType {
    CLOUD_WSS,
    INTERNAL_WSS,
    FREE_API,
    FREE_API_ROOM
}
