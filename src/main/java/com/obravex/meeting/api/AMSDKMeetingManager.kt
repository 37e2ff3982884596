/*
 * Declares the meeting API an app works with: joinMeeting takes a map keyed by AMSDKMeetingConfig
 * constants and an AMSDKMeetingCallBack that receives meeting events, while the other members
 * query status and members and drive beauty filter, screen sharing, HD video, chat, host
 * functions, leaving and finishing. create supplies the instance by loading a named implementation
 * class through reflection, returning a new object on each call.
 */
package com.obravex.meeting.api

import android.content.Intent
import com.obravex.meeting.api.host.AMSDKHostManager
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * 会议类
 *
 */
abstract class AMSDKMeetingManager {

    /**
     * 加入会议
     * @param configs 包含会议配置信息的Map，配置Key参照[com.obravex.meeting.api.AMSDKMeetingConfig]
     *
     */
    abstract fun joinMeeting(configs: Map<String, Any?>, callback: AMSDKMeetingCallBack)

    /**
     * 获取会议状态
     *
     * @return 会议状态
     */
    abstract val status: AMSDKMeetingStatus?


    abstract val SDKVersion: String

    /**
     * Nullable, unlike onlineClients, so callers must handle a null list as well as an empty one.
     */
    abstract val allClients: List<AMSDKMeetingClient>?

    abstract val onlineClients: List<AMSDKMeetingClient>


    /**
     * 获取房间创建者
     *
     * @return meetingClient 会议成员
     */
    abstract val creatorClient: AMSDKMeetingClient?

    /**
     * 获取推流的AMSDKMeetingClient对象
     *
     * @return meetingClient 会议成员
     */
    abstract val publisherClient: AMSDKMeetingClient?

    /**
     * 开启美颜
     */
    abstract fun openBeautifier(open: Boolean)

    abstract val isBeautifierAvailable: Boolean

    /**
     * 是否开启美颜
     */
    abstract val isBeautifierOpened: Boolean


    /**
     * 是否正在共享桌面
     */
    abstract val isSharingScreen: Boolean

    /**
     * 开启共享桌面
     */
    abstract fun startShareScreen(screenCaptureIntent: Intent)

    /**
     * 关闭共享桌面
     */
    abstract fun stopShareScreen()

    abstract val isMCU: Boolean

    /**
     * 获取会议锁状态
     */
    abstract val isMeetingLocked: Boolean

    /**
     * 开启/关闭指定成员的高清视频
     */
    abstract fun enableHDVideo(client: AMSDKMeetingClient, enable: Boolean)

    /**
     * 获取当前会议的统计数据
     * @param callback 统计数据回调
     */
    abstract fun getMediaStats(callback: AMSDKMediaStatusCallBack)

    /**
     * Accepts a null uuid and may return null, so callers must handle a missing member.
     */
    abstract fun getClient(uuid: String?): AMSDKMeetingClient?

    /**
     * 主持人全体静音
     */
    abstract fun muteAllClients(callback: AMSDKActionCallBack?)

    abstract fun sendChatMessage(msg: AMSDKChatMessage, callback: AMSDKActionCallBack?)

    /**
     * 返回主持人功能管理类
     *
     * @return 主持人功能管理类
     */
    abstract val hostManager: AMSDKHostManager

    abstract val isHostEnabled: Boolean


    /**
     * 根据key获取属性
     *
     * @param key key
     * @return 属性
     */
    @Deprecated("deprecated")
    abstract fun getAttribute(key: String): Any?


    /**
     * 离开会议
     */
    abstract fun leaveMeeting()

    abstract fun finishMeeting()

    companion object {
        /**
         * SDK版本号
         */
        const val sdkVersion: String = "1.0.1.12"
        const val buildId = "14002901"

        // @JvmStatic lets Java call AMSDKMeetingManager.create() directly. Class.forName throws
        // ClassNotFoundException if the implementation class is absent, getConstructor throws
        // NoSuchMethodException without a public no-argument constructor, and the cast throws
        // ClassCastException if the class does not extend AMSDKMeetingManager.
        @JvmStatic
        fun create(): AMSDKMeetingManager {
            return Class.forName("com.obravex.meeting.impl.AMSDKMeetingManagerImpl")
                    .getConstructor().newInstance() as AMSDKMeetingManager
        }

    }
}
