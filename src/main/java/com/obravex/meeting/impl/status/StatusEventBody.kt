/*
 * Wraps one status response in a nullable body, null until assigned.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

class StatusEventBody : Serializable, AMSDKProguardKeep {
    var body: AMSDKStateResponse? = null
}
