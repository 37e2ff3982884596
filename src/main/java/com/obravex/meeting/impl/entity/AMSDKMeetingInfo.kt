/*
 * Holds the server's meeting-info reply as mutable fields: meeting identity, RTC server and ICE
 * details, host flags and lists, the lock flag, the meeting privilege and the joining member.
 * Nullable fields start null, flags false and mcuAppointmentId 0, while rtcserverWsUrl and
 * memberInfo have non-null defaults. The three nested classes implement the same two interfaces as
 * the outer class.
 */
package com.obravex.meeting.impl.entity

import com.obravex.meeting.impl.host.AMSDKPermissionEntity
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

/**
 * The meetinginfo reply (meeting_control/meetinginfo or /conference/api/meetingInfo).
 */
class AMSDKMeetingInfo : Serializable, AMSDKProguardKeep {
    var appointmentId: Long? = null
    var roomid: Long? = null
    /**
     * Greater than 0 for an MCU meeting.
     */
    var mcuAppointmentId: Long = 0
    var meetingCode: String? = null
    var token: String? = null
    var rtcZone: String? = null
    var rtcserverWsUrl: String = ""
    var iceServers: List<AMSDKIceServerInfo>? = null
    var videoMixingFlag: Boolean = false
    var masterEnableFlag: Boolean = false
    var masterUserId: String? = null
    var masterMemberUUID: String? = null
    var masterOnlineFlag: Boolean = false
    var masterMemberInfoList: MutableList<AMSDKHostInfo>? = null
    var appointmentLockFlag: Boolean = false
    var appointmentPrivilege: AMSDKPermissionEntity? = null
    /**
     * Starts as a fresh AMSDKMemberInfo, so its fields can be read before a reply sets it.
     */
    var memberInfo: AMSDKMemberInfo = AMSDKMemberInfo()

    class AMSDKIceServerInfo : Serializable, AMSDKProguardKeep {
        var url: String? = null
        var username: String? = null
        var credential: String? = null
    }

    /**
     * A host or co-host of the meeting.
     */
    class AMSDKHostInfo : Serializable, AMSDKProguardKeep {
        var memberUUID: String? = null
        var displayName: String? = null
        var empId: String? = null
    }

    /**
     * The joining member as the server knows it.
     */
    class AMSDKMemberInfo : Serializable, AMSDKProguardKeep {
        var memberUUID: String = ""
        var displayName: String? = null
        var empId: String? = null
        var extensionPhone: String? = null
    }
}
