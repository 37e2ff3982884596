package com.obravex.meeting.impl.status

/**
 * 统一桥接会议中消息通道，上层负责维护桥接器的连接和状态
 */
interface AMSDKClientMessageBridge {

    /**
     * 连接底层会议消息通道
     */
    fun connect()

    /**
     * 断开底层会议连接
     */
    fun disconnect()

    /**
     * 是否已连接
     */
    fun isConnected(): Boolean

    /**
     * 更新客户端消息接收器，用于桥接消息通道以及上层真实业务的 ClientMessageObserver
     * @param observer 客户端消息接收器，在未连接时，observer 为 null，表示后续收到的消息不需要返回给外部进行分发
     */
    fun updateMessageObserver(observer: AMSDKClientMessageObserver?)

    /**
     * 同一调用其他 function，主要用于上层将业务操作指令桥接到消息静留层，做统一处理
     */
    fun invokeFunction(function: String)

    /**
     * This may return null, so callers that send directly on the channel must check it first.
     */
    fun msgChannel(): AMSDKInternalMessageChannel?
}
