/*
 * Declares the meeting control operations that an implementation carries out asynchronously and
 * reports through callbacks: muting, hanging up, dialing out, sending messages, and fetching
 * meeting, device and ICE configuration. Control actions report plain success or failure through
 * AMSDKActionCallBack, while queries deliver a typed value through AMSDKResultCallBack.
 */
package com.obravex.meeting.impl.actions

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient

interface AMSDKMeetingActionHandler {

    fun updateMeetingInfo(appointmentId: Long)

    /**
     * Has an empty default body, so an implementation that does not override it sends nothing and
     * never invokes callBack.
     */
    fun registerForConfigs(token: String, callBack: AMSDKResultCallBack<String>) {}

    /**
     * A null callBack, the default, means the caller never hears the outcome.
     */
    fun muteAudio(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack? = null);

    fun muteAllAudio(actionMemberUuid: String, callBack: AMSDKActionCallBack? = null);

    fun muteAudioAdvice(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack? = null);

    fun muteVideo(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack? = null);

    fun hangUp(client: AMSDKInternalMeetingClient, callBack: AMSDKActionCallBack?);

    fun hangUpAll(owerUserId: String, callBack: AMSDKActionCallBack?);

    fun call(client: AMSDKInternalMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?);

    fun getMeetingInfo(meetingId: String, memberUuid: String, params: Map<String, String?>?, callBack: AMSDKResultCallBack<String>);

    fun getDeviceMediaConfig(userId: String,
                             callBack: AMSDKResultCallBack<Map<String, String>>?);

    fun getIceServerList(params: Map<String, String?>?, callBack: AMSDKResultCallBack<String>);

    fun sendMeetingMessage(memberUuid: String, msg: AMSDKChatMessage, callBack: AMSDKActionCallBack?);
}
