/*
 * The reasons a meeting can end, each matching one meeting SDK finish code.
 */
package com.alibaba.alimeeting.uisdk.api

/**
 * 会议结束原因，与会议SDK的结束码一一对应
 */
enum class AMUIFinishCode {
    HANGUP_BY_SELF,
    HANGUP_BY_SERVER,
    ICE_CONNECT_FAILED,
    MEETING_CANCELLED,
    NORMAL_QUIT,
    REMOVED_FROM_MEETING,
    SERVER_OVERLOAD,
    SIGNALING_CONNECT_FAILED,
    SIGNALING_ERROR
}
