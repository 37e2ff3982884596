/*
 * Adds a room uuid, an appointment id and an MCU flag to the free API join settings. The remaining
 * arguments go straight to the parent constructor, which stores them.
 */
package com.obravex.meeting.impl.initialize

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.network.AMSDKNetworkCallClient

class AMSDKRoomMeetingConfig(
    commonConfig: AMSDKCommonMeetingConfig,
    val roomUuid: String,
    val appointmentId: Long,
    val isMcu: Boolean,
    userId: String?,
    networkClient: AMSDKNetworkCallClient?,
    bizInfo: JSONObject?
) : AMSDKFreeApiJoinConfig(commonConfig, userId, networkClient, bizInfo) {
}
