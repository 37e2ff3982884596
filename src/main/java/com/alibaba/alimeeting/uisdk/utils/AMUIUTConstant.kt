/*
 * Holds fixed string keys for the meeting UI, grouped by banner comments into families that differ
 * in style. Page names start with "Page_", action events are upper camel case, progress stages sit
 * under the dotted "meeting.ui." prefix, and action sources are lower camel case. The object keeps
 * no state and every entry is a const val, so the compiler copies each literal into the code that
 * reads it. Changing a value therefore means rebuilding the readers. Some keys differ only by
 * letter case, such as "TapMainSpeaker" and "tapMainSpeaker", so any comparison of these values
 * has to stay case-sensitive.
 */
package com.alibaba.alimeeting.uisdk.utils

/**
 * A Kotlin object serves here only as a namespace: there is a single instance, it has nothing to
 * initialise, and callers reach the constants through the object name. Being internal, it can only
 * be referenced from inside its own module.
 */
internal object AMUIUTConstant {
    // ==================Page Events=================
    internal const val PAGE_MEETING_DETAIL = "Page_MeetingDetail"

    /**
     * online participants page.
     */
    internal const val PAGE_PARTICIPANTS_ONLINE = "Page_MeetingParticipantsOnline"

    /**
     * offline participants page.
     */
    internal const val PAGE_PARTICIPANTS_OFFLINE = "Page_MeetingParticipantsOffline"
    /**
     * The value reads "MeetingClientOperation" while the constant name says CLIENT_OPERATE. It
     * shares its wording with EVENT_ENTER_CLIENT_OPERATION ("EnterClientOperation"), so search by
     * the string value rather than the name when tracing this page.
     */
    internal const val PAGE_CLIENT_OPERATE = "Page_MeetingClientOperation"
    /**
     * This key shares the "MeetingInvite" wording with EVENT_INVITE_MEETING
     * ("EnterMeetingInvite"). The Copy* event keys further down are described as actions taken
     * from the invite flow.
     */
    internal const val PAGE_MEETING_INVITE = "Page_MeetingInvite"
    /**
     * This shares its "Chat" suffix with EVENT_ENTER_CHAT and EVENT_SEND_CHAT. Keep the page value
     * and the event values distinct, because only the "Page_" prefix separates these families.
     */
    internal const val PAGE_MEETING_CHAT = "Page_MeetingChat"
    /**
     * This pairs by wording with EVENT_ENTER_EMOJI and EVENT_SELECT_EMOJI, which are documented as
     * taps made on the chat and emoji screens.
     */
    internal const val PAGE_MEETING_EMOJI = "Page_MeetingEmoji"
    /**
     * The constant is named PAGE_MOOR_ACTION but its value reads "MoreAction", matching
     * EVENT_SHOW_MORE_ACTION ("EnterMoreAction"). Renaming the constant would not change the
     * emitted string, and changing the string would not rename the constant.
     */
    internal const val PAGE_MOOR_ACTION = "Page_MeetingMoreAction"


    // ==================Action Events=================
    internal const val EVENT_ENTER_MAIN_SPEAKER = "TapMainSpeaker"

    /**
     * The same join is also named in the progress family, as PROGRESS_MEETING_JOINED
     * ("meeting.ui.joined"). The two strings differ in style and family, so code that matches one
     * will not match the other.
     */
    internal const val EVENT_JOIN_MEETING_SUCCESS = "JoinMeetingSucceeded"

    /**
     * user's manual LeaveMeeting
     */
    internal const val EVENT_USER_LEAVE_MEETING = "UserLeaveMeeting"

    /**
     * user's manual FinishMeeting
     */
    internal const val EVENT_USER_FINISH_MEETING = "UserFinishMeeting"

    /**
     * MeetingDetail finished
     */
    internal const val EVENT_MEETING_FINISHED = "MeetingFinished"

    /**
     * MeetingDetail fullScreen
     */
    internal const val EVENT_START_FULL_SCREEN = "StartFullScreen"

    /**
     * MeetingDetail stopFullScreen
     */
    internal const val EVENT_STOP_FULL_SCREEN = "StopFullScreen"

    /**
     * MeetingDetail tapExistFullScreen
     */
    internal const val EVENT_TAP_EXIST_FULL_SCREEN = "TapExistFullScreen"

    /**
     * MeetingDetail tapFloatingWindow
     */
    internal const val EVENT_TAP_FLOATING = "TapFloatingWindow"

    /**
     * MeetingDetail startFloatingWindow
     */
    internal const val EVENT_START_FLOATING = "StartFloatingWindow"

    /**
     * MeetingDetail stopFloatingWindow
     */
    internal const val EVENT_STOP_FLOATING = "StopFloatingWindow"

    /**
     * 屏幕旋转横竖屏模式切换.
     */
    internal const val EVENT_ORIENTATION_CHANGED = "OrientationChanged"

    /**
     * entering meeting is canceled by user.
     */
    internal const val EVENT_FINISH_BEFORE_JOINED = "CancelEntering"

    /**
     * entering meeting detail page.
     */
    internal const val PROGRESS_ENTER_MEETING_DETAIL = "meeting.ui.enterDetail"

    /**
     * now invoke meeting SDK.
     */
    internal const val PROGRESS_INVOKE_MEETING_SDK = "meeting.ui.invokeMeetingSDK"

    /**
     * now begin entering new meeting room.
     */
    internal const val PROGRESS_START_JOIN_MEETING = "meeting.ui.startJoin"

    /**
     * meeting error.
     */
    internal const val PROGRESS_MEETING_ERROR = "meeting.ui.error"

    /**
     * MeetingDetail's meetingFinished
     */
    internal const val PROGRESS_MEETING_FINISHED = "meeting.ui.finished"

    /**
     * joined meeting success
     */
    internal const val PROGRESS_MEETING_JOINED = "meeting.ui.joined"

    /**
     * ReJoining a meeting.
     */
    internal const val PROGRESS_MEETING_REJOINING = "meeting.ui.rejoining"

    /**
     * rejoin meeting successfully.
     */
    internal const val PROGRESS_MEETING_REJOINED = "meeting.ui.rejoined"

    /**
     * user actively reject joining meeting.
     */
    internal const val PROGRESS_USER_HANG_UP = "meeting.ui.hangup"

    /**
     * user actively leaving meeting.
     */
    internal const val PROGRESS_USER_LEAVE = "meeting.ui.leave"

    /**
     * This is the only key with the SLS_ prefix, yet its value follows the upper camel case style
     * of the action events. It sits between the progress block and the detail-page block without a
     * banner of its own.
     */
    internal const val SLS_EVENT_NAVIGATION_ACTION_DROPPED = "NavigationActionDropped"

    // ========================会议详情页===================================
    /**
     * 关闭[结束会议]前提示
     */
    internal const val EVENT_CLOSE_MEETING_TIPS = "CloseMeetingTips"

    /**
     * 点击[开启摄像头]
     */
    internal const val ACTION_SOURCE_OPEN_CAMERA = "openCamera"

    /**
     * 点击[主画面共享]
     */
    internal const val ACTION_SOURCE_MAIN_CLICK = "tapMainSpeaker"

    /**
     * 点击退出按钮
     */
    internal const val ACTION_SOURCE_CLICK_EXIST_BUTTON = "tapExistButton"

    /**
     * 双击
     */
    internal const val ACTION_SOURCE_DOUBLE_CLICK = "doubleTap"

    /**
     * 入会初始化
     */
    internal const val ACTION_SOURCE_JOIN_INIT = "joinInit"

    /**
     * 进入页面
     */
    internal const val ACTION_SOURCE_PAGE_ENTRY = "enterPage"

    /**
     * 屏幕共享
     */
    internal const val ACTION_SOURCE_SCREEN_SHARE = "screenShare"

    /**
     * 屏幕共享停止
     */
    internal const val ACTION_SOURCE_SCREEN_SHARE_STOP = "screenShareStop"

    /**
     * 用户手动操作
     */
    internal const val ACTION_SOURCE_USER = "userManual"

    /**
     * 点击闭麦
     */
    internal const val EVENT_CLOSE_LOCAL_AUDIO = "LocalAudioClose"

    /**
     * 点击开麦
     */
    internal const val EVENT_OPEN_LOCAL_AUDIO = "LocalAudioOpen"

    /**
     * 点击关摄像头
     */
    internal const val EVENT_CLOSE_LOCAL_VIDEO = "LocalVideoClose"

    /**
     * 点击开摄像头
     */
    internal const val EVENT_OPEN_LOCAL_VIDEO = "LocalVideoOpen"

    /**
     * 点击切换摄像头
     */
    internal const val EVENT_SWITCH_CAMERA = "SwitchCamera"

    /**
     * 点击静音扬声器
     */
    internal const val EVENT_CLOSE_SPEAKER = "LocalSpeakerClose"

    /**
     * 点击开启扬声器
     */
    internal const val EVENT_OPEN_SPEAKER = "LocalSpeakerOpen"

    /**
     * 开启屏幕共享的数据埋点.
     */
    internal const val EVENT_START_SCREEN_SHARE_SUCCESS = "StartScreenShareSuccess"

    /**
     * 点击停止屏幕共享按钮的数据埋点
     */
    internal const val EVENT_STOP_SCREEN_SHARE = "StopScreenShare"

    /**
     * 申请打开音频
     */
    internal const val EVENT_REQUEST_UNMUTE_AUDIO = "RequestUnMuteAudio"

    /**
     * 申请打开视频
     */
    internal const val EVENT_REQUEST_UNMUTE_VIDEO = "RequestUnMuteVideo"

    /**
     * 申请打开屏幕共享
     */
    internal const val EVENT_REQUEST_SCREEN_SHARE = "RequestScreenShare"

    /**
     * 进入参会人员列表
     */
    internal const val EVENT_ENTER_PARTICIPANTS = "EnterParticipants"

    /**
     * 点击更多（参会人员）
     */
    internal const val EVENT_ENTER_CLIENT_OPERATION = "EnterClientOperation"

    /**
     * 点击邀请（参会人员）
     */
    internal const val EVENT_INVITE_MEETING = "EnterMeetingInvite"

    /**
     * 进入会议聊天
     */
    internal const val EVENT_ENTER_CHAT = "EnterChat"

    /**
     * 点击发送（会议聊天）
     */
    internal const val EVENT_SEND_CHAT = "SendChat"

    /**
     * 点击emoji（会议聊天）
     */
    internal const val EVENT_ENTER_EMOJI = "EnterEmoji"

    /**
     * 点击emoji选择emoji按钮（会议emoji）
     */
    internal const val EVENT_SELECT_EMOJI = "SelectEmoji"

    /**
     * 电话呼叫入会
     */
    internal const val EVENT_CALL_BY_PHONE = "CallByPhone"

    /**
     * 拨打分机进入会议（创建入会界面）
     */
    internal const val EVENT_CALL_BY_EXTENSION = "CallByExtension"

    /**
     * 点击挂断（创建入会界面）
     */
    internal const val EVENT_CANCEL = "Cancel"

    /**
     * 点击取消退会（创建入会界面）
     */
    internal const val EVENT_CANCEL_LEAVE = "CancelLeaveMeeting"

    /**
     * 点击退出会议（创建入会界面）
     */
    internal const val EVENT_ENTER_LEAVE_MEETING = "EnterLeaveOperation"

    /**
     * 点击更多（创建入会界面）
     */
    internal const val EVENT_SHOW_MORE_ACTION = "EnterMoreAction"

    /**
     * 点击查看会议简介（会议详情）
     */
    internal const val EVENT_SHOW_MEETING_BRIEF = "EnterMeetingBrief"

    /**
     * 开启视频美化
     */
    internal const val EVENT_BEAUTIFY_OPEN = "BeautifyOpen"

    /**
     * 关闭视频美化
     */
    internal const val EVENT_BEAUTIFY_CLOSE = "BeautifyClose"

    /**
     * 开启降低流量
     */
    internal const val EVENT_SAVE_TRAFFIC_OPEN = "SaveTrafficOpen"

    /**
     * 关闭降低流量
     */
    internal const val EVENT_SAVE_TRAFFIC_CLOSE = "SaveTrafficClose"

    /**
     * 打开会议评价
     */
    internal const val EVENT_RATE_MEETING_OPEN = "MeetingRateOpen"

    /**
     * 关闭会议评价
     */
    internal const val EVENT_RATE_MEETING_CLOSE = "MeetingRateClose"

    /**
     * 进入反馈
     */
    internal const val EVENT_ENTER_FEEDBACK = "EnterFeedBack"

    /**
     * 点击开始屏幕共享
     */
    internal const val EVENT_START_SCREEN_SHARE = "TapStartScreenShare"

    /**
     * 查看信息（查看与会人画像）
     */
    internal const val EVENT_VIEW_PROFILE = "ViewProfile"

    /**
     * 点击锁定会议
     */
    internal const val EVENT_LOCK_MEETING = "LockMeeting"

    /**
     * 点击解锁会议
     */
    internal const val EVENT_UNLOCK_MEETING = "UnLockMeeting"

    /**
     * 静音所有人
     */
    internal const val EVENT_MUTE_ALL = "MuteAll"

    /**
     * 取消静音所有人
     */
    internal const val EVENT_UNMUTE_ALL = "UnMuteAll"

    /**
     * 单个人静音
     */
    internal const val EVENT_MUTE_CLIENT = "MuteClient"

    /**
     * 取消静音单个人
     */
    internal const val EVENT_UNMUTE_CLIENT = "UnMuteClient"

    /**
     * 单个人挂断
     */
    internal const val EVENT_HANGUP_CLIENT = "HangUpClient"

    /**
     * 设为主持人
     */
    internal const val EVENT_MAKE_CO_HOST = "MakeCoHost"

    /**
     * 取消主持人
     */
    internal const val EVENT_REMOVE_CO_HOST = "RemoveCoHost"

    /**
     * 设为主持人(被)
     */
    internal const val EVENT_RECEIVE_MAKE_COHOST = "ReceiveMakeCoHost"

    /**
     * 取消主持人(被)
     */
    internal const val EVENT_RECEIVE_REMOVE_COHOST = "ReceiveRemoveCoHost"

    /**
     * 点击邀请参会者，复制会议邀请
     */
    internal const val EVENT_COPY_INVITE_INFO = "CopyInviteInfo"

    /**
     * 点击邀请参会者，复制会议密码
     */
    internal const val EVENT_COPY_PASSWORD = "CopyPassWord"

    /**
     * 点击邀请参会者，复制会议码
     */
    internal const val EVENT_COPY_MEETING_CODE = "CopyMeetingCode"

    /**
     * 点击邀请参会者，复制会议链接
     */
    internal const val EVENT_COPY_MEETING_LINK = "CopyMeetingLink"

    /**
     * 切换参会者视频权限
     */
    internal const val EVENT_SWITCH_CLIENT_PERMISSION_VIDEO = "SwitchClientPermissionVideo"

    /**
     * 切换参会者音频权限
     */
    internal const val EVENT_SWITCH_CLIENT_PERMISSION_AUDIO = "SwitchClientPermissionAudio"

    /**
     * 切换参会者共享权限
     */
    internal const val EVENT_SWITCH_CLIENT_PERMISSION_SCREEN_SHARE = "SwitchClientPermissionScreenShare"

    /**
     * 切换会议视频权限
     */
    internal const val EVENT_SWITCH_PERMISSION_VIDEO = "SwitchMeetingPermissionVideo"

    /**
     * 切换会议音频权限
     */
    internal const val EVENT_SWITCH_PERMISSION_AUDIO = "SwitchMeetingPermissionAudio"

    /**
     * 切换会议共享权限
     */
    internal const val EVENT_SWITCH_PERMISSION_SCREEN_SHARE = "SwitchMeetingPermissionScreenShare"

    /**
     * 切换会议聊天权限
     */
    internal const val EVENT_SWITCH_PERMISSION_CHAT = "SwitchMeetingPermissionChat"

    /**
     * 取消呼叫
     */
    internal const val EVENT_CANCEL_CALL = "CancelCall"
}
