/*
 * Callback contract that receives the member list already split into user members and meeting-room
 * members.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * 成员列表数据就绪回调：用户和会议室分开
 */
interface IAMUIMemberListView {
    fun onMeetingClientsReady(userItems: MutableList<AMSDKMeetingClient>, roomItems: MutableList<AMSDKMeetingClient>)
}
