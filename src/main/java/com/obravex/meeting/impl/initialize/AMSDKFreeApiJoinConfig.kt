/*
 * Holds the join settings for the free API path: the shared config plus an optional user id,
 * network client and JSON business info. It is open so a room config can extend it.
 */
package com.obravex.meeting.impl.initialize

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.network.AMSDKNetworkCallClient

open class AMSDKFreeApiJoinConfig(
    override val commonConfig: AMSDKCommonMeetingConfig,
    val userId: String?,
    val networkClient: AMSDKNetworkCallClient?,
    val bizInfo: JSONObject?
) : IAMSDKBaseMeetingConfig {
}
