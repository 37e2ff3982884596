/*
 * Abstract page fragment that the member panel drives with events: permission applications, client
 * status changes, client list changes and host changes. Each subclass decides how it applies them.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseViewPagerFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

abstract class AMUIMemberListPage : AMUIBaseViewPagerFragment() {

    abstract fun onPermissionApplyListChanged(apply: AMUIPermissionApplyItem?)

    abstract fun onClientStatusChanged(event: AMSDKStatusEvent, client: AMSDKMeetingClient)

    abstract fun onClientListChanged(event: AMSDKClientListEvent, clients: List<AMSDKMeetingClient>)

    abstract fun onHostStatusChanged(client: AMSDKMeetingClient)
}
