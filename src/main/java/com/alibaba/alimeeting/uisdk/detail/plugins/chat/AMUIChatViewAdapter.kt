/*
 * RecyclerView adapter for the chat list that keeps its own copy of the messages, filled wholesale
 * by setData or one at a time by appendData. Each row's view type comes from isPublisher and
 * selects the publisher or client layout and holder. Each bind also passes the previous message,
 * so the holder can compare the row with the one above it.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.R

internal class AMUIChatViewAdapter(private val inflater: LayoutInflater): RecyclerView.Adapter<AMUIChatViewHolder>() {

    companion object {
        private const val MSG_TYPE_PUBLISHER = 11

        private const val MSG_TYPE_CLIENT = 12
    }

    /**
     * Constant true, passed to both holder types.
     */
    private val optimizeMsgTitle = true

    /**
     * A separate copy, not the manager's list, so messages show only after appendData or setData.
     */
    private val chatData = ArrayList<AMUIChatMessageWrapper>()

    fun appendData(message: AMUIChatMessageWrapper) : AMUIChatViewAdapter {
        chatData.add(message)
        // The new item is always last, at index size minus one after the add, so only that
        // position is notified.
        notifyItemInserted(chatData.size - 1)
        return this
    }

    /**
     * Replaces everything, and notifyDataSetChanged rebinds every visible row.
     */
    fun setData(messages: MutableList<AMUIChatMessageWrapper>) {
        chatData.clear()
        chatData.addAll(messages)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AMUIChatViewHolder {
        // Any view type other than MSG_TYPE_PUBLISHER falls through to the client layout.
        return if (viewType == MSG_TYPE_PUBLISHER) {
            val view = inflater.inflate(R.layout.layout_cloud_meeting_chat_message_publisher,parent,false)
            AMUIPublisherChatViewHolder(view, optimizeMsgTitle)
        } else {
            val view = inflater.inflate(R.layout.layout_cloud_meeting_chat_message_client,parent,false)
            AMUIClientChatViewHolder(view,optimizeMsgTitle)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (chatData[position].isPublisher) {
            MSG_TYPE_PUBLISHER
        } else {
            MSG_TYPE_CLIENT
        }
    }

    override fun getItemCount() = chatData.size

    override fun onBindViewHolder(holder: AMUIChatViewHolder, position: Int) {
        // The first row gets null as its previous message.
        val preMsg = if (position > 0) { chatData[position - 1] } else { null }
        holder.bindData(chatData[position], preMsg)
    }
}
