/*
 * Collects the distinct permissions one client has applied for, in first-added order.
 * leastArriveTime holds the largest arriveTime passed to addItem.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host

import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKMeetingClient
import kotlin.math.max

class AMUIPermissionApplySet(val client: AMSDKMeetingClient) {

    var leastArriveTime: Long = 0L
    private val permissionSets = ArrayList<AMSDKPermission>()

    val permissionList: List<AMSDKPermission>
        get() = permissionSets

    fun addItem(arriveTime: Long, permission: AMSDKPermission) {
        // Keeps the maximum, so an older apply that arrives late does not move the time back.
        leastArriveTime = max(arriveTime, leastArriveTime)
        if (!permissionSets.contains(permission)) {
            permissionSets.add(permission)
        }
    }

    fun remove(permission: AMSDKPermission) {
        permissionSets.remove(permission)
    }

    fun isEmpty(): Boolean {
        return permissionSets.isEmpty()
    }
}
