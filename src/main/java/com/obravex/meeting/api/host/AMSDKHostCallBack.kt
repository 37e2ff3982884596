/*
 * Listener for host-side meeting events: permission changes for a member or for the whole meeting,
 * host arrival and change, member permission requests with a timestamp, and lock state changes.
 */
package com.obravex.meeting.api.host

import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * Instances are passed to AMSDKHostManager.setHostCallBack. A meeting-level change delivers the
 * permission object together with the list of items that changed.
 */
interface AMSDKHostCallBack {
    /**
     * 房主权限调整回调
     * @param client
     * @param permission
     * @param granted
     */
    fun onClientPermissionChanged(client: AMSDKMeetingClient, permission: AMSDKPermission, granted: Boolean)

    /**
     * 会议权限调整回调
     * @param permission
     * @param changedItems
     */
    fun onMeetingPermissionChanged(
        permission: AMSDKMeetingPermission,
        changedItems: List<AMSDKPermission>
    )

    /**
     * 房主离开回调
     */
    fun onHostChanged(client: AMSDKMeetingClient)

    /**
     * 房主加入回调
     */
    fun onHostJoined(client: AMSDKMeetingClient)

    /**
     * 申请会议权限回调
     */
    fun onPermissionRequested(client: AMSDKMeetingClient, permission: AMSDKPermission, timeStamp: Long)

    /**
     * 会议锁定状态变化回调
     */
    fun onMeetingLockStatusChanged(lockStatus: Boolean)
}
