/*
 * Gets the member list with the kind of list change, and single members with the status that
 * changed.
 */
package com.obravex.meeting.api.member

/**
 * 成员列表及成员状态变化监听
 */
interface AMSDKClientStatusChangeListener {
    fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent)

    fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent)
}
