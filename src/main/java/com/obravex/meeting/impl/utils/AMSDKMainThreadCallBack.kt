/*
 * Re-delivers meeting callbacks on the Android main thread. Unless callbacks have been stopped,
 * each override of AMSDKMeetingCallBack packs its arguments into a CallBackMsg, appends it to a
 * thread-safe queue and posts a wake-up message to a Handler bound to the main Looper. That
 * Handler drains the queue in arrival order and invokes the same method on the current delegate,
 * so events reach the delegate in the order they were enqueued. The delegate and the enable flag
 * are the state shared between the calling threads and the main thread.
 */
package com.obravex.meeting.impl.utils

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.AMSDKShareScreenStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.loggor.AMSDKLogger

import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue

/**
 * @Classname AMSDKMainThreadCallBack
 * @Description 供上层使用，对接口回调进行包装，保证是在main thread 回调
 */
class AMSDKMainThreadCallBack: AMSDKMeetingCallBack(){
    /**
     * Receiver of the forwarded calls. It is read again for each dequeued entry, so a change takes
     * effect from the next entry. While it is null, dequeued entries are consumed and dropped
     * without being delivered.
     */
    var delegate: AMSDKMeetingCallBack? =null

    /**
     * Gate checked by every override before it enqueues anything; nothing in this class sets it
     * back to true once stopMeetingCallBack clears it.
     */
    private var enableCallBack: Boolean=true

    companion object{
        private const val TAG="AMSDKThreadCallBack"
        /**
         * The "what" value of the wake-up Message; handleMessage never inspects it and only uses
         * the Message as a signal to drain the queue.
         */
        private const val MSG_HANDLER=1111
    }

    /**
     * Only blocks future enqueues; entries already in the queue are still delivered to the
     * delegate when the main-thread Handler next runs.
     */
    fun stopMeetingCallBack(){
        AMSDKLogger.debug(TAG, "stop meeting callback")
        enableCallBack = false
    }

    /**
     * Same pattern as every override below: the entry is queued before the Handler is signalled,
     * so the drain triggered by this signal sees it, unless an earlier drain already delivered it.
     */
    override fun onMeetingJoined() {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip meeting joined callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_JOINED))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    /**
     * client is non-null here, which is what backs the !! unwrap of entry.client for this type in
     * the dispatcher.
     */
    override fun onStreamStatusChange(
        client: AMSDKMeetingClient,
        streamActive: Boolean
    ) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip stream status change callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_STREAM_STATUS_CHANGED).also {
            it.client = client
            it.streamActive = streamActive
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    /**
     * The reason field is shared by finish, error and screen-share error entries; each type reads
     * it only for its own call.
     */
    override fun onMeetingFinish(
        code: AMSDKFinishCode,
        reason: String?
    ) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip meeting finish callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_FINISHED).also {
            it.finishCode = code
            it.reason = reason
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onChannelMessage(msg: String) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip channel message callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_CHANNEL_MSG).also {
            it.channelMsg = msg
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onReceiveMeetingCommand(command: String?) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip meeting command message after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_MEETING_COMMAND).also {
            it.meetingCommand = command
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    /**
     * Unlike the other client-carrying types, client may be null here, so the dispatcher passes it
     * through as is; only chatMsg is unwrapped with !!, and it always comes from the non-null msg.
     */
    override fun onChatMessage(
        msg: AMSDKChatMessage,
        client: AMSDKMeetingClient?
    ) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip channel message callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_CHAT_MSG).also {
            it.client = client
            it.chatMsg = msg
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    /**
     * The requester is stored in the shared client field, so the dispatcher passes it back as the
     * first argument of onReceiveAudioMute.
     */
    override fun onReceiveAudioMute(
        requester: AMSDKMeetingClient,
        mute: Boolean
    ) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip channel message callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_RECEIVE_AUDIO_MUTE_REQUEST).also {
            it.client = requester
            it.audioMute = mute
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onError(code: AMSDKErrorCode, reason: String?) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip error callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_ERROR).also {
            it.errorCode = code
            it.reason = reason
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onClientListChange(
        list: List<AMSDKMeetingClient>,
        event: AMSDKClientListEvent
    ) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client list callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_CLIENT_LIST_CHANGED).also {
            it.clientList = list
            it.listEvent = event
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onClientStatusChange(
        client: AMSDKMeetingClient,
        event: AMSDKStatusEvent
    ) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client status callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_CLIENT_STATUS_EVENT).also {
            it.client = client
            it.statusEvent = event
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onWhistlingNoiseStatusChange() {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client status callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_WHISTLING_NOISE_STATUS))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    /**
     * Unlike the other overrides, this one logs the status before the enable check, so status
     * changes still appear in the log after callbacks are stopped.
     */
    override fun onMeetingStatusChange(status: AMSDKMeetingStatus) {
        AMSDKLogger.debug(TAG, "onMeetingStatusChanged:" + status)
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client status callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_MEETING_STATUS).also {
            it.meetingStatus = status
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onShareScreenStatusChange(status: AMSDKShareScreenStatus) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client status callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_SCREEN_SHARE_STATUS_CHANGE).also {
            it.screenShareStatus = status
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    /**
     * The String code goes into commonErrCode, kept apart from errorCode, which holds the
     * AMSDKErrorCode enum used by onError.
     */
    override fun onShareScreenError(code: String, msg: String?) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client status callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(CallBackMsg.MSG_SCREEN_SHARE_ERROR).also {
            it.reason = msg
            it.commonErrCode = code
        })
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    /**
     * A LinkedBlockingQueue lets caller threads add entries while the main thread polls. It is
     * created without a capacity, so in practice add does not fail because the queue is full.
     */
    private val messageQueue: Queue<CallBackMsg> = LinkedBlockingQueue<CallBackMsg>()
    /**
     * Bound to the main Looper, so handleMessage runs on the main thread whichever thread sent the
     * signal.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), object : Handler.Callback{
        override fun handleMessage(msg: Message): Boolean {
            // One handleMessage call empties the whole queue. Example: three events enqueued
            // before the main thread runs post three Messages; the first call delivers all three,
            // and the next two poll null and return at once.
            var entry = messageQueue.poll()
            while(entry != null) {
                // Local copy so that the delegate used for the null check and the call on this
                // entry is the same one.
                val delegate = delegate
                when(entry.msgType) {
                    CallBackMsg.MSG_JOINED -> {
                        AMSDKLogger.debug(TAG, "onMeetingJoined")
                        delegate?.onMeetingJoined()
                    }
                    CallBackMsg.MSG_ERROR -> {
                        AMSDKLogger.debug(TAG, "onError " + entry.errorCode + " " + entry.reason)
                        delegate?.onError(entry.errorCode, entry.reason)
                    }
                    CallBackMsg.MSG_FINISHED -> {
                        AMSDKLogger.debug(TAG, "onMeetingFinish " + entry.finishCode + " " + entry.reason)
                        delegate?.onMeetingFinish(entry.finishCode, entry.reason)
                    }
                    // These !! unwraps hold because these types are created only by overrides
                    // whose client parameter is non-null.
                    CallBackMsg.MSG_STREAM_STATUS_CHANGED -> delegate?.onStreamStatusChange(entry.client!!, entry.streamActive)
                    CallBackMsg.MSG_CHANNEL_MSG -> delegate?.onChannelMessage(entry.channelMsg)
                    CallBackMsg.MSG_CLIENT_LIST_CHANGED -> delegate?.onClientListChange(entry.clientList, entry.listEvent)
                    CallBackMsg.MSG_CLIENT_STATUS_EVENT -> delegate?.onClientStatusChange(entry.client!!, entry.statusEvent)
                    CallBackMsg.MSG_WHISTLING_NOISE_STATUS -> delegate?.onWhistlingNoiseStatusChange()
                    CallBackMsg.MSG_MEETING_STATUS -> delegate?.onMeetingStatusChange(entry.meetingStatus)
                    CallBackMsg.MSG_RECEIVE_AUDIO_MUTE_REQUEST -> delegate?.onReceiveAudioMute(entry.client!!,entry.audioMute)
                    CallBackMsg.MSG_CHAT_MSG -> delegate?.onChatMessage(entry.chatMsg!!, entry.client)
                    CallBackMsg.MSG_MEETING_COMMAND -> delegate?.onReceiveMeetingCommand(entry.meetingCommand)
                    CallBackMsg.MSG_SCREEN_SHARE_STATUS_CHANGE -> delegate?.onShareScreenStatusChange(entry.screenShareStatus)
                    CallBackMsg.MSG_SCREEN_SHARE_ERROR -> delegate?.onShareScreenError(entry.commonErrCode, entry.reason)
                    // unknown message type: stop draining, the remaining entries stay queued
                    else -> return true
                }
                entry = messageQueue.poll()
            }
            // Returning true marks the Message as handled, so the Handler does not pass it on to
            // its own handleMessage.
            return true
        }
    })

    /**
     * A single mutable record type for every event. Only the fields for msgType are filled and the
     * rest keep their defaults, which the dispatcher never reads for that type.
     */
    private class CallBackMsg(var msgType: Int = MSG_NONE) {

        companion object{
            /**
             * No override in this class enqueues MSG_NONE; it exists only as the constructor
             * default.
             */
            const val MSG_NONE: Int = 0
            const val MSG_JOINED: Int = 1
            const val MSG_STREAM_STATUS_CHANGED: Int = 2
            const val MSG_FINISHED: Int = 3
            const val MSG_CHANNEL_MSG: Int = 4
            const val MSG_ERROR: Int = 5
            const val MSG_CLIENT_LIST_CHANGED: Int = 6
            const val MSG_CLIENT_STATUS_EVENT: Int = 7
            const val MSG_WHISTLING_NOISE_STATUS: Int = 8
            const val MSG_MEETING_STATUS: Int = 9
            const val MSG_CHAT_MSG = 10
            const val MSG_RECEIVE_AUDIO_MUTE_REQUEST = 11
            const val MSG_MEETING_COMMAND = 12
            const val MSG_SCREEN_SHARE_STATUS_CHANGE = 13
            const val MSG_SCREEN_SHARE_ERROR = 14
        }
        var client: AMSDKMeetingClient? = null
        var streamActive: Boolean = false
        // Placeholder defaults that keep the enum fields non-null; onMeetingFinish and onError
        // always overwrite them before enqueueing.
        var finishCode: AMSDKFinishCode = AMSDKFinishCode.SIGNALING_ERROR
        var errorCode: AMSDKErrorCode = AMSDKErrorCode.UNEXPECTED_STATUS
        var reason: String? = null
        var channelMsg: String = ""
        var meetingCommand: String? = null
        var audioMute: Boolean = false
        var chatMsg: AMSDKChatMessage? = null
        // An empty list by default; onClientListChange stores the caller's list as is.
        var clientList: List<AMSDKMeetingClient> = listOf()
        var listEvent: AMSDKClientListEvent = AMSDKClientListEvent.EVENT_INIT
        var statusEvent: AMSDKStatusEvent = AMSDKStatusEvent.STATUS_STREAM_READY
        var meetingStatus: AMSDKMeetingStatus = AMSDKMeetingStatus.STATUS_IDLE
        var commonErrCode: String = ""
        var screenShareStatus: AMSDKShareScreenStatus = AMSDKShareScreenStatus.STOPPED
    }
}
