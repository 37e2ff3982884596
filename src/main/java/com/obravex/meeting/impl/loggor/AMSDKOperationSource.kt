/*
 * Fixed strings naming what triggered an operation: a user action, status syncs after a WebSocket
 * connection or publisher coming online, an automatic mute-all, or camera and screen-share
 * changes.
 */
package com.obravex.meeting.impl.loggor

object AMSDKOperationSource {
    const val USER_OPERATION = "user" //用户主动操作
    const val SYNC_VIDEO_STATUS = "syncVideoStatus" //MC消息下发的本地视频状态同步
    const val REQUEST_AUDIO_MUTE_AUTO_MUTE = "userAudioRequest" //当前用户请求所有人全体静音, SDK自动调用muteAll接口
    const val CHECK_STATUS_WS_CONNECT = "syncStatusWsConnected" //WebSocket 连接后同步状态

    const val ENABLE_CAMERA = "enableCamera" //发布者主动打开/关闭摄像头(媒体流)

    const val CAMERA_STATUS_ERROR = "cameraStatusError" //发布者摄像头发生异常
    const val PUBLISHER_ONLINE_SYNC_STATUS = "publisherOnlineSyncStatus" //发布者上线后,按照video、audio、share的顺序同步最新状态

    const val SCREEN_STATUS_CHANGE = "screenStatusChange" // 屏幕共享状态改变
}
