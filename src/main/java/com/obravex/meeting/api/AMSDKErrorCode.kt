/*
 * Ten codes; the host manager, for one, reports UNEXPECTED_STATUS when no message channel exists.
 */
package com.obravex.meeting.api

/**
 * 会议错误码，通过 AMSDKMeetingCallBack.onError 回调；操作失败时以 name 作为错误码字符串
 */
enum class AMSDKErrorCode {
    ILLEGAL_PARAMETERS,
    INITIALIZE_FAILED,
    INVALID_INVOCATION,
    UNEXPECTED_STATUS,
    JOIN_MEETING_TIMEOUT,
    MEDIA_NEGOTIATION_FAILED,
    MEDIA_SERVER_CONNECT_FAILED,
    MEDIA_ROOM_LOCKED,
    MEDIA_ROOM_FULL,
    MEDIA_ROOM_NOT_EXIST
}
