package com.obravex.meeting.impl

/**
 * Member kind; innerCode is the server's memberType (1 inner, 2 meeting room).
 */
enum class AMSDKMemberType(val innerCode: Int) {
    MEMBER_OUTER(0),
    MEMBER_INNER(1),
    MEMBER_MEETING_ROOM(2)
}
