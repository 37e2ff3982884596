package com.alibaba.alimeeting.uisdk.api

import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * 云会议SDK会议相关生命周期
 */
abstract class AMUIMeetingCallBack {
    //成功入会回调
    abstract fun onMeetingJoined()

    //入会失败回调
    abstract fun onJoinMeetingError(code: AMUIErrorCode, msg: String?)

    //用户结束会议回调
    open fun onUserFinishMeeting() {}

    //会议结束回调
    abstract fun onMeetingFinished(code: AMUIFinishCode, msg: String?)

    //用户离开会议回调
    open fun onUserLeaveMeeting() {}

    //客户端状态变化回调
    open fun onClientStatusChanged(client: AMSDKMeetingClient, event: AMUIClientStatusEvent) {}
}
