package com.obravex.meeting.api

import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 *
 * 会议状态监听。会议状态变化时会通过该监听回调给业务方
 */
abstract class AMSDKMeetingCallBack : AMSDKClientStatusChangeListener {
    /**
     * 会议创建成功
     */
    abstract fun onMeetingJoined()

    /**
     * 会议状态变更回调
     *
     * @param status 返回的会议状态
     */
    open fun onMeetingStatusChange(status: AMSDKMeetingStatus) {

    }

    /**
     * 会议结束回调
     *
     * @param code   错误码
     * @param reason 错误信息
     */
    abstract fun onMeetingFinish(code: AMSDKFinishCode, reason: String?)

    /**
     * 会议错误回调
     *
     * @param code   错误码
     * @param reason 错误信息
     */
    abstract fun onError(code: AMSDKErrorCode, reason: String?)

    /**
     * 共享桌面流状态变化回调
     *
     * @param status 功能状态
     */
    open fun onShareScreenStatusChange(status: AMSDKShareScreenStatus) {
    }

    /**
     * 收到消息的回调
     *
     * @param msg    消息体
     * @param client 成员
     */
    open fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) {
    }

    /**
     * 共享桌面错误回调
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    open fun onShareScreenError(code: String, msg: String?) {
    }

    /**
     * 音流（其他端的音流）发生变动时回调
     *
     * @param client       音流所属的成员
     * @param streamActive 是否能听到其他人的声音
     */
    open fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
    }

    /**
     * 接收到自定义消息回调,远端发送
     *
     * @param msg 自定义消息字符串
     */
    open fun onChannelMessage(msg: String) {
    }

    /**
     * 接收指令通知会议停播回调
     *
     * @param command 指令字符串
     */
    open fun onReceiveMeetingCommand(command: String?) {
    }

    /**
     * 接收到对方音频状态切换的回调
     *
     * @param requester 操作者
     * @param mute 音频',true'为关闭
     */
    open fun onReceiveAudioMute(requester: AMSDKMeetingClient, mute: Boolean) {
    }

    /**
     * 啸叫监测结果回调
     */
    open fun onWhistlingNoiseStatusChange() {
    }
}
