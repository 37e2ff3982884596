/*
 * Binds one publisher chat message into its row. It shows a text bubble for ordinary messages and
 * a 16-by-16 emoji image for "interact" messages. It also hides the time label on back-to-back
 * publisher messages when optimizeMsgTitle is set.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.toPx

class AMUIPublisherChatViewHolder(itemView: View, private val optimizeMsgTitle: Boolean) : AMUIChatViewHolder(itemView) {

    override fun bindData(curMsg: AMUIChatMessageWrapper, preMsg: AMUIChatMessageWrapper?) {
        val chatTime = itemView.findViewById<TextView>(R.id.chatTime)

        // The label is hidden only when the flag is on and both this message and the previous one
        // are publisher messages. A null preMsg, as on the first row, makes the check false, so
        // the label shows.
        if (optimizeMsgTitle && curMsg.isPublisher && preMsg?.isPublisher == true) {
            chatTime.visibility = View.GONE
        } else {
            chatTime.visibility = View.VISIBLE
        }
        chatTime.text = curMsg.msg.timestamp.formatTime()

        // Both branches set the background, text, height and width of chatContent, so anything
        // left on these views by an earlier bind is overwritten.
        if (curMsg.msg.type == "interact") {
            itemView.findViewById<RelativeLayout>(R.id.chatLayout)
                .setBackgroundResource(0)
            // An identifier with no emoji resource gives null, and 0 then clears the background,
            // which leaves an empty 16-by-16 box.
            itemView.findViewById<TextView>(R.id.chatContent).setBackgroundResource(curMsg.msg.identifier.typeToEmojiRes() ?: 0)
            itemView.findViewById<TextView>(R.id.chatContent).text = ""
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.height = 16.toPx(itemView.context)
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.width = 16.toPx(itemView.context)
        } else {
            itemView.findViewById<RelativeLayout>(R.id.chatLayout)
                .setBackgroundResource(R.drawable.bg_cloud_meeting_chat_message_publish)

            val contentStr = handleInputText(curMsg.msg.text)

            itemView.findViewById<TextView>(R.id.chatContent).text = contentStr
            itemView.findViewById<TextView>(R.id.chatContent).setBackgroundResource(0)
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
