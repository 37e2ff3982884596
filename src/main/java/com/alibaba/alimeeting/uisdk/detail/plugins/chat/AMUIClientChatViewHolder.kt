/*
 * Binds one chat message row: it shows the sender and time header, or hides it when
 * optimizeMsgTitle is on and isSameUser matches the current message with the previous one. It then
 * draws the content either as a 16-unit emoji background for "interact" messages or as text from
 * handleInputText.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.toPx

class AMUIClientChatViewHolder(itemView: View, private val optimizeMsgTitle: Boolean) :
    AMUIChatViewHolder(itemView) {

    override fun bindData(curMsg: AMUIChatMessageWrapper, preMsg: AMUIChatMessageWrapper?) {

        val userTxView = itemView.findViewById<TextView>(R.id.chatUser)
        val timeView = itemView.findViewById<TextView>(R.id.chatTime)
        // Both branches set visibility explicitly, because a recycled row may still have the
        // header hidden from its previous message.
        if (optimizeMsgTitle && isSameUser(curMsg, preMsg)) {
            userTxView.visibility = View.GONE
            timeView.visibility = View.GONE
        } else {
            userTxView.visibility = View.VISIBLE
            timeView.visibility = View.VISIBLE
        }

        userTxView.text = curMsg.userName
        timeView.text = curMsg.msg.timestamp.formatTime()

        if (curMsg.msg.type == "interact") {
            // Interaction messages show an emoji as a fixed-size background instead of text
            val res = curMsg.msg.identifier.typeToEmojiRes() ?: 0
            itemView.findViewById<TextView>(R.id.chatContent).setBackgroundResource(res)
            itemView.findViewById<TextView>(R.id.chatContent).text = ""
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.height =
                16.toPx(itemView.context)
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.width =
                16.toPx(itemView.context)
        } else {
            // Each property that the interact branch changes is reset here, so a recycled row
            // drops its old emoji background and fixed size.
            itemView.findViewById<TextView>(R.id.chatContent).setBackgroundResource(0)
            itemView.findViewById<TextView>(R.id.chatContent).text = handleInputText(curMsg.msg.text)
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.width =
                ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
