package com.obravex.meeting.impl.member

/**
 * Told the number of online users and meeting rooms each time it changes.
 */
internal interface OnlineUserChangeListener {
    fun onOnlineUserChanged(onlineCount: Int)
}
