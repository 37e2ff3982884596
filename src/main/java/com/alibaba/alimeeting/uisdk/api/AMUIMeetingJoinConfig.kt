/*
 * Holds the settings used to join a meeting and builds them through a chained Builder whose
 * setters each store one value and return the same Builder. Builder.builder() first adds the
 * action plugins to the plugin map and then passes itself to the private constructor, which copies
 * every Builder field into a property. Only userId and meetingCode must be set before that call.
 * Save-traffic mode overrides the camera default when the values are copied. Apart from
 * meetingDetailConfig, every property is read-only once built.
 */
package com.alibaba.alimeeting.uisdk.api

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIChatActionPlugin
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIEmojiActionPlugin
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIMemberManagerActionPlugin
import com.alibaba.alimeeting.uisdk.detail.plugins.IAMUIActionPlugin
import com.alibaba.alimeeting.uisdk.detail.plugins.screenshare.AMUIScreenShareActionPlugin
import java.io.Serializable

/**
 * description ：加入会议的配置
 */
class AMUIMeetingJoinConfig private constructor(builder: Builder) : Serializable {

    /** App 应用名的资源id*/
    val appNameRes: Int

    /** App 应用通知栏图标资源id */
    val appNotifyIconRes: Int

    //用户身份标识
    val userId: String

    //会议号
    val meetingCode: String

    //应用版本号
    val appVersion: String?

    //应用标识
    val appIdentifier: String?

    //用户名
    val userName: String?

    //首次进入会议默认是否开启视频，开启节省流量模式时始终为 false
    val openCameraDefault: Boolean

    //首次进入会议默认是否静音
    val muteAudioDefault: Boolean

    //媒体BUF数据是否加密传输到服务器，默认加密
    val securityTransport: Boolean

    //是否只允许主持人取消静音，默认是可以自己取消
    val onlyHostCanMuteAudio: Boolean

    //是否只允许主持人挂断客户端，默认是可以客户端自己挂断
    val onlyHostCanHangUpClient: Boolean

    //首次进入会议默认是否开启扬声器
    val openSpeakerDefault: Boolean

    //首次进入会议默认是否美颜
    val openBeautifyDefault: Boolean

    //会议是否支持音视频会议，如果为 false，则为音频会议
    val enableVideo: Boolean

    //是否开启视频通话节省流量模式，默认关闭
    val enableSaveTrafficMode: Boolean

    //主持人是否可以直接解除其他成员静音，默认不能只能成员自己取消
    val canHostUnMuteClientDirectly: Boolean

    //配置文件
    var meetingDetailConfig: AMUIMeetingDetailConfig?

    //会议信息
    val meetingDetail: AMUIMeetingDetail?

    //报错或者退出会议房间等事件的回调
    val meetingCallBack: AMUIMeetingCallBack?

    //日志打印级别
    val loggerLevel: AMUILoggerLevel

    //日志打印输出
    val loggerPrinter: AMUILoggerPrinter?

    //配置拓展字段
    val configExtension: Map<String, Any?>?

    //进入会议期间延时显示时间
    val loadingFinishShowDelayMills: Long

    /** 操作插件，以插件 id 为键 */
    val actionPlugins: HashMap<String, IAMUIActionPlugin>?

    /** 主动反馈地址设置*/
    val feedBackUrl: String?

    /** 是否开启关闭会议入口*/
    val enableManualDisableRateMeeting: Boolean

    /**
     * Runs once, reading the Builder after builder() has already merged the default plugins into
     * moreActionPlugins.
     */
    init {
        appNameRes = builder.appNameRes
        appNotifyIconRes = builder.appNotifyIconRes
        // The non-null assertions throw NullPointerException if setUserId or setMeetingCode was
        // never called, so both are required before builder().
        userId = builder.userId!!
        meetingCode = builder.meetingCode!!
        appVersion = builder.appVersion
        appIdentifier = builder.appIdentifier
        userName = builder.userName
        // Save-traffic mode takes priority over the camera setting: enableSaveTrafficMode true
        // with openCameraDefault true gives false, and with save-traffic off the builder value
        // passes through unchanged.
        openCameraDefault = if (builder.enableSaveTrafficMode) false else builder.openCameraDefault
        muteAudioDefault = builder.muteAudioDefault
        securityTransport = builder.securityTransport
        onlyHostCanMuteAudio = builder.onlyHostCanMuteAudio

        onlyHostCanHangUpClient = builder.onlyHostCanHangUpClient
        openSpeakerDefault = builder.openSpeakerDefault
        openBeautifyDefault = builder.openBeautifyDefault
        enableVideo = builder.enableVideo
        enableSaveTrafficMode = builder.enableSaveTrafficMode
        canHostUnMuteClientDirectly = builder.canHostUnMuteClientDirectly
        // This is the only property declared var, so callers can replace the detail config after
        // the object is built.
        meetingDetailConfig = builder.meetingDetailConfig
        meetingDetail = builder.meetingDetail
        meetingCallBack = builder.meetingCallBack
        loggerLevel = builder.loggerLevel
        loggerPrinter = builder.loggerPrinter

        // The Builder's HashMap is exposed here through the read-only Map type, and it stays null
        // if addJoinExtension was never called.
        configExtension = builder.configExtension
        loadingFinishShowDelayMills = builder.loadingFinishShowDelayMills
        // This assigns the Builder's own map reference, so it holds the caller's plugins plus the
        // defaults added in builder(), keyed by plugin id.
        actionPlugins = builder.moreActionPlugins
        feedBackUrl = builder.feedBackUrl
        enableManualDisableRateMeeting = builder.enableManualDisableRateMeeting
    }

    /**
     * Defaults apply to anything not set: camera on, speaker on, beautify on, video on, audio
     * unmuted, encrypted transport, logging NONE, loading delay 0.
     */
    class Builder {
        //用户身份标识
        internal var userId: String? = null

        //会议号
        internal var meetingCode: String? = null

        //应用版本号
        internal var appVersion: String? = null

        //应用标识
        internal var appIdentifier: String? = null

        //用户名
        internal var userName: String? = null

        //是否开启相机
        internal var openCameraDefault: Boolean = true

        //媒体BUF数据是否加密传输到服务器，默认加密
        internal var securityTransport: Boolean = true

        //首次进入会议默认是否静音
        internal var muteAudioDefault: Boolean = false

        //首次进入会议默认是否开启扬声器
        internal var openSpeakerDefault: Boolean = true

        //会议是否支持音视频会议，如果为 false，则为音频会议
        internal var enableVideo: Boolean = true

        //首次进入会议默认是否美颜
        internal var openBeautifyDefault: Boolean = true

        //是否只允许主持人取消静音，默认是可以自己取消
        internal var onlyHostCanMuteAudio: Boolean = DEFAULT_ONLY_MASTER_CAN_MUTE_AUDIO

        //是否只允许主持人挂断客户端，默认是可以客户端自己挂断
        internal var onlyHostCanHangUpClient: Boolean = DEFAULT_ONLY_MASTER_CAN_HANG_UP

        //是否开启视频通话节省流量模式
        internal var enableSaveTrafficMode: Boolean = false

        //主持人是否可以直接解除其他成员静音，默认不能只能成员自己取消
        internal var canHostUnMuteClientDirectly: Boolean = false

        //App 应用名的资源id
        internal var appNameRes: Int = R.string.cloud_meeting_default_app_name

        //App 应用通知栏图标资源id
        internal var appNotifyIconRes: Int = R.drawable.ic_cloud_meeting_notification

        //配置文件
        internal var meetingDetailConfig: AMUIMeetingDetailConfig? = null

        //会议信息
        internal var meetingDetail: AMUIMeetingDetail? = null

        //报错或者退出会议房间等事件的回调
        internal var meetingCallBack: AMUIMeetingCallBack? = null

        //日志打印级别
        internal var loggerLevel: AMUILoggerLevel = AMUILoggerLevel.NONE

        //日志打印输出的Printer
        internal var loggerPrinter: AMUILoggerPrinter? = null

        //配置拓展字段
        internal var configExtension: HashMap<String, Any?>? = null

        //进入会议期间延时显示时间
        internal var loadingFinishShowDelayMills: Long = 0

        //动作插件
        internal var moreActionPlugins: HashMap<String, IAMUIActionPlugin>? = null

        //是否禁用默认 ActionPlugin
        private var disableDefaultActionPlugin: Boolean = false

        //主动反馈地址
        internal var feedBackUrl: String? = null

        //是否开启关闭会议入口
        internal var enableManualDisableRateMeeting: Boolean = true

        fun setUserId(userId: String): Builder {
            this.userId = userId
            return this
        }

        fun setUserName(userName: String?): Builder {
            this.userName = userName
            return this
        }

        fun setMeetingCode(meetingCode: String): Builder {
            this.meetingCode = meetingCode
            return this
        }

        /**
         * The stored value can still be overridden to false at build time when save-traffic mode
         * is enabled.
         */
        fun setOpenCameraDefault(open: Boolean): Builder {
            this.openCameraDefault = open
            return this
        }

        fun setMuteAudioDefault(mute: Boolean): Builder {
            this.muteAudioDefault = mute
            return this
        }

        /**
         * The field starts from DEFAULT_ONLY_MASTER_CAN_MUTE_AUDIO (false), so members may unmute
         * themselves unless this is set to true.
         */
        fun setOnlyMasterCanMuteAudio(only: Boolean): Builder {
            this.onlyHostCanMuteAudio = only
            return this
        }

        fun setOnlyMasterCanHangUpClient(only: Boolean): Builder {
            this.onlyHostCanHangUpClient = only
            return this
        }

        /**
         * The field defaults to false and is passed through unchanged to
         * canHostUnMuteClientDirectly.
         */
        fun setHostUnMuteClientDirectly(enable: Boolean): Builder {
            this.canHostUnMuteClientDirectly = enable
            return this
        }

        fun setAppVersion(appVersion: String): Builder {
            this.appVersion = appVersion
            return this
        }

        //设置应用标识
        fun setAppIdentifier(appIdentifier: String): Builder {
            this.appIdentifier = appIdentifier
            return this
        }

        fun setAppResName(resId: Int): Builder {
            this.appNameRes = resId
            return this
        }

        fun setAppNotifyIconRes(resId: Int): Builder {
            this.appNotifyIconRes = resId
            return this
        }

        fun setMeetingDetail(detail: AMUIMeetingDetail): Builder {
            this.meetingDetail = detail
            return this
        }

        fun enableManualDisableRateMeeting(enable: Boolean): Builder {
            this.enableManualDisableRateMeeting = enable
            return this
        }

        fun feedBackUrl(url: String): Builder {
            this.feedBackUrl = url
            return this
        }

        fun setMeetingCallBack(callBack: AMUIMeetingCallBack): Builder {
            this.meetingCallBack = callBack
            return this
        }

        /**
         * The value is copied as given with no range check, so zero or negative values reach the
         * config unchanged.
         */
        fun setLoadingFinishShowDelayMills(delayMills: Long): Builder {
            this.loadingFinishShowDelayMills = delayMills
            return this
        }

        /**
         * 是否开启媒体BUF数据传输到服务器加密，默认加密
         * @param security  is secure transfer
         */
        fun setSecurityTransport(security: Boolean): Builder {
            this.securityTransport = security
            return this
        }


        /**
         * 会议是否支持音视频会议，如果为 false，则为音频会议
         */
        fun setEnableVideo(enable: Boolean): Builder {
            this.enableVideo = enable
            return this
        }

        /**
         * 是否开启视频通话节省流量模式，默认关闭
         */
        fun enableSaveTrafficMode(enable: Boolean): Builder {
            // Enabling this makes the built config ignore setOpenCameraDefault(true), no matter
            // which of the two setters is called first.
            this.enableSaveTrafficMode = enable
            return this
        }

        /**
         * 是否开启扬声器，默认开启
         */
        fun setOpenSpeakerDefault(open: Boolean): Builder {
            this.openSpeakerDefault = open
            return this
        }

        //设置日志Level，用于 SDK 内部的 Log 打印
        fun setLoggerLevel(level: AMUILoggerLevel, printer: AMUILoggerPrinter? = null): Builder {
            // The printer parameter defaults to null, so calling this with only a level also
            // clears any printer set earlier.
            this.loggerLevel = level
            this.loggerPrinter = printer
            return this
        }

        /**
         * 是否开启美颜，默认开启
         */
        fun setOpenBeautifyDefault(open: Boolean): Builder {
            this.openBeautifyDefault = open
            return this
        }

        fun addJoinExtension(key: String, value: Any?): Builder {
            // The map is created on the first call, and later calls reuse the same map.
            configExtension ?: run {
                configExtension = hashMapOf()
            }
            // HashMap.put replaces the value of an existing key, so a repeated key keeps only the
            // value from the last call.
            configExtension?.put(key, value)
            return this
        }

        /**
         * This only sets a flag that builder() reads later; the member manager plugin is still
         * added in either case.
         */
        fun disableDefaultActionPlugin(): Builder {
            this.disableDefaultActionPlugin = true
            return this
        }

        fun addMoreActionPlugin(plugin: IAMUIActionPlugin): Builder {
            // The map is created and stored before the duplicate check, so moreActionPlugins is
            // non-null even if this call throws.
            val plugins = moreActionPlugins ?: HashMap()
            moreActionPlugins = plugins
            // Ids must be unique: adding a plugin whose getPluginId() matches one already stored
            // throws IllegalArgumentException, and this also applies to the defaults that
            // builder() adds.
            if (plugins.containsKey(plugin.getPluginId())) {
                throw IllegalArgumentException("can not add plugins with same plugin id")
            }
            plugins[plugin.getPluginId()] = plugin
            return this
        }

        /**
         * Builds an AMUIMeetingDetailConfig from the seven strings; the meetingCode given here is
         * stored separately from the one set by setMeetingCode.
         */
        fun setMeetingDetailConfig(meetingAppId: String,
                                   meetingToken: String,
                                   meetingDomain: String,
                                   meetingCode: String,
                                   meetingUUID: String,
                                   memberUUID: String,
                                   slsInfo: String
        ): Builder {
            this.meetingDetailConfig = AMUIMeetingDetailConfig(meetingAppId, meetingToken, meetingDomain, meetingCode, meetingUUID, memberUUID, slsInfo)
            return this
        }

        /**
         * Both overloads write the same field, so the last one called sets the value.
         */
        fun setMeetingDetailConfig(config: AMUIMeetingDetailConfig): Builder {
            this.meetingDetailConfig = config
            return this
        }

        /**
         * Must be called last, because it adds plugins to the map before constructing the config.
         * A caller plugin that uses the same id as a default plugin makes this call throw
         * IllegalArgumentException, as does calling this again when the new default instances
         * return ids already in the map.
         */
        fun builder(): AMUIMeetingJoinConfig {
            // With defaults enabled, four plugins are added in this order: screen share, emoji,
            // chat, member manager.
            if (!disableDefaultActionPlugin) {
                addMoreActionPlugin(AMUIScreenShareActionPlugin())
                addMoreActionPlugin(AMUIEmojiActionPlugin())
                addMoreActionPlugin(AMUIChatActionPlugin())
                addMoreActionPlugin(AMUIMemberManagerActionPlugin())
            } else {
                // Even after disableDefaultActionPlugin(), the member manager plugin is still
                // added, so the built map always has at least one plugin.
                addMoreActionPlugin(AMUIMemberManagerActionPlugin())
            }
            // The constructor reads this Builder's fields directly, so any setter called later on
            // the same Builder is not reflected in this instance.
            return AMUIMeetingJoinConfig(this)
        }
    }

    /**
     * Both constants are false and are used only as initial Builder values for the two host-only
     * permissions.
     */
    companion object {
        //默认成员可以取消静音
        const val DEFAULT_ONLY_MASTER_CAN_MUTE_AUDIO: Boolean = false

        //默认成员可以挂断客户端
        const val DEFAULT_ONLY_MASTER_CAN_HANG_UP: Boolean = false
    }

}
