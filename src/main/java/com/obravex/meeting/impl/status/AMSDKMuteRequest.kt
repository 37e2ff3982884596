/*
 * Holds origin and target member UUIDs and a mute flag defaulting to false.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

class AMSDKMuteRequest : Serializable, AMSDKProguardKeep {
    var originMemberUUID: String? = null
    var targetMemberUUID: String? = null
    var mute: Boolean = false
}
