package com.obravex.meeting.api.host

/**
 * 房主信息
 */
class AMSDKHostDetail(
    var empId: String,
    var displayName: String,
    val memberUUID: String
)
