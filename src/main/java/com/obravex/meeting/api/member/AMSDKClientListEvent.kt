/*
 * Tags a member-list update as the initial list, an addition or a removal.
 */
package com.obravex.meeting.api.member

/**
 * 成员列表变化事件
 */
enum class AMSDKClientListEvent {
    EVENT_INIT,
    EVENT_ADD,
    EVENT_REMOVE
}
