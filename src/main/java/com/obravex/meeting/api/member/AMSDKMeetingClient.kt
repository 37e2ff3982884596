/*
 * Describes one participant of a meeting as seen by the SDK. Read-only flags cover role, presence,
 * call state and media state. getAttribute returns attributes passed on by the meeting server, and
 * the render-view methods attach or detach video canvases. The action methods ask for a call,
 * hangup, mute or video change and report through an AMSDKActionCallBack, which may be null.
 * extraData is the only writable property, left for the caller to attach its own data.
 */
package com.obravex.meeting.api.member

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.render.AMSDKVideoCanvas

/**
 * Meeting client interface
 *
 */
@Suppress("EnumEntryName")
interface AMSDKMeetingClient {

    /**
     * clientType and uuid are non-null, whereas userId and name may be null, so callers must
     * handle clients that lack them.
     */
    val clientType: AMSDKClientType

    /**
     * client 的标识
     */
    val userId: String?

    val uuid: String

    /**
     * 用于显示的名字
     */
    val name: String?

    /**
     * 是否是主持人
     */
    val isHost: Boolean

    /**
     * 是否是创建人
     */
    val isCreator: Boolean

    /**
     * Deprecated, so each use warns at compile time; host and creator status are read separately
     * through isHost and isCreator.
     */
    @Deprecated("\u5224\u65ad\u662f\u5426\u662f\u4e3b\u6301\u4eba\u8bf7\u4f7f\u7528isHost, \u5224\u65ad\u662f\u5426\u662f\u521b\u5efa\u4eba\u8bf7\u4f7f\u7528 isCreator")
    val isMaster: Boolean

    /**
     * 网络是否正常，是否在线
     */
    val isOnline: Boolean

    /**
     * 是否通话中
     */
    val isTalking: Boolean

    /**
     * 是否响铃中
     */
    val isRinging: Boolean

    /**
     * 视频是否开启
     */
    val isVideoOn: Boolean

    /**
     * 音频是否开启
     */
    val isAudioOn: Boolean

    /**
     * 是否发言人
     */
    val isPublisher: Boolean

    /**
     * 是否主讲人
     */
    val isMainSpeaker: Boolean

    /**
     * 是否具备RTC能力
     */
    val isStreamReady: Boolean

    /**
     * 是否视频流已开启
     */
    val isVideoStreamEnabled: Boolean

    /**
     * 入会时间
     */
    val joinTime: Long

    /**
     * 获得meeting中client的attribute，这些attribute是meeting server传递过来的
     *
     * 所有服务端透传的Attribute信息
     *
     */
    fun getAttribute(key: String): String?

    /**
     * 预留字段，扩展数据挂载
     */
    var extraData: Any?

    /**
     * 是否在rtc通话中
     */
    val isRTCOnline: Boolean

    /**
     * 是否在pstn通话中
     */
    val isPSTNOnline: Boolean

    // 当前帧，在服务端是否解码
    fun streamDecoding(): Boolean

    /**
     * 获取当前成员的网络质量
     */
    val networkQuality: AMSDKNetworkQuality

    /**
     * 获取当前成员的网络状态
     */
    val networkStatus: AMSDKNetworkStatus

    /**
     * add render view for client
     */
    fun addRenderView(canvas: AMSDKVideoCanvas?)

    /**
     * remove render view for client
     */
    fun removeRenderView(canvas: AMSDKVideoCanvas?)

    /**
     * remove all render views for client
     */
    fun removeAllRenderView()

    /**
     * 发送通话请求
     *
     * @param type  通话类型
     */
    fun call(type: AMSDKCallType, callback: AMSDKActionCallBack?)

    /**
     * 请求挂断
     */
    fun hangup(callback: AMSDKActionCallBack?)

    /**
     * 请求服务端将该成员静音或取消静音
     */
    fun requestAudioMute(mute: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 静音或取消静音该成员的音频
     */
    fun muteAudio(mute: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 关闭或打开该成员的视频
     */
    fun muteVideo(mute: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 开启或关闭视频
     */
    fun enableVideo(enable: Boolean, callback: AMSDKActionCallBack?)

    /**
     * Shared default of GRADE_THREE, reachable as AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY
     * without any client instance; from Java it is read through the Companion getter, since it has
     * no JvmField.
     */
    companion object {
        // 默认网络质量为三格
        val DEFAULT_NETWORK_QUALITY = AMSDKNetworkQuality.GRADE_THREE
    }
}
