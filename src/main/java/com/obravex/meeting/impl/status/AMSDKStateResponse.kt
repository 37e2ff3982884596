/*
 * Holds one meeting status event: an event id, member identifiers, the member's call state, and
 * lists of members and rooms in both string and structured form.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

class AMSDKStateResponse : Serializable, AMSDKProguardKeep {
    var eventId: Int = 0
    var fsEventName: String? = null
    var memberUUID: String? = null
    var callState: AMSDKCallState? = null
    var newUUID: String? = null
    var callNumber: String? = null
    var memberSource: String? = null

    var memberList: List<String>? = null
    var roomList: List<String>? = null

    var memberListItems: List<AMSDKUserState>? = null
    var roomListItems: List<AMSDKUserState>? = null


    /**
     * Omits memberListItems and roomListItems, so logged output shows only the string lists.
     */
    override fun toString(): String {
        return "AMSDKStateResponse(eventId=$eventId, fsEventName=$fsEventName, memberUUID=$memberUUID, callState=$callState, newUUID=$newUUID, callNumber=$callNumber, memberSource=$memberSource, memberList=$memberList, roomList=$roomList)"
    }

}
