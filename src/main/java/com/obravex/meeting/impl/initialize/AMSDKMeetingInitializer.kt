/*
 * Turns a loosely typed configuration map into a join-config object for each join type, and holds
 * the steps shared by concrete meeting initializers. transformConfigs is the entry point: it picks
 * a join type, checks that type's required keys in order, then runs checkCommonConfig, and returns
 * null once a failure has been reported. The instance methods support subclasses' startInit. They
 * run ICE server detection as an Observable, copy fetched meeting info into an InitializeResult,
 * build the JSON parameters for media signaling, and override the video size inside a media config
 * string. InitializeResult is a mutable holder that these steps write into before it is handed to
 * InitializeCallBack.onSuccess.
 */
package com.obravex.meeting.impl.initialize

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCDetectCompletionHandler
import com.obravex.mediasdk.connection.AMRTCDetectPublicInfo
import com.obravex.mediasdk.connection.AMRTCDetectRelayInfo
import com.obravex.mediasdk.connection.AMRTCIceServer
import com.obravex.mediasdk.connection.AMRTCMediaConnectionMode
import com.obravex.mediasdk.connection.AMRTCMediaLocalTurnDetect
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.network.AMSDKNetworkCallClient
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.impl.AMSDKMediaConnectMode
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.host.AMSDKPermissionEntity
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.loggor.InternalLoggerPrinterImpl
import com.obravex.meeting.impl.status.AMSDKInternalMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.AMSDKJoinType
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSystemUtils
import com.obravex.meeting.impl.utils.json
import io.reactivex.ObservableEmitter
import java.text.SimpleDateFormat

/**
 * 负责初始化会议的工具类
 */
internal abstract class AMSDKMeetingInitializer {

    /**
     * Progress keys and config validation helpers, usable without an initializer instance.
     */
    companion object {
        private const val TAG = "AMSDKMeetingInitializer"

        /**
         * These keys name stages recorded through AMSDKMonitor. Within this class only
         * PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT is recorded.
         */
        const val PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT = "meeting.detectIceServer.localTurnDetect" //上报打洞
        const val PROGRESS_ICE_SERVER_LOCAL_TURN_DETECTED = "meeting.detectIceServer.localTurnDetected" //完成打洞
        const val PROGRESS_ICE_SERVER_GET_ICE_SERVER_LIST =
            "meeting.detectIceServer.getIceServerList" //开始获取ice列表
        const val PROGRESS_ICE_CONNECT = "meeting.iceConnect" //ice是否可以联通
        const val PROGRESS_STATUS_CHANNEL =
            "meeting.meetingSignaling" //信令
        const val PROGRESS_MEMBER_LIST = "meeting.memberList" //成员列表
        const val PROGRESS_MEETING_INFO = "meeting.getMeetingInfo" //获取会议相关的信息
        const val PROGRESS_REGISTER_CONFIGS = "meeting.registerConfigs" //发起注册请求
        const val PROGRESS_FETCH_MEDIA_CONFIGS = "meeting.getClientConfig" //拉取媒体配置文件

        /**
         * One formatter is shared by every getTimeStr call. The pattern gives hours, minutes,
         * seconds, milliseconds and a numeric zone offset.
         */
        private val timeFormat = SimpleDateFormat("HH:mm:ss.SSSZZZZZ")

        /**
         * Formats the current wall-clock time, for example 14:03:07.250 followed by the device's
         * zone offset such as +0800.
         */
        fun getTimeStr(): String {
            return timeFormat.format(System.currentTimeMillis())
        }

        /**
         * A joinType that is missing or not an AMSDKJoinType falls back to CLOUD_WSS. A missing
         * appContext always goes to callback.onFailed and never throws, unlike the other keys
         * checked through postParamsIllegal. A null return means the failure has already been
         * reported.
         */
        @JvmStatic
        fun transformConfigs(
            configs: Map<String, Any?>,
            callback: InitializeCallBack
        ): IAMSDKBaseMeetingConfig? {
            val type = configs["joinType"] as? AMSDKJoinType ?: AMSDKJoinType.CLOUD_WSS
            val context = configs["appContext"] as? Context ?: run {
                callback.onFailed(InitErrorCode.CODE_ERROR_PARAMS, "you should set appContext first")
                return null
            }
            val loggerPrinter = configs["loggerPrinter"] as? AMSDKLoggerPrinter

            return when (type) {
                // Only this branch wraps the caller's printer in InternalLoggerPrinterImpl. The
                // other join types pass the caller's printer, possibly null, straight through.
                AMSDKJoinType.CLOUD_WSS -> {
                    //包装外部传入的loggerPrinter
                    val innerPrinter = InternalLoggerPrinterImpl(
                        delegate = loggerPrinter,
                        enableSlsDelegate = true,
                        isDebuggable = AMSDKSystemUtils.isDebuggable(context)
                    )
                    checkWssJoinConfig(
                        context, configs, type, innerPrinter, callback
                    )
                }

                AMSDKJoinType.INTERNAL_WSS -> checkWssJoinConfig(
                    context, configs, type, loggerPrinter, callback
                )

                AMSDKJoinType.FREE_API_ROOM ->
                    checkFreeApiRoomConfig(
                        context, configs, type, loggerPrinter, callback
                    )

                AMSDKJoinType.FREE_API ->
                    checkFreeApiConfig(context, configs, type, loggerPrinter, callback)
            }
        }

        /**
         * Requires String values for userId, memberUuid, meetingToken, meetingDomain and
         * clientAppId, checked in that order, so only the first missing one is reported. A value
         * of another type counts as missing because of the as? cast. userName is optional.
         */
        private fun checkWssJoinConfig(
            context: Context,
            configs: Map<String, Any?>,
            joinType: AMSDKJoinType,
            loggerPrinter: AMSDKLoggerPrinter?,
            callBack: InitializeCallBack
        ): IAMSDKBaseMeetingConfig? {
            val userId = configs["userId"] as? String
                ?: return postParamsIllegal(context, "userId", callBack)

            val userName = configs["userName"] as? String
            val memberUuId = configs["memberUuid"] as? String
                ?: return postParamsIllegal(context, "memberUuid", callBack)

            val token = configs["meetingToken"] as? String
                ?: return postParamsIllegal(context, "meetingToken", callBack)

            val domain = configs["meetingDomain"] as? String
                ?: return postParamsIllegal(context, "meetingDomain", callBack)

            val clientAppId = configs["clientAppId"] as? String
                ?: return postParamsIllegal(context, "clientAppId", callBack)

            // The printer is only an InternalLoggerPrinterImpl on the CLOUD_WSS path. It receives
            // the app id before the common checks run, so it keeps the id even if those checks
            // fail.
            if (loggerPrinter is InternalLoggerPrinterImpl) {
                loggerPrinter.updateClientAppId(clientAppId)
            }

            // checkCommonConfig has already reported its own failure, so a null is passed up
            // without calling the callback again.
            val commonConfig = checkCommonConfig(
                context, configs, joinType, loggerPrinter, callBack
            ) ?: return null

            return AMSDKWSSJoinConfig(
                commonConfig,
                userId,
                userName,
                memberUuId,
                token,
                domain,
                clientAppId
            )
        }

        /**
         * Requires memberUuid and appointmentId. appointmentId must be stored as a Long: a value
         * of 42 put in as an Int fails the as? Long cast and is reported as missing. isMcu
         * defaults to false, while bizParams and networkClient may be absent.
         */
        private fun checkFreeApiRoomConfig(
            context: Context,
            configs: Map<String, Any?>,
            joinType: AMSDKJoinType,
            loggerPrinter: AMSDKLoggerPrinter?,
            callBack: InitializeCallBack
        ): IAMSDKBaseMeetingConfig? {
            val memberUuId = configs["memberUuid"] as? String
                ?: return postParamsIllegal(context, "memberUuid", callBack)

            val bizParams = configs["bizParams"] as? JSONObject

            val appointmentId = configs["appointmentId"] as? Long
                ?: return postParamsIllegal(context, "appointmentId", callBack)

            val isMcu = configs["isMcu"] as? Boolean ?: false
            val networkCallClient = configs["networkClient"] as? AMSDKNetworkCallClient

            val commonConfig = checkCommonConfig(
                context, configs, joinType, loggerPrinter, callBack
            ) ?: return null

            return AMSDKRoomMeetingConfig(
                commonConfig, memberUuId, appointmentId, isMcu,
                null,
                networkCallClient,
                bizParams
            )
        }

        /**
         * Only userId is required here. bizParams must be a fastjson JSONObject to be picked up,
         * and networkClient is optional.
         */
        private fun checkFreeApiConfig(
            context: Context,
            configs: Map<String, Any?>,
            joinType: AMSDKJoinType,
            loggerPrinter: AMSDKLoggerPrinter?,
            callBack: InitializeCallBack
        ): IAMSDKBaseMeetingConfig? {
            val userId = configs["userId"] as? String
                ?: return postParamsIllegal(context, "userId", callBack)
            val bizParams = configs["bizParams"] as? JSONObject
            val networkCallClient = configs["networkClient"] as? AMSDKNetworkCallClient

            val commonConfig = checkCommonConfig(
                context, configs, joinType, loggerPrinter, callBack
            ) ?: return null

            return AMSDKFreeApiJoinConfig(
                commonConfig, userId, networkCallClient, bizParams
            )
        }

        /**
         * Reads the keys shared by every join type. Only meetingUuid and eglBase are required.
         * Every other key falls back to a default, or stays null where no default is given.
         */
        private fun checkCommonConfig(
            context: Context,
            configs: Map<String, Any?>,
            joinType: AMSDKJoinType,
            loggerPrinter: AMSDKLoggerPrinter?,
            callBack: InitializeCallBack
        ): AMSDKCommonMeetingConfig? {
            // postParamsIllegal either throws or returns null, so the cast turns its result into a
            // null AMSDKCommonMeetingConfig.
            val meetingUuId = configs["meetingUuid"] as? String
                ?: return postParamsIllegal(context, "meetingUuid", callBack) as?
                        AMSDKCommonMeetingConfig

            val eglBase = configs["eglBase"] as? AMSDKEglBase
                ?: return postParamsIllegal(context, "elgBase", callBack) as?
                        AMSDKCommonMeetingConfig

            // Defaults when a key is absent: speaker on, AEC dump off with a file limit of -1,
            // video supported, camera open, audio unmuted, secure transport on, permission check
            // on, gzip SDP on, and clientType "Android_mediaSDK".
            val speakerEnabled = configs["speakerEnabled"] as? Boolean ?: true
            val aecDumpEnabled = configs["aecDumpEnabled"] as? Boolean ?: false
            val aecDumpFileLimitSize = configs["aecDumpFileLimitSize"] as? Int ?: -1
            val aecDumpFilePath = configs["aecDumpFilePath"] as? String
            val connectMode = configs["connectionMode"] as? AMSDKMediaConnectMode ?: AMSDKMediaConnectMode.CLIENT
            val supportVideo = configs["supportVideo"] as? Boolean ?: true
            val cameraOpen = configs["cameraOpen"] as? Boolean ?: true
            // Only SERVER maps to the server connection mode. CLIENT, a missing key or a value of
            // another type all give client mode.
            val internalConnectMode = if (connectMode == AMSDKMediaConnectMode.SERVER) {
                AMRTCMediaConnectionMode.AMRTCMediaConnectionModeServer
            } else {
                AMRTCMediaConnectionMode.AMRTCMediaConnectionModeClient
            }
            // Key spellings are fixed and mixed in style, for example "usePre",
            // "force_video_height" and "open_gzip_sdp". Callers must use them exactly.
            val usePreparedPeerConnection = configs["usePre"] as? Boolean ?: false
            val autoAdjustAudioFocus = configs["autoAdjustAudioFocus"] as? Boolean ?: true
            // Unlike the other flags, dataChannelEnabled has no default and stays null when
            // absent.
            val dataChannelEnabled = configs["dataChannelEnabled"] as? Boolean
            val muteAudio = configs["muteAudio"] as? Boolean ?: false
            val clientType = configs["clientType"] as? String ?: "Android_mediaSDK"
            val videoBitrate = configs["videoBitrate"] as? Int
            val secureTransport = configs["secureTransport"] as? Boolean ?: true
            val permissionCheck = configs["permissionCheck"] as? Boolean ?: true
            val forceVideoHeight = configs["force_video_height"] as? Int
            val forceVideoWidth = configs["force_video_width"] as? Int
            val meetingCode = configs["meetingCode"] as? String
            val checkAvInitStatusByHost = configs["checkAVInitStatusByHost"] as? Boolean ?: false
            val gzipSdp = configs["open_gzip_sdp"] as? Boolean ?: true

            // The monitor's meeting code is updated on every successful pass through here,
            // including with null when meetingCode is absent.
            AMSDKMonitor.delegate.updateMeetingCode(meetingCode)

            // The full original map is kept in the config as well, so keys not read here stay
            // available to later code.
            return AMSDKCommonMeetingConfig(
                context,
                meetingUuId,
                meetingCode,
                eglBase,
                speakerEnabled,
                supportVideo,
                cameraOpen,
                aecDumpEnabled,
                dataChannelEnabled,
                aecDumpFileLimitSize,
                aecDumpFilePath,
                joinType,
                configs,
                connectionMode = internalConnectMode,
                loggerPrinter = loggerPrinter,
                usePre = usePreparedPeerConnection,
                autoAdjustAudioFocus = autoAdjustAudioFocus,
                defaultMuteAudio = muteAudio,
                clientType = clientType,
                videoBitrate = videoBitrate,
                securityTransPort = secureTransport,
                enablePermission = permissionCheck,
                forceVideoHeight = forceVideoHeight,
                forceVideoWidth = forceVideoWidth,
                checkAvInitStatusByHost = checkAvInitStatusByHost,
                gzipSdp = gzipSdp
            )
        }

        /**
         * In a debuggable build a missing parameter throws IllegalArgumentException at once.
         * Otherwise onFailed receives CODE_ERROR_PARAMS and null is returned, which every caller
         * passes on as its own null.
         */
        private fun postParamsIllegal(
            context: Context,
            paramsName: String,
            callBack: InitializeCallBack
        ): IAMSDKBaseMeetingConfig? {
            return if (AMSDKSystemUtils.isDebuggable(context)) {
                throw IllegalArgumentException("you should set $paramsName first")
            } else {
                callBack.onFailed(InitErrorCode.CODE_ERROR_PARAMS, "you should set $paramsName first")
                null
            }
        }

    }

    /**
     * Mutable result of initialization. meetingConfigs is fixed at construction, and every other
     * field starts null or false until an init step sets it.
     */
    class InitializeResult(
        val meetingConfigs: AMSDKInternalMeetingConfigs
    ) {
        var messageChannel: AMSDKInternalMessageChannel? = null
        var bizParams: JSONObject? = null
        var meetingActionHandler: AMSDKMeetingActionHandler? = null
        var mediaConfigs: String? = null
        var clientConfigs: Map<String, Any?>? = null

        /**
         * These four host-related fields are copied from AMSDKMeetingInfo by
         * updateMeetingDetailConfigs. hostMemberInfoList may then gain the current user.
         */
        var masterEnableFlag: Boolean = false
        var appointmentLockFlag: Boolean = false
        var appointmentPermission: AMSDKPermissionEntity? = null
        var hostMemberInfoList: List<AMSDKMeetingInfo.AMSDKHostInfo>? = null
    }

    /**
     * Carries an init error code alongside the message. The message is also passed on as the
     * Exception message.
     */
    protected class InitializeException constructor(val initErrCode: String, val initErrMessage: String) :
        Exception(initErrMessage)

    /**
     * All three fields are null when the ICE server list is empty or detection threw. The list
     * fields hold at most three entries each.
     */
    protected class IceDetectResult constructor(
        val publicIp: List<AMRTCDetectPublicInfo>?,
        val iceRtt: List<AMRTCDetectRelayInfo>?,
        val localIp: String?
    ) : AMSDKProguardKeep

    /**
     * onFailed receives an InitErrorCode string and a readable message. onSuccess pairs the
     * validated config with the filled result.
     */
    interface InitializeCallBack {
        fun onSuccess(
            initConfig: IAMSDKBaseMeetingConfig,
            result: InitializeResult
        )

        fun onFailed(errCode: String, msg: String)
    }

    abstract fun startInit(initConfig: IAMSDKBaseMeetingConfig, callBack: InitializeCallBack)

    abstract fun cancel()

    /**
     * Records the start of local turn detection. A null or empty server list gives an immediate
     * all-null result marked as failed. Otherwise detection starts only when the returned
     * Observable is subscribed. Each subscription emits one IceDetectResult, either from
     * OnceTimeDetectCompletionHandler or from the catch block.
     */
    protected fun queryBestIceServer(
        config: IAMSDKBaseMeetingConfig,
        iceServers: List<AMRTCIceServer>?
    ): io.reactivex.Observable<IceDetectResult> {

        AMSDKMonitor.recordStart(PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT)

        // The comparison is true both for a null list (null != false) and for an empty one.
        if (iceServers?.isEmpty() != false) {
            AMSDKMonitor.recordFailed(PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT, errMsg = "ice list empty")
            AMSDKMonitor.recordIceDetect(false, null)
            return io.reactivex.Observable.just(IceDetectResult(null, null, null))
        }

        return createWrapObservable { emitter ->
            AMSDKLogger.debug(
                TAG, "start queryBestIceServer, iceServers:${JSON.toJSONString(iceServers)}"
            )

            // A synchronous exception from creating or starting detection is recorded as a warning
            // and a failure. An all-null result is then emitted in place of an error, so the init
            // chain carries on without ICE data.
            try {
                AMRTCMediaLocalTurnDetect(
                    config.commonConfig.context,
                    OnceTimeDetectCompletionHandler(emitter)
                ).detectLocalTurnServerWithIceServices(iceServers)
            } catch (e: Exception) {
                AMSDKMonitor.event(
                    "conference", "initWarn",
                    mapOf(
                        "warnCode" to InitErrorCode.CODE_WARN_ICE_DETECTED_FAILED,
                        "warnMsg" to e.localizedMessage
                    )
                )
                AMSDKLogger.warn(
                    TAG,
                    "detectLocalTurnServerWithIceServices failed:$e"
                )
                AMSDKMonitor.recordFailed(
                    PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT,
                    errMsg = "internal error: ${e.localizedMessage}"
                )
                AMSDKMonitor.recordIceDetect(false, null)
                emitter.onNext(IceDetectResult(null, null, null))
            }
        }
    }

    /**
     * Copies meeting details into initialResult and its meetingConfigs. When master mode is
     * enabled it also makes sure the current user appears in the host list. When
     * checkAvInitStatusByHost is set, it may then turn the camera off and mute audio based on host
     * state.
     */
    protected fun updateMeetingDetailConfigs(
        mcu: Boolean,
        selfUuid: String,
        meetingInfo: AMSDKMeetingInfo,
        initialResult: InitializeResult
    ) {
        initialResult.masterEnableFlag = meetingInfo.masterEnableFlag
        initialResult.hostMemberInfoList = meetingInfo.masterMemberInfoList
        initialResult.appointmentLockFlag = meetingInfo.appointmentLockFlag
        initialResult.appointmentPermission = meetingInfo.appointmentPrivilege
        initialResult.meetingConfigs.isMcu = mcu
        initialResult.meetingConfigs.roomId = meetingInfo.roomid
        initialResult.meetingConfigs.appointmentId = meetingInfo.appointmentId
        initialResult.meetingConfigs.selfUuid = selfUuid
        initialResult.meetingConfigs.masterUserId = meetingInfo.masterUserId
        initialResult.meetingConfigs.masterMemberUUID = meetingInfo.masterMemberUUID

        // Without master mode only the plain copies above apply. The host list and the camera and
        // audio defaults are left untouched.
        if (!meetingInfo.masterEnableFlag) {
            AMSDKLogger.debug(
                TAG,
                "skip check meeting entry config, meeting not enable master"
            )
            return
        }

        // TextUtils.equals treats two nulls as equal, so a null masterMemberUUID together with a
        // null memberInfo UUID also marks the user as host.
        val meInfo = meetingInfo.memberInfo
        //当前用户是主持人但不在主持人列表中时，把自己补充进主持人列表
        var selfIsHost = TextUtils.equals(meetingInfo.masterMemberUUID, meInfo?.memberUUID)
        val meMemberUuid = meInfo?.memberUUID

        var selfInHostList = false
        // Host entries are matched against the selfUuid parameter, not memberInfo.memberUUID. A
        // match sets both flags.
        meetingInfo.masterMemberInfoList?.forEach { host ->
            if (TextUtils.equals(host.memberUUID, selfUuid)) {
                selfInHostList = true
                selfIsHost = true
            }
        }

        // Example: masterMemberUUID and the member's UUID are both "a", the host list holds only
        // "b", and selfUuid is "a". The loop finds no match, so a host entry for "a" is appended,
        // giving ["b", "a"]. No entry is added when the member's own UUID is empty.
        if (selfIsHost && !selfInHostList && !TextUtils.isEmpty(meMemberUuid)) {
            // A null list is replaced by a new one. Otherwise the list from meetingInfo is
            // appended to in place.
            val finalHostList = meetingInfo.masterMemberInfoList
                ?: mutableListOf<AMSDKMeetingInfo.AMSDKHostInfo>()
            val privilegeMember = AMSDKMeetingInfo.AMSDKHostInfo().also {
                it.memberUUID = meMemberUuid
                it.displayName = meInfo?.displayName
                it.empId = meInfo?.empId
            }
            finalHostList.add(privilegeMember)
            initialResult.hostMemberInfoList = finalHostList
        }

        // Host-driven camera and audio defaults apply only when the caller set
        // checkAVInitStatusByHost.
        if (!initialResult.meetingConfigs.commonConfig.checkAvInitStatusByHost) {
            //会议主持人强制设置入会时的参会人摄像头状态与语音状态
            return
        }

        // Being the host counts as the host being online. A missing appointmentPrivilege counts as
        // both video and audio allowed.
        val hostOnline = meetingInfo.masterOnlineFlag || selfIsHost
        val cameraOpenFlag = meetingInfo.appointmentPrivilege?.unVideoMute ?: true
        val audioMuteFlag = meetingInfo.appointmentPrivilege?.unAudioMute ?: true
        AMSDKLogger.debug(
            TAG, "check meeting entry config when host enabled, onlineFlag:${meetingInfo.masterOnlineFlag} " +
                    "$selfIsHost $hostOnline ${meetingInfo.videoMixingFlag}"
        )

        //当前用户是主持人，或主持人在线且未禁音禁摄像头时沿用当前配置值，否则关闭摄像头并静音
        initialResult.meetingConfigs.commonConfig.defaultCameraOpen =
            if (selfIsHost || (hostOnline && cameraOpenFlag)) initialResult.meetingConfigs.commonConfig.defaultCameraOpen
            else false

        // The current user's configured values are kept when they are host, or when the host is
        // online and the flag allows it. Otherwise the camera is forced off and audio is muted.
        // Example: the user is not host, the host is online, unVideoMute is false and unAudioMute
        // is true. This gives camera off while keeping the configured mute setting. With the host
        // offline, both are forced.
        initialResult.meetingConfigs.commonConfig.defaultMuteAudio =
            if (selfIsHost || (hostOnline && audioMuteFlag)) initialResult.meetingConfigs.commonConfig.defaultMuteAudio
            else true

        AMSDKLogger.debug(
            TAG,
            "check meeting entry config completed, defaultCameraOpen:${initialResult.meetingConfigs.commonConfig.defaultCameraOpen} " +
                    "defaultMuteAudio:${initialResult.meetingConfigs.commonConfig.defaultMuteAudio}"
        )
    }

    /**
     * Builds the JSON handed to media signaling: bizInfo, registration data for the signaling
     * server, and the ICE server list. The token is userToken when given, otherwise
     * meetingInfo.token.
     */
    protected fun buildJsonParams(
        mcu: Boolean,
        selfUuid: String,
        meetingInfo: AMSDKMeetingInfo,
        mediaSessionId: String?,
        meetingCommonConfig: IAMSDKBaseMeetingConfig?,
        userToken: String? = null
    ): JSONObject {

        var signalingServer = meetingInfo.rtcserverWsUrl
        if (!TextUtils.isEmpty(signalingServer)) {
            if (signalingServer.startsWith("wss", true)) {
                signalingServer = signalingServer.replaceFirst("wss", "https", true)
            } else if (signalingServer.startsWith("ws", true)) {
                signalingServer = signalingServer.replaceFirst("ws", "http", true)
            }
        }

        // The monitor's session id changes only when a media session id is given.
        mediaSessionId?.let {
            AMSDKMonitor.delegate.updateSessionId(mediaSessionId)
        }

        val bizInfo = JSONObject()
        // Both branches share subBizType, gzipSdp (default true), display, userId, participant,
        // mediaSid and disableDownWeak. The mcu branch adds version 1 with dial fields. The
        // conference branch adds version 2 with room and stream fields.
        if (mcu) {
            bizInfo["bizType"] = "mcu"

            if (meetingInfo.videoMixingFlag) {
                bizInfo["subBizType"] = "videoinlive"
            } else {
                bizInfo["subBizType"] = "video"
            }
            bizInfo["gzipSdp"] = meetingCommonConfig?.commonConfig?.gzipSdp ?: true
            bizInfo["display"] = meetingInfo.memberInfo?.displayName
            bizInfo["userId"] = meetingInfo.memberInfo?.empId
            bizInfo["destinationNumber"] = "${meetingInfo.mcuAppointmentId}"
            // When the member has no extension phone, their memberUUID is used as the number.
            bizInfo["number"] = meetingInfo.memberInfo?.extensionPhone
                ?: meetingInfo.memberInfo?.memberUUID
            bizInfo["participant"] = meetingInfo.memberInfo?.memberUUID
            bizInfo["password"] = meetingInfo.meetingCode
            bizInfo["version"] = 1
            bizInfo["mediaSid"] = mediaSessionId
            bizInfo["disableDownWeak"] = true
        } else {
            bizInfo["bizType"] = "conference"
            if (meetingInfo.videoMixingFlag) {
                bizInfo["subBizType"] = "videoinlive"
            } else {
                bizInfo["subBizType"] = "video"
            }
            bizInfo["gzipSdp"] = meetingCommonConfig?.commonConfig?.gzipSdp ?: true
            bizInfo["display"] = meetingInfo.memberInfo?.displayName
            bizInfo["userId"] = meetingInfo.memberInfo?.empId
            bizInfo["joinReason"] = "normalPublisherStreamJoin"
            bizInfo["mtype"] = "main"
            bizInfo["participant"] = meetingInfo.memberInfo?.memberUUID
            bizInfo["ptype"] = "mux-pubsub"
            bizInfo["recvVideoDefault"] = false
            bizInfo["room"] = meetingInfo.roomid
            bizInfo["mediaSid"] = mediaSessionId
            bizInfo["version"] = 2
            bizInfo["disableDownWeak"] = true
        }

        // videoBitrate is written only when configured, so an absent key leaves the field out of
        // bizInfo.
        meetingCommonConfig?.commonConfig?.videoBitrate?.let {
            bizInfo["videoBitrate"] = it
        }

        val result = json {
            "bizInfo" to bizInfo
            "rtcWsRegInfo" to json {
                "shouldRegisterBack" to true
                "signalingServer" to signalingServer
                "regInfo" to json {
                    "appointmentId" to meetingInfo.appointmentId
                    "memberUuid" to selfUuid
                    "token" to (userToken ?: meetingInfo.token)
                    "zone" to meetingInfo.rtcZone
                }
            }
            "iceServices" to JSONArray(meetingInfo.iceServers?.map {
                json {
                    "credential" to it.credential
                    "url" to it.url
                    "username" to it.username
                }
            })
        }

        AMSDKLogger.debug(
            TAG, "build biz params:$result"
        )

        return result
    }

    /**
     * 配置了强制视频宽高时，覆盖媒体配置中的aMVideoHeight和aMVideoWidth
     */
    protected fun handleMediaConfig(
        mediaConfig: String?,
        commonConfig: AMSDKCommonMeetingConfig?
    ): String? {
        // Both values come from the validated common config, and a null commonConfig disables the
        // override.
        val forceVideoHeight = commonConfig?.forceVideoHeight
        val forceVideoWidth = commonConfig?.forceVideoWidth
        // Both sizes must be non-null and greater than 0. For example, 720 and 1280 override the
        // config, while a 0 or a missing side leaves mediaConfig unchanged.
        val enableForceVideoSize =
            forceVideoHeight != null && forceVideoWidth != null && forceVideoWidth > 0 && forceVideoHeight > 0

        // result starts as the input, so an empty input, a disabled override or a JSON parse
        // failure all return mediaConfig unchanged.
        var result = mediaConfig
        if (!TextUtils.isEmpty(mediaConfig) && enableForceVideoSize) {
            try {
                // Any parse or write error is caught and the original string is returned. With 720
                // and 1280 configured, {"aMVideoHeight":480,"x":1} becomes an object holding
                // aMVideoHeight 720, aMVideoWidth 1280 and x 1.
                val clientConfig = JSON.parseObject(mediaConfig)
                clientConfig.remove("aMVideoHeight")
                clientConfig.remove("aMVideoWidth")
                clientConfig["aMVideoHeight"] = forceVideoHeight
                clientConfig["aMVideoWidth"] = forceVideoWidth
                result = clientConfig.toJSONString()
            } catch (e: Exception) {
                //DO NOT THING
            }
        }
        return result
    }

    /**
     * Adapts detection callbacks to the emitter. Only the first onDetectComplete records success
     * and emits, and later calls return at once. Every call returns true.
     */
    private class OnceTimeDetectCompletionHandler constructor(
        val emitter: ObservableEmitter<IceDetectResult>
    ) : AMRTCDetectCompletionHandler {

        private var isComplete: Boolean = false

        override fun onDetectComplete(
            publicInfos: List<AMRTCDetectPublicInfo>?,
            relayInfos: List<AMRTCDetectRelayInfo>?,
            localIp: String?
        ): Boolean {
            if (isComplete) {
                return true
            }

            AMSDKMonitor.recordSuccess(PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT)
            isComplete = true
            AMSDKLogger.debug(
                TAG, "result queryBestIceServer: ${JSON.toJSONString(publicInfos)}"
            )

            // Keeps at most the first three entries, so five public infos become the first three
            // and two stay two.
            val limitPublicInfo = publicInfos?.let {
                if (it.size < 3) {
                    it
                } else {
                    it.subList(0, 3)
                }
            }

            val limitRelayInfo = relayInfos?.let {
                if (it.size < 3) {
                    it
                } else {
                    it.subList(0, 3)
                }
            }

            // The best ICE address is the first public IP, or the local IP when there is no public
            // info or that IP is null.
            if (limitPublicInfo.isNullOrEmpty()) {//公网ip为空 使用内网ip
                AMSDKMonitor.delegate.updateBestIce(localIp)
                AMSDKMonitor.recordIceDetect(true, localIp)
            } else {
                AMSDKMonitor.delegate.updateBestIce(publicInfos?.get(0)?.ip ?: localIp)
                AMSDKMonitor.recordIceDetect(true, publicInfos?.get(0)?.ip ?: localIp)
            }

            emitter.onNext(IceDetectResult(limitPublicInfo, limitRelayInfo, localIp))
            return true
        }
    }

    /**
     * Checks only RECORD_AUDIO. When it is not granted, the callback receives
     * CODE_PERMISSION_NOT_GRANTED and false is returned.
     */
    fun checkPermission(
        config: AMSDKCommonMeetingConfig,
        callback: InitializeCallBack
    ): Boolean {
        if (ContextCompat.checkSelfPermission(
                config.context, Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            callback.onFailed(InitErrorCode.CODE_PERMISSION_NOT_GRANTED, "audio permission not granted")
            return false
        }

        return true
    }

    fun parseDomain(url: String?): String? {
        if (url?.isNotEmpty() != true) {
            return null
        }

        return try {
            val uri = Uri.parse(url)
            uri?.host
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Wraps a lambda as Observable.create. The lambda runs once per subscription and its return
     * value is ignored.
     */
    protected fun <T> createWrapObservable(f: (emitter: ObservableEmitter<T>) -> Any): io.reactivex.Observable<T> {
        return io.reactivex.Observable.create() { emitter ->
            f.invoke(emitter)
        }
    }
}
