package com.obravex.meeting.impl.status

import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKUserMsg

/**
 * Only onBridgeConnected and onReconnecting have empty default bodies, so every other callback
 * must be implemented. Payloads are never null; only a custom command's body may be.
 */
interface AMSDKClientMessageObserver {
    /**
     * 消息桥接连接已经建立好
     */
    fun onBridgeConnected() {
    }

    /**
     * 消息通道（可能指桥接层，也可能指原始会议消息通道）已断开
     */
    fun onDisconnect(errorMsg: String)

    /**
     * 整个消息通道（桥接层 + 原始消息通道）正在进行重连
     */
    fun onReconnecting() {
    }

    /**
     * 接受到文字聊天消息
     */
    fun onChatMessage(msg: AMSDKChatMessage)

    /**
     * 接受到静音申请
     */
    fun onMuteRequest(msg: AMSDKMuteRequest)

    /**
     * 用户刷新回调
     * @param type 更新事件，可能是初始化／更新等
     * @param message 用户数据
     */
    fun onUserMsg(type: Int, message: List<AMSDKUserMsg>)

    /**
     * 设备刷新回调
     * @param message 设备数据
     * @param isInit 是否为初始化数据
     */
    fun onDeviceMsg(message: AMSDKDeviceMsg, isInit: Boolean)

    /**
     * 协议栈层面的结束消息
     */
    fun onQuit()

    /**
     * 自定义消息，MSG CONTENT 一般是 JSON 的字符串
     */
    fun onCustomCommand(messageId: String, body: String?)
}
