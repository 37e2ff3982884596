/*
 * Holds mutable state for one meeting session: flags, room and user identifiers, the context, the
 * common config and the initializer, all read and written by other SDK code through plain
 * properties. commonConfig must be assigned before toString is called, because reading an
 * uninitialized lateinit property throws.
 */
package com.obravex.meeting.impl.utils

import android.content.Context

import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.initialize.AMSDKCommonMeetingConfig
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer

import okhttp3.OkHttpClient

internal class AMSDKInternalMeetingConfigs(usePre: Boolean = false) {
    // 是否是多画面
    var isMcu: Boolean = false
    // 是否是WebSocketMeeting请求Http定制
    var isWebSocketMeetingController: Boolean = false

    // id
    var selfUuid: String? = null
    var roomId: Long? = null
    var appointmentId: Long? = null

    // 美颜开关
    var enableBeautify: Boolean = false

    // 是否监听屏幕亮灭 自动开关闭关闭摄像头，默认自动状况打开
    var monitorScreenStatusForCamera = true

    var meetingInfo: AMSDKMeetingInfo? = null
    var meetingInfoStr: String? = null

    // application 上下文
    var appContext: Context? = null

    // 会议配置
    lateinit var commonConfig: AMSDKCommonMeetingConfig

    // 会议实例
    var meetingInitializer: AMSDKMeetingInitializer? = null

    var masterUserId: String? = null
    var masterMemberUUID: String? = null

    /**
     * Created on first access using the usePre flag fixed at construction; every later read reuses
     * that same client.
     */
    val okHttpClient: OkHttpClient by lazy { AMSDKInstanceHolder.getClient(usePre) }
    var wsUserToken: String? = null

    override fun toString(): String {
        // Only a subset of fields is printed; meetingInfo, the WebSocket token, the context and
        // the initializer are left out.
        return "AMSDKMeetingConfigs(mcu=$isMcu, Uuid=$selfUuid, roomId=$roomId, appointmentId=$appointmentId, meetingId=${commonConfig.meetingUuid}," +
                "  monitorScreenForCamera=$monitorScreenStatusForCamera, " +
                " masterId=$masterUserId" +
                ", masterUUID=$masterMemberUUID" +
                "')"
    }
}
