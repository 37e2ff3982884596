/*
 * Lists string codes that name why a meeting was left or could not be joined.
 */
package com.obravex.meeting.impl

object InternalLeaveCode {
    /**
     * Codes 100 to 111 cover join timeouts, removals, hangups, re-join failures and phone-call
     * failures.
     */
    const val CODE_JOIN_TIMEOUT = "100"
    const val CODE_NETWORK_ERROR = "101"
    const val CODE_ROOM_DESTROYED = "102"
    const val CODE_HANGUP_BY_MASTER = "103"
    const val CODE_FAILED_GET_MEETING_INFO = "104"
    const val CODE_REMOVED_FROM_MEETING = "105"
    const val CODE_HANGUP_BY_SLEF = "106"
    const val CODE_QUIT_CONFERENCE = "107"
    const val CODE_JOIN_ROOM_FAILED_BY_INTERNAL = "108"
    const val CODE_FAILED_FOR_PHONE_FAILED = "109"
    const val CODE_FAILED_FOR_PHONE_NO_ANSWER = "110"
    const val CODE_FAILED_RE_JOIN = "111"
    /**
     * Codes 120 to 127 cover media, signaling, ICE and server failures.
     */
    const val CODE_MEDIA_CONNECT_FAILED = "120"
    const val CODE_SIGNALING_CONNECT_FAILED = "121"
    const val CODE_STATUS_WS_ERROR = "122"
    const val CODE_ICE_CHECKING_FAILED = "123"
    const val CODE_ICE_DTLS_FAILED = "124"
    const val CODE_ICE_MEDIA_TIMEOUT = "125"
    const val CODE_STATUS_REGISTER_ERROR = "126"
    const val CODE_MEDIA_SERVER_OVERLOAD = "127"
    /**
     * Codes 431, 432 and 434 cover a locked, full or missing room; no constant uses 433.
     */
    const val CODE_ROOM_LOCKED = "431"
    const val CODE_FULL_ROOM = "432"
    const val CODE_ROOM_NOT_EXIST = "434"
    const val CODE_HANGUP_BY_HID = "150"
}
