package com.obravex.meeting.impl

/**
 * After the first member list, asks the status channel for the list again, so members whose
 * state changed while the list was on its way are brought up to date.
 */
internal class UserMsgRefresh(private val manager: AMSDKMeetingManagerImpl) : () -> Unit {

    override fun invoke() {
        manager.clientMessageBridge?.invokeFunction("updateMemberListInternal")
    }
}
