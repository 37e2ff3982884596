package com.alibaba.alimeeting.uisdk.api

import java.io.Serializable

/**
 * 会议详情配置数据
 */
data class AMUIMeetingDetailConfig(
    val meetingAppId: String = "",//会议appId
    val meetingToken: String = "",//会议token
    val meetingDomain: String = "",//会议域名
    val meetingCode: String = "",//会议号
    val meetingUUID: String = "",//会议标识
    val memberUUID: String = "",//与会成员的用户标识
    val slsInfo: String//监控信息
) : Serializable
