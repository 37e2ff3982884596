/*
 * Holds one permission apply as received: the asking client, the permission and its arriveTime.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host

import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKMeetingClient

class AMUIPermissionApplyItem(
    val client: AMSDKMeetingClient,
    val permission: AMSDKPermission,
    val arriveTime: Long)
