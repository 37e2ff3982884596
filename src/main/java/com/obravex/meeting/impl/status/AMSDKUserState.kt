/*
 * Describes one member's profile, call state and permissions, with master and creator flags, and
 * logs itself through fastjson.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSON
import com.obravex.meeting.impl.host.AMSDKPermissionEntity
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

class AMSDKUserState : Serializable, AMSDKProguardKeep {
    var memberType: Int = 0
    var roomType: Int = 0
    var empId: String? = null
    var displayName: String? = null
    var screenCode: String? = null
    var email: String? = null
    var extensionPhone: String? = null
    var masterFlag = false
    var userAvatarUrl: String? = null
    var deptName: String? = null
    var callState: AMSDKCallState? = null
    var memberUUID: String? = null
    var cellphone: String? = null
    var memberSource: String? = null
    var jobDesc: String? = null
    var deptNameSplit: String? = null
    var memberPrivilege: AMSDKPermissionEntity? = null
    var creatorFlag = false
    var originalJsonStr: String? = null
    /**
     * roomId and roomName default to empty strings rather than null, unlike the other text fields.
     */
    var roomId = ""
    var roomName = ""

    /**
     * fastjson writes the object's properties, omitting nulls by default, so nested call state and
     * permissions appear only when set.
     */
    override fun toString(): String {
        return "AMSDKUserState:" + JSON.toJSONString(this)
    }


}
