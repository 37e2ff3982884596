/*
 * Holds a member's call flags as integers, each starting at -1 until assigned, and prints itself
 * as its fastjson serialization for logging.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSON
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

class AMSDKCallState : Serializable, AMSDKProguardKeep {
    var cellphone = -1
    var extension = -1
    var vmute = -1
    var mute = -1
    var hasVideo = -1
    var talking = -1
    var online = -1
    var ringing = -1
    var callType = -1

    override fun toString(): String {
        return "AMSDKCallState:" + JSON.toJSONString(this)
    }
}
