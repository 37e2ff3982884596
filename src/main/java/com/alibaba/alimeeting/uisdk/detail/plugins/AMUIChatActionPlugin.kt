/*
 * Chat entry in the action menu; its priority defaults to 30. Its config shows a badge dot while
 * the chat message manager reports a new message. onClicked goes on only when there is a current
 * detail presenter, an activity, and a joined meeting. It then clears the new-message flag and
 * offers the chat to loadMeetingChat along with the chat permission. It logs whether that call
 * handled the chat, and starts the built-in chat activity if it did not.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.loadMeetingChat
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIMeetingChatActivity

class AMUIChatActionPlugin(private val pluginPriority: Int = 30) : IAMUIActionPlugin() {

    override fun getPluginId(): String {
        return "plugin_chat"
    }

    override fun getPriority(): Int {
        return pluginPriority
    }

    override fun updatePluginConfig(context: Context, config: AMUIPluginConfig) {
        config.title = context.getString(R.string.cloud_meeting_action_menu_chat)
        config.iconRes = R.drawable.ic_cloud_meeting_action_menu_chat
        // With no chat manager instance, no badge dot is shown.
        config.badgeFlag = AMUIChatMsgManager.instance()?.hasNewMessage ?: false
    }


    override fun onClicked(parentActivity: FragmentActivity?, view: View) {
        val detailPresenter = AMUISessionManager.getCurDetailPresenter() ?: return
        parentActivity ?: return

        if (!detailPresenter.isMeetingJoined()) {
            return
        }

        // The flag is cleared before the chat opens, so a later updatePluginConfig reports no
        // badge.
        AMUIChatMsgManager.instance()?.clearNewMessageFlag()
        // The host app may handle the chat itself; otherwise fall back to the built-in chat page
        val loadedMeetingChat = loadMeetingChat(view, parentActivity, detailPresenter.hasMeetingChatPermission())
        // The last argument is the Boolean result as the string "true" or "false".
        onModulePageEvent("Page_MeetingMoreAction", "EnterChat", "userHandled", "$loadedMeetingChat")
        if (!loadedMeetingChat) {
            parentActivity.startActivity(Intent(parentActivity, AMUIMeetingChatActivity::class.java))
        }
    }

}
