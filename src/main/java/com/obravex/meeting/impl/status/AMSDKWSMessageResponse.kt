package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

/**
 * A message from the status WebSocket: a reply (requestId, responseCode 200 for success) or a
 * push. data and body hold text; a JSON object sent there arrives as its JSON text.
 */
class AMSDKWSMessageResponse : Serializable, AMSDKProguardKeep {
    var requestId: String? = null
    var responseCode: Int = 0
    var responseMsg: String? = null
    var data: String? = null
    var body: String? = null
    var topic: String? = null
    var messageType: String? = null
    var messageId: String? = null
}
