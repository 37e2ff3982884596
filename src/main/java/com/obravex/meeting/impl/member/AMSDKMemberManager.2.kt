package com.obravex.meeting.impl.member

import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * A null receiver yields false, and the match is a substring test on uuid rather than equality.
 */
internal fun AMSDKMeetingClient?.isTogetherItem(): Boolean =
    this?.uuid?.contains("participant-for-together") ?: false
