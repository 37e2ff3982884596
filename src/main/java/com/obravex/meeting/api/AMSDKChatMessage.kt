package com.obravex.meeting.api

import java.io.Serializable

/**
 * 消息体对象
 */
class AMSDKChatMessage : Serializable {
    /**
     * message type eg. plainText
     */
    var type = "plainText"
    /**
     * message id
     */
    var identifier = 0
    /**
     * user UUID
     */
    var originMemberUUID: String? = null
    /**
     * timestamp
     */
    var timestamp: Long = 0
    /**
     * chat text message
     */
    var text: String? = null
}
