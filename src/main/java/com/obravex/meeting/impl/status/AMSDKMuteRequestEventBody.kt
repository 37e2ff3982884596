/*
 * Wraps one mute request in a nullable body that starts null.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

class AMSDKMuteRequestEventBody : Serializable, AMSDKProguardKeep {
    var body: AMSDKMuteRequest? = null
}
