package com.alibaba.alimeeting.uisdk.api.memberlist

import android.view.View

import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * 成员条目点击事件回调接口
 */
interface IAMUIClientClickListener {
    /**
     * 成员条目点击事件回调
     * @param view 条目对应的itemView
     * @param client 条目对应的client
     */
    fun onClientClicked(view: View, client: AMSDKMeetingClient)
}
