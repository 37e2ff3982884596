/*
 * Defines string constants that name the signalling messages for the host workflow: assigning and
 * recycling the meeting host, host confirmation requests, host online status, permission checks
 * and requests, and meeting lock and permission updates. The object holds no state or logic, so a
 * message is matched by exact value.
 */
package com.obravex.meeting.impl.host

internal object AMSDKHostEvent {
    const val ACTION_CHECK_PERMISSION = "permissioncheck" //检查权限接口

    //网关会议主持人相关
    const val REQUEST_SET_MEETING_HOST = "appointmentmasterset" //会中主持人设置
    const val NOTIFY_HOST_ADDED = "appointmentmastersetnotify" //会中成员被设置为主持人
    const val ASK_SET_HOST_PERMISSION = "appointmentmastersetconfirm" //成员申请成为会中主持人，主持人收到该信令，可以选择允许或拒绝

    const val REQUEST_CANCEL_MEETING_HOST = "appointmentmasterrecycle" //会中主持人收回
    const val ASK_CANCEL_HOST_PERMISSION = "appointmentmasterrecycleconfirm" //主持人收回会申请，主持人收到该信令，可以选择允许或拒绝
    const val NOTIFY_HOST_RECYCLED = "appointmentmasterrecyclenotify" //会中主持人收回通知
    const val REQUEST_APPLY_AS_HOST = "permissionapplymasternotify" //成员向主持人申请成为主持人
    /**
     * Differs from BROADCAST_HOST_ONLINE only in its suffix, so keep the two values distinct when
     * matching.
     */
    const val NOTIFY_HOST_ONLINE_STATUS_CHANGE = "masteronlinebroadcast"

    const val BROADCAST_HOST_MEETING_PERMISSION = "appointmentprivilegebroadcast"


    //订阅通知
    const val NOTIFY_MEETING_LOCK_STATUS = "appointmentlocknotify"
    const val NOTIFY_MEETING_PERMISSION_CHANGE = "appointmentprivilegenotify"
    const val NOTIFY_MEMBER_PERMISSION_CHANGE = "memberprivilegenotify"

    const val REQUEST_APPLY_PERMISSION = "permissionapply"
    const val BROADCAST_HOST_ONLINE = "masteronlinenotify"

    /**
     * These three update actions pair with the three subscription notifications above: lock,
     * meeting privilege and member privilege.
     */
    const val ACTION_LOCK_MEETING_STATUS = "appointmentlockupdate"
    const val ACTION_UPDATE_MEETING_PERMISSION = "appointmentprivilegeupdate"
    const val ACTION_UPDATE_MEMBER_PERMISSION = "memberprivilegeupdate"


}
