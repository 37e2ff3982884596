package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.view.View
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * Callback for a tap on a member's menu item, passing the tapped view, the member, the item and
 * the new switch value.
 */
interface IAMUIClientMenuClickListener {
    //点击时
    fun onClientMenuClicked(
        view: View,
        client: AMSDKMeetingClient,
        menu: AMUIOperateMenu,
        newConfigValue: Boolean
    )

}
