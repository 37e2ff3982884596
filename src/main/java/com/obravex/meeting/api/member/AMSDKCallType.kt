/*
 * Two ways to ring a member: mobile or extension phone.
 */
package com.obravex.meeting.api.member

/**
 * 呼叫成员的方式
 */
enum class AMSDKCallType {
    CELL_PHONE,
    EXTENSION_PHONE
}
