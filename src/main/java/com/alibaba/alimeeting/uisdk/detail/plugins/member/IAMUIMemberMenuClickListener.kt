package com.alibaba.alimeeting.uisdk.detail.plugins.member

import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * changeClientMasterPermission gets no target state, so implementations infer it from
 * client.isHost. muteClient's flag is the audio state before the click.
 */
interface IAMUIMemberMenuClickListener {

    //切换成员的主持人权限
    fun changeClientMasterPermission(
        client: AMSDKMeetingClient
    )

    //单独给某个成员静音
    fun muteClient(
        client: AMSDKMeetingClient,
        isNowAudioOn : Boolean
    )

    //挂断某个终端
    fun hangUpClient(
        client: AMSDKMeetingClient
    )

    //呼叫某个终端
    fun callClient(
        client: AMSDKMeetingClient,
        callType: AMSDKCallType
    )

    //停止呼叫某个终端
    fun stopCalling(
        client: AMSDKMeetingClient
    )

}
