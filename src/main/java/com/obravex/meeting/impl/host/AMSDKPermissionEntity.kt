package com.obravex.meeting.impl.host

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

/**
 * Privileges as the server sends them, for the meeting (appointmentPrivilege) or one member
 * (memberPrivilege). A field the server leaves out counts as granted.
 */
class AMSDKPermissionEntity : Serializable, AMSDKProguardKeep {
    var unAudioMute: Boolean = true
    var unVideoMute: Boolean = true
    var shareScreen: Boolean = true
    var chat: Boolean = true
}
