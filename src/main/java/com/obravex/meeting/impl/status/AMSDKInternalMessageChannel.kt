/*
 * Defines the transport the bridge sends on: structured or raw-string sends, connect and
 * disconnect, heartbeat and reconnect starts, and registration of channel observers.
 */
package com.obravex.meeting.impl.status

interface AMSDKInternalMessageChannel {
    fun sendMessage(body: AMSDKChannelMsgBody, callBack: AMSDKMessageCallBack?)

    fun sendMessage(content: String)

    fun connect()

    fun disconnect(notifyDisConnect: Boolean = true)

    fun isConnected(): Boolean

    fun startHeatBeat()

    fun startReconnect()

    fun addChannelObserver(msgObserver: AMSDKChannelObserver?)

    fun removeChannelObserver(msgObserver: AMSDKChannelObserver?)
}
