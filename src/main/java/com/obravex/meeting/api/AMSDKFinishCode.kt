/*
 * Nine end reasons: quitting, hang-ups, cancellation, removal, and signalling, ICE or overload
 * failures.
 */
package com.obravex.meeting.api

/**
 * 会议结束原因，通过 AMSDKMeetingCallBack.onMeetingFinish 回调
 */
enum class AMSDKFinishCode {
    NORMAL_QUIT,
    HANGUP_BY_SELF,
    HANGUP_BY_SERVER,
    MEETING_CANCELLED,
    REMOVED_FROM_MEETING,
    SIGNALING_ERROR,
    SIGNALING_CONNECT_FAILED,
    ICE_CONNECT_FAILED,
    SERVER_OVERLOAD
}
