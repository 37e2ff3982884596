/*
 * Holds the string names used to label logged events and monitoring records: commands the client
 * issues, pushes received from the server, host operations, network calls, state-change notices,
 * errors and warnings, meeting stages, and the module names that group them. All are compile-time
 * constants, so callers embed the strings directly; changing a value changes the recorded name,
 * while renaming a constant does not.
 */
package com.obravex.meeting.impl.loggor

object AMSDKEventConstant {

    /**
     * 指令相关
     */

    // 入会事件
    const val ENTER_ROOM = "enterRoom"
    const val HANG_UP = "hangup"
    const val ACTION_SEND_MESSAGE = "sendMessage"

    // 会议是否已订阅该用户的video
    const val SYNC_VIDEO_STATUS = "syncVideoStatus"

    // 接收到服务端推送
    const val EVENT_MEETING_STATUS = "receiveMemberStatus"
    const val EVENT_MEETING_CALLBACK = "receiveMeetingCallback"
    const val EVENT_MEETING_CONTROL = "receiveMeetingControl"
    const val EVENT_JOIN_MEETING = "joinMeeting"
    const val EVENT_LEAVE_ROOM = "leaveRoom"
    const val EVENT_SIGNAL_ERROR = "signalError"

    // 主持人操作
    const val ASK_MUTE = "askMute"
    const val ASK_UNMUTE = "askUnmute"
    /**
     * Audio mute values are the bare words mute and unmute, while the video ones carry a Video
     * suffix, so the two kinds stay distinct in the records.
     */
    const val MUTE_AUDIO = "mute"
    const val UNMUTE_AUDIO = "unmute"
    const val MUTE_ALL_AUDIO = "muteAll"
    const val MUTE_VIDEO = "muteVideo"
    const val UNMUTE_VIDEO = "unmuteVideo"


    /**
     * 接口相关
     */
    const val NETWORK_CALL = "networkCall"
    const val CALL_IN_MEETING = "callInConference"
    /**
     * The recorded values say Conference where the constant names say MEETING.
     */
    const val HANG_UP_IN_MEETING = "hangupInConference"

    const val MEDIA_STATUS = "mediaStatus"

    // 关闭扬声器
    const val MUTE_SPEAKER = "speakerMute"
    const val UNMUTE_SPEAKER = "speakerUnmute"

    const val DISABLE_AUTO_AUDIO_ADJUST = "disableAutoAudioAdjust"
    const val ENABLE_AUTO_AUDIO_ADJUST = "enableAutoAudioAdjust"

    /**
     * 状态变化通知
     */
    // 本地摄像头断开
    const val LOCAL_CAMERA_DisConnect = "LocalCameraDisconnect"

    // 通道状态变化
    const val CHANNEL_STATUS_CHANGE = "statusChannelStatus"

    // 客户端主动拉起辅流
    const val PROJECTOR_LOADED = "projectLoaded"

    // app进入会议阶段
    const val MEETING_STAGE = "meetingStage"


    /**
     * 错误/警告
     */

    // wss断开
    const val EVENT_WSS_CLOSED = "ConferenceWssClosed"
    /**
     * Several warning values start with an uppercase letter, unlike most values here, so a
     * case-sensitive query over the records has to match that spelling.
     */
    const val EVENT_WSS_RECONNECT_WARN = "WSReconnectWarn"
    // 初始化错误
    const val INIT_ERROR = "initError"
    const val API_ERROR = "apiError"
    // 弱网
    const val WEAK_STATUS = "weakNet"
    // 业务中的warn
    const val INIT_WARN = "initWarn"
    // 业务中的warn
    const val HOST_WARN = "hostWarn"
    // 打开摄像头异常
    const val OPEN_CAMERA_WARN = "OpenLocalCameraWarn"
    // 发现外放设备
    const val DEVICE_MSG_WARN = "DeviceMsgWarn"
    const val EVENT_MESSAGE_WARN = "messageWarn"


    /**
     * 会议阶段通知
     */
    const val STAGE_JOINED = "meetingJoin"
    const val STAGE_FINISHED = "meetingFinish"
    const val STAGE_ERROR = "meetingError"

    /**
     * Event Module
     */
    const val MODULE_MEETING = "conference"
    /**
     * Module names, separate from the event names above.
     */
    const val MODULE_PROJECTOR = "projector"

}
