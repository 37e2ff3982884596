/*
 * Keeps the in-memory chat history for the current meeting and passes new messages on. Messages
 * sent locally go to the SDK, then through onChatMessage like incoming ones, and are also posted
 * to localMsgObservable. onChatMessage drops interaction and permission-request types, keeps at
 * most 200 entries, sets unread flags for other users' text messages and notifies the one
 * registered listener. onMeetingJoined decides whether history survives a rejoin.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.text.TextUtils
import androidx.annotation.UiThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.widget.AMUINavigationBarManager
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKMeetingManager

class AMUIChatMsgManager {

    companion object {
        private const val TAG = "ChatMsgManager"

        @UiThread
        fun instance() = AMUISessionManager.getManager(AMUIChatMsgManager::class.java)
    }

    /**
     * Set only by a text message from another user, and reset only by clearNewMessageFlag.
     */
    var hasNewMessage = false
        private set

    fun clearNewMessageFlag(){
        hasNewMessage = false
    }

    private val chatMsgList = ArrayList<AMUIChatMessageWrapper>()
    private var chatMsgListener: IAMUIMessageAddedListener? = null

    private var localMsgObservable = MutableLiveData<AMUIChatMessageWrapper>()

    fun localMsgObservable(): LiveData<AMUIChatMessageWrapper> = localMsgObservable

    private var curMeetingUuid: String? = null



    /**
     * A different meeting id clears the history; TextUtils.equals treats two nulls as the same
     * meeting.
     */
    fun onMeetingJoined(meetingUUID: String?) {
        if (!TextUtils.equals(curMeetingUuid, meetingUUID)) {
            chatMsgList.clear()
        } else {
            if (chatMsgList.size > 200) {
                chatMsgList.clear()
            }
        }
        curMeetingUuid = meetingUUID
    }

    fun sendChatMessage(
        meetingManager: AMSDKMeetingManager,
        msg: AMSDKChatMessage,
        callBack: AMSDKActionCallBack?
    ) {
        // The wrapper is built and listed right after handing the message to the SDK, without
        // waiting for the callback, so it appears even if sending later fails.
        meetingManager.sendChatMessage(msg, callBack)
        val userName = meetingManager.publisherClient?.name

        val msgWrapper = AMUIChatMessageWrapper(msg, isPublisher = true, userName = userName)
        onChatMessage(msgWrapper)

        // LiveData.setValue must run on the main thread, so sendChatMessage must be called there.
        localMsgObservable.value = msgWrapper
    }

    fun onChatMessage(msg: AMUIChatMessageWrapper) {
        // These types are never stored and never reach the listener.
        if (msg.msg.type == AMUIChatType.INTERACT ||msg.msg.type == AMUIChatType.PERMISSION_ASK) {
            return
        }

        chatMsgList.add(msg)
        // Evicts the oldest entry, so the 201st message removes index 0 and the list stays at 200.
        if (chatMsgList.size > 200) {
            chatMsgList.removeAt(0)
        }

        // Own messages never set the reminder. The navigation-bar flag is skipped while the chat
        // screen is on top. It is set once the message is listed: the navigation bar's alert shows
        // the last listed message.
        if (msg.msg.type == AMUIChatType.TEXT && !msg.isPublisher) {
            if (AMUISessionManager.getTopFragmentActivity() !is AMUIMeetingChatActivity) {
                AMUINavigationBarManager.instance()?.setRemindFlag(true)
            }
            hasNewMessage = true
        }

        // The listener runs after the list is updated, so getChatMessages already contains msg.
        chatMsgListener?.onMessageAdded(msg)
    }

    /**
     * Returns the backing list itself, which keeps changing as messages arrive.
     */
    fun getChatMessages(): List<AMUIChatMessageWrapper> = chatMsgList

    fun setMessageListener(listener: IAMUIMessageAddedListener?) {
        this.chatMsgListener = listener
    }

    /**
     * Leaves curMeetingUuid and hasNewMessage unchanged.
     */
    fun release() {
        chatMsgList.clear()
        chatMsgListener = null
    }
}
