/*
 * Two states a screen share reports: started or stopped.
 */
package com.obravex.meeting.api

/**
 * 共享桌面状态
 */
enum class AMSDKShareScreenStatus {
    STARTED,
    STOPPED
}
