/*
 * Defines a more-actions menu plugin that opens the meeting member list. Its config shows the
 * online member count as a badge and is enabled only with host permission. Each instance, once
 * constructed, sets the navigation bar manager's plugin status to true whenever the client status
 * turns online.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.event.AMUIClientStateChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager
import com.obravex.meeting.api.member.AMSDKStatusEvent

/**
 * 会中更多插件组件: 会控
 */
class AMUIMemberManagerActionPlugin(private val pluginPriority: Int = 10) :
    IAMUIActionPlugin() {
    override fun getPluginId(): String = "plugin_meeting_manager"

    override fun getPriority(): Int = pluginPriority

    init {
        // Registered with observeForever, so it is not bound to any lifecycle. Only the
        // STATUS_ONLINE event triggers notifyPluginChanged; every other event is ignored.
        AMUIEventManager.instance()?.clientStatus?.observeForever(object :
            Observer<AMUIClientStateChangeEvent> {
            override fun onChanged(it: AMUIClientStateChangeEvent?) {
                if (it?.event == AMSDKStatusEvent.STATUS_ONLINE) {
                    notifyPluginChanged()
                }
            }
        })
    }

    override fun updatePluginConfig(context: Context, config: AMUIPluginConfig) {
        // A null or non-positive count falls back to 1 if the meeting is joined, else 0. For
        // example, a count of 0 while joined gives badge "1", and a count of 5 gives "5".
        var count = AMUISessionManager.getCurDetailPresenter()?.onlineMemberCount
        if (null == count || count <= 0) {
            count = if (AMUISessionManager.getCurDetailPresenter()?.isMeetingJoined() == true) 1 else 0
        }
        config.apply {
            title = context.getString(R.string.cloud_meeting_action_menu_meeting_settings)

            iconRes = R.drawable.ic_cloud_meeting_menu_member_manager
            badge = count.toString()
            enabled = AMUIConfigCenter.hasHostPermission()
        }
    }

    override fun onClicked(parentActivity: FragmentActivity?, view: View) {
        // Picks the launch context in order: the given activity, then the app's top activity, then
        // the clicked view's own context.
        val context = parentActivity ?: AMUIAppStateManager.getInstance().topActivity ?: view.context
        val intent =
            Intent(context, AMUIMeetingMemberListActivity::class.java)
        context?.startActivity(intent)
        onModulePageEvent("Page_MeetingMoreAction", "EnterParticipants")
    }
}
