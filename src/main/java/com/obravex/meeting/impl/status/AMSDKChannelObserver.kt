/*
 * Receives the channel's connection events and messages; only onReconnecting has a default, empty
 * body.
 */
package com.obravex.meeting.impl.status

interface AMSDKChannelObserver {
    /**
     * websocket 连接成功
     */
    fun onConnected()

    fun onReconnecting() {}

    fun onDisconnect(errorMsg: String)

    fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String)
}
