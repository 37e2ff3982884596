/*
 * Six meeting states; SignalingDelayTimeout moves a joined meeting to REJOINING.
 */
package com.obravex.meeting.api

/**
 * 会议状态
 */
enum class AMSDKMeetingStatus {
    STATUS_IDLE,
    STATUS_JOINING,
    STATUS_JOINED,
    STATUS_REJOINING,
    STATUS_ERROR,
    STATUS_FINISHED
}
