/*
 * Emoji entry in the action menu that also serves as the emoji picker's listener. A tap shows the
 * emoji selection fragment under the tag "emoji_dialog", with this plugin as its listener, and
 * logs the entry. When the picker reports an emoji, onEmojiSelected wraps its integer id in an
 * "interact" chat message. It then sends that message through the chat message manager using the
 * current session manager. The default priority is 40.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIMeetingEmojiSelectFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.obravex.meeting.api.AMSDKChatMessage

class AMUIEmojiActionPlugin(private val pluginPriority: Int = 40) : IAMUIActionPlugin(), IAMUIEmojiSelectListener {

    override fun getPriority(): Int {
        return pluginPriority
    }

    override fun getPluginId(): String {
        return "plugin_emoji"
    }

    override fun updatePluginConfig(context: Context, config: AMUIPluginConfig) {
        config.title = context.getString(R.string.cloud_meeting_action_menu_emoji)
        config.iconRes = R.drawable.ic_cloud_meeting_action_menu_emoji
    }

    override fun onClicked(parentActivity: FragmentActivity?, view: View) {
        // Without an activity there is nowhere to show the dialog, so the tap is ignored.
        parentActivity ?: return

        AMUIMeetingEmojiSelectFragment().setEmojiSelectListener(this@AMUIEmojiActionPlugin).safeShow(parentActivity, "emoji_dialog")
        onModulePageEvent("Page_MeetingMoreAction", "EnterEmoji")
    }


    override fun onEmojiSelected(emoji: Int) {
        // The selection is dropped if no session manager is current or if no chat manager instance
        // exists.
        val manager = AMUISessionManager.getCurManager() ?: return
        // Selected emojis are sent as "interact" chat messages
        AMUIChatMsgManager.instance()?.sendChatMessage(manager, AMSDKChatMessage().apply {
            // The timestamp is this device's send time in epoch milliseconds.
            timestamp = System.currentTimeMillis()
            type = "interact"
            this.identifier = emoji
        }, null)
    }
}
