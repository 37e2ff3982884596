/*
 * Marks the start of the ICE connect step for monitoring, then connects the manager's media
 * connection if one is set.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.impl.loggor.AMSDKMonitor

internal class IceConnectStarter(private val manager: AMSDKMeetingManagerImpl) : () -> Unit {

    override fun invoke() {
        AMSDKMonitor.recordStart("meeting.iceConnect")
        manager.mediaConnection?.connect()
    }
}
