/*
 * Carries one outgoing channel message: a required topic, optional type, JSON content and request
 * id, and a response flag that defaults to false.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.utils.AMSDKProguardKeep

class AMSDKChannelMsgBody(
        val topic: String,
        val msgType: String?,
        val content: JSONObject?,
        val requestId: String? = null,
        val isResponse: Boolean = false
) : AMSDKProguardKeep {
    /**
     * Topic values; the member-list request sends MSG_TOPIC_STATUS.
     */
    companion object {
        const val MSG_TOPIC_STATUS = "meeting_status"
        const val MSG_TOPIC_CONTROL = "meeting_control"

        const val MSG_CUSTOM_COMMAND = "custom_command"
        const val MSG_TOPIC_MEDIA = "media"
        const val MSG_TOPIC_WS = "wsmessage"
    }
}
