/*
 * Holds the WSS join settings. The user id, member uuid, token, domain and client app id are all
 * required and non-null; only userName is optional.
 */
package com.obravex.meeting.impl.initialize

class AMSDKWSSJoinConfig(
    override val commonConfig: AMSDKCommonMeetingConfig,
    val userId: String,
    val userName: String?,
    val memberUuid: String,
    val meetingToken: String,
    val meetingDomain: String,
    val clientAppId: String
) : IAMSDKBaseMeetingConfig
