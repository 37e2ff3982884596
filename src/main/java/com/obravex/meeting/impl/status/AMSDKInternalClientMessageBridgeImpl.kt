/*
 * Extends the base bridge so that each channel connection first requests the appointment's member
 * list and only then notifies the client observer, if one is set.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.utils.json

class AMSDKInternalClientMessageBridgeImpl(
        msgChannel: AMSDKInternalMessageChannel,
        appointmentId: Long,
        msgObserver: AMSDKClientMessageObserver?
) : AMSDKBaseClientMessageBridge(msgChannel, appointmentId, msgObserver) {


    /**
     * Sends the memberlist status request with eventId 10001 and the appointment id; the null
     * callback means no send result is handled here.
     */
    fun startStatusEvent() {
        AMSDKLogger.debug(logTag(), "start send status event")
        AMSDKMonitor.recordStart("meeting.memberList")
        msgChannel.sendMessage(AMSDKChannelMsgBody(
                topic = AMSDKChannelMsgBody.MSG_TOPIC_STATUS, msgType = "memberlist",
                content = json {
                    to("eventId", 10001)
                    to("appointmentId", appointmentId)
                }), null)
    }

    override fun onConnected() {
        AMSDKLogger.debug(logTag(), "transport on connected--")
        startStatusEvent()
        msgObserver?.onBridgeConnected()
    }

    override fun logTag(): String {
        return "AMSDKInternalWSMessage"
    }
}
