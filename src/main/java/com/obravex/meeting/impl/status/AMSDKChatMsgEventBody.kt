/*
 * Wraps a chat message in a nullable body field, left null until assigned.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

class AMSDKChatMsgEventBody : Serializable, AMSDKProguardKeep {
    var body: AMSDKChatMessage? = null
}
