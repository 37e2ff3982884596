package com.obravex.meeting.impl

import com.obravex.meeting.api.AMSDKMeetingStatus

/**
 * Fires when the media signalling channel stayed closed for the grace period: a joined meeting
 * becomes REJOINING until the channel opens again.
 */
internal class SignalingDelayTimeout(private val manager: AMSDKMeetingManagerImpl) : () -> Unit {

    override fun invoke() {
        if (manager.isMeetingJoined()) {
            manager.meetingStatus = AMSDKMeetingStatus.STATUS_REJOINING
        }
    }
}
