/*
 * Joins a meeting over an authenticated WebSocket status channel and fills an InitializeResult for
 * the caller. startInit checks the config, optionally checks permissions, then opens the channel
 * to the meeting domain. When the channel reports it is connected, onConnected runs an Rx chain in
 * a fixed order: register, start the heartbeat, fetch the ICE server list, run queryBestIceServer,
 * fetch meeting info, then fetch device media configs. Each step writes into the shared
 * initialResult. Results reach the caller only through DelegateCallBack, which records completion
 * and drops calls after cancel, and cancel tears down the channel only while init is unfinished.
 */
package com.obravex.meeting.impl.initialize

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCIceServer
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.InternalLeaveCode
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.loggor.InternalLoggerPrinterImpl
import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKChannelObserver
import com.obravex.meeting.impl.status.AMSDKEcologyClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKInternalMessageChannel
import com.obravex.meeting.impl.status.AMSDKMessageCallBack
import com.obravex.meeting.impl.status.AMSDKWSMessageResponse
import com.obravex.meeting.impl.status.AMSDKWebSocketMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.json
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Registers itself as a channel observer, so the connection events from the channel it opens drive
 * the flow through onConnected and onDisconnect.
 */
internal class AMSDKWebSocketMeetingInitializer : AMSDKMeetingInitializer(),
    AMSDKChannelObserver {

    val TAG = "AMSDKWebSocketInitializer"

    /**
     * DelegateCallBack sets this to true on success or failure, and prepareInitialize resets it to
     * false. cancel reads it to decide whether the channel still belongs to this initializer.
     */
    private var isInitCompleted = false

    /**
     * prepareInitialize builds a fresh instance on each startInit, and every later step stores its
     * output here, including the channel, the handler, the meeting info and the media configs.
     */
    internal lateinit var initialResult: InitializeResult

    internal lateinit var meetingConfig: AMSDKWSSJoinConfig
    /**
     * Wraps the caller's callback so that cancel can detach it and so that completion is tracked.
     */
    internal lateinit var initCallback: DelegateCallBack

    /**
     * The subscription to the onConnected chain, kept so that cancel can dispose it partway
     * through.
     */
    private var initDisposable: Disposable? = null
    /**
     * Checked at each entry point and in the error handler so that no work or report happens after
     * cancel.
     */
    private var isCanceled: Boolean = false
    /**
     * Copied from meetingToken before the channel connects. The register body, the message bridge
     * and buildJsonParams all read it.
     */
    lateinit var userToken: String

    /**
     * Only AMSDKWSSJoinConfig is supported. Any other config fails at once with CODE_ERROR_PARAMS.
     */
    override fun startInit(config: IAMSDKBaseMeetingConfig, callback: InitializeCallBack) {

        if (config !is AMSDKWSSJoinConfig) {
            // This uses the raw callback because initCallback is only assigned later, in
            // prepareInitialize.
            callback.onFailed(InitErrorCode.CODE_ERROR_PARAMS, "nonsupport init method")
            return
        }

        // config 合理性检查
        if (prepareInitialize(config, callback)) {

            // The permission check runs only when enablePermission is set. If checkPermission
            // returns false, init stops here and no socket is opened.
            if (config.commonConfig.enablePermission) {
                if (!checkPermission(
                        config.commonConfig,
                        callback
                    )
                ) {
                    return
                }
            }

            // prepareInitialize has already assigned meetingConfig, so these values come from the
            // config passed in.
            val meetingToken = meetingConfig.meetingToken
            val meetingDomain = meetingConfig.meetingDomain
            startStatusWebSocket(meetingToken, meetingDomain)
        }
    }

    /**
     * Resets both flags and wraps the callback before validating. A cancel from an earlier run
     * therefore does not block a new one, and failures are reported through initCallback. Returns
     * false, after reporting CODE_ERROR_PARAMS, when the token or the domain is empty.
     */
    private fun prepareInitialize(config: AMSDKWSSJoinConfig, callback: InitializeCallBack): Boolean {
        isCanceled = false
        isInitCompleted = false
        this.initCallback = DelegateCallBack(callback)
        val meetingConfigs = AMSDKInternalMeetingConfigs(config.commonConfig.usePre)
        meetingConfigs.commonConfig = config.commonConfig
        // Marks the configs as coming from the WebSocket path, as opposed to any other
        // initializer.
        meetingConfigs.isWebSocketMeetingController = true
        initialResult =
            InitializeResult(meetingConfigs)
        this.meetingConfig = config
        if (isCanceled) {
            return false
        }
        // TextUtils.isEmpty treats null and "" the same, so a missing token or domain fails here.
        if (TextUtils.isEmpty(
                meetingConfig.meetingToken
            )
            || TextUtils.isEmpty(
                meetingConfig.meetingDomain
            )
        ) {
            initCallback.onFailed(InitErrorCode.CODE_ERROR_PARAMS, "meetingToken or meetingDomain should not be empty")
            return false
        }
        return true
    }

    /**
     * Builds the channel address from a scheme chosen by securityTransPort, then the meeting
     * domain, then a fixed auth path. The member uuid and the token are passed separately for
     * authentication.
     */
    private fun startStatusWebSocket(meetingToken: String, meetingDomain: String) {
        if (isCanceled) {
            return
        }
        val httpProtocol = if (meetingConfig.commonConfig.securityTransPort) {
            "https://"
        } else {
            "http://"
        }
        val preWebsocket = "$httpProtocol$meetingDomain/aliyunmeeting/websocket/channelwithauth"
        val webSocketMessageChannel =
            AMSDKWebSocketMessageChannel(
                initialResult.meetingConfigs.okHttpClient,
                preWebsocket,
                meetingConfig.memberUuid,
                meetingToken
            )
        // The token is stored before connect, because onConnected and the register message read
        // userToken.
        userToken = meetingToken
        initialResult.meetingConfigs.wsUserToken = userToken
        initialResult.messageChannel = webSocketMessageChannel
        // The observer is added before connect so that the connect or disconnect event reaches
        // this class.
        webSocketMessageChannel.addChannelObserver(this)
        webSocketMessageChannel.connect()
    }

    /**
     * isCanceled is set first so that pending callbacks and the Rx error handler return early.
     * dispose stops any running chain, and onCancel nulls the delegate so that the caller gets no
     * later result.
     */
    override fun cancel() {
        isCanceled = true
        initDisposable?.dispose()
        initCallback.onCancel()
        if (!isInitCompleted) {
            initialResult.messageChannel?.disconnect(false)
            // The channel is cleared only while init is unfinished, so a result already handed
            // out keeps it.
            initialResult.messageChannel = null
        }
    }

    /**
     * Runs when the socket opens and starts the init chain. The channel must already be stored by
     * startStatusWebSocket, or init fails with CODE_STATUS_WS_ERROR.
     */
    override fun onConnected() {
        AMSDKLogger.debug(TAG, "onConnected")
        if (isCanceled) {
            return
        }
        val messageChannel = initialResult.messageChannel
        if (messageChannel == null) {
            initCallback.onFailed(InternalLeaveCode.CODE_STATUS_WS_ERROR, "message channel is null while start register")
            return
        }
        // 增加 Handler 对象
        initialResult.meetingActionHandler = AMSDKEcologyClientMessageBridgeImpl(
            messageChannel,
            0L,
            null,
            userToken
        )
        // Each flatMap waits for the previous emission, so the steps run strictly in order.
        // Register and meeting-info errors skip the rest and go to the error handler. The ICE and
        // media-config steps never fail, because they emit an empty list or 1 instead. The
        // heartbeat starts only after register succeeds.
        initDisposable = Observable.just(messageChannel)
            .flatMap { sendRegisterMsg(it) }
            .map { messageChannel.startHeatBeat()}
            .flatMap { queryIceServerCandidates(meetingConfig) }
            .flatMap { iceServers -> queryBestIceServer(meetingConfig, iceServers) }
            .flatMap { iceResult -> queryMeetingInfo(meetingConfig, iceResult) }
            .flatMap {
                // A null appointmentId is passed as 0.
                initialResult.meetingActionHandler?.updateMeetingInfo(initialResult.meetingConfigs.appointmentId ?: 0)
                fetchDeviceMediaConfigs(meetingConfig.userId)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Removing the observer on success means a later socket drop no longer reports a
                // failure through initCallback. After a failure the observer stays attached.
                initialResult.messageChannel?.removeChannelObserver(this)
                initCallback.onSuccess(meetingConfig, initialResult)
            }, { e ->
                if (isCanceled) {
                    return@subscribe
                }
                // InitializeException carries its own code and message, preferring initErrMessage.
                // Any other throwable is reported as CODE_ERROR_UNKNOWN.
                if (e is InitializeException) {
                    initCallback.onFailed(e.initErrCode, e.initErrMessage ?: e.localizedMessage)
                } else {
                    initCallback.onFailed(InitErrorCode.CODE_ERROR_UNKNOWN, e.message ?: "init failed ${e.localizedMessage}")
                }
                AMSDKLogger.debug(TAG, "on init Failed, ${e.message}")
                // disconnect socket
                initialResult.messageChannel?.disconnect(false)
            })
    }

    /**
     * Both onSuccess and onFailed mark completion even after cancel. A cancel that comes after
     * either of them therefore leaves the channel connected. The delegate is nullable so that
     * onCancel can detach it.
     */
    inner class DelegateCallBack(private var delegate: InitializeCallBack?) : InitializeCallBack {
        override fun onSuccess(initConfig: IAMSDKBaseMeetingConfig, result: InitializeResult) {
            isInitCompleted = true
            if (isCanceled) {
                return
            }
            delegate?.onSuccess(initConfig, result)
        }

        override fun onFailed(errCode: String, msg: String) {
            isInitCompleted = true
            if (isCanceled) {
                return
            }
            delegate?.onFailed(errCode, msg)
        }

        fun onCancel() {
            delegate = null
        }
    }


    /**
     * A socket drop reported while still observing is turned into an init failure with
     * CODE_STATUS_WS_ERROR.
     */
    override fun onDisconnect(errorMsg: String) {
        AMSDKLogger.debug(TAG, "onDisconnect msg:$errorMsg")
        initCallback.onFailed(InternalLeaveCode.CODE_STATUS_WS_ERROR, errorMsg)
    }

    /**
     * Messages received during init are only logged.
     */
    override fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String) {
        AMSDKLogger.debug(TAG, "onReceived type:$type content:${message.data} from:$from")
    }

    /**
     * The body always carries the token. When userId is "-1", it also sends userId as the number
     * -1, the meeting uuid, and the userName, or "" when that is null. On success it checks the
     * SLS info and then emits 1. On failure it ends the chain with CODE_STATUS_REGISTER_ERROR.
     */
    private fun sendRegisterMsg(messageChannel: AMSDKInternalMessageChannel): Observable<Any> {
        return createWrapObservable { emitter->
            val body = json {
                to("token", userToken)
                if("-1" == meetingConfig.userId){
                    to("userId", -1)
                    to("meetingUUID",  meetingConfig.commonConfig.meetingUuid)
                    to("userName", meetingConfig.userName ?: "")
                }
            }
            messageChannel.sendMessage(
                AMSDKChannelMsgBody("wsmessage", "register", body),
                object : AMSDKMessageCallBack {
                    override fun onSuccess(responseBody: String?) {
                        checkAndUpdateSLSInfo(responseBody)
                        emitter.onNext(1)
                    }

                    override fun onFailed(errCode: String, errMsg: String) {
                        emitter.onError(InitializeException(InternalLeaveCode.CODE_STATUS_REGISTER_ERROR, "register message channel failed, code:$errCode, msg:$errMsg"))
                    }
                })
        }
    }

    /**
     * Emits an initWarn with CODE_WARN_GET_SLS_INFO_FAILED in four cases: the body is null, it has
     * no slsInfo, the logger printer is not an InternalLoggerPrinterImpl, or updateSlsInfo returns
     * anything other than true. Otherwise it does nothing, and init goes on either way.
     */
    internal fun checkAndUpdateSLSInfo(responseBody: String?) {
        var slsInfo: String? = null
        if(responseBody != null) {
            slsInfo = JSON.parseObject(responseBody).getString("slsInfo")
        }
        if(!(slsInfo != null && ((meetingConfig.commonConfig.loggerPrinter as? InternalLoggerPrinterImpl)?.updateSlsInfo(slsInfo) == true))) {
            AMSDKMonitor.event("conference", "initWarn",
                mapOf(Pair("warnCode", InitErrorCode.CODE_WARN_GET_SLS_INFO_FAILED),
                    Pair("warnMsg", "get sls token info failed, $responseBody")))
        }
    }

    /**
     * Never fails the chain. Every error path records a monitor failure and a
     * CODE_WARN_ICE_LIST_FAILED warning, then emits an empty list, which goes on to
     * queryBestIceServer.
     */
    private fun queryIceServerCandidates(config: AMSDKWSSJoinConfig): Observable<List<AMRTCIceServer>> {
        return createWrapObservable() { emitter->
            AMSDKMonitor.recordStart("meeting.detectIceServer.getIceServerList")
            initialResult.meetingActionHandler?.getIceServerList(mapOf(
                "sdkVersion" to "1.0.1.12",
                "sysUserId" to config.userId
            ), object : AMSDKResultCallBack<String>() {
                // ice server 拿不到并不会影响后续流程,只在 log 中增加错误日志
                override fun onError(errCode: String, errMsg: String?) {
                    // As the existing note says, a request error is only logged, and the chain
                    // goes on with no servers.
                    AMSDKMonitor.recordFailed("meeting.detectIceServer.getIceServerList", errMsg = errMsg)
                    AMSDKMonitor.event("conference", "initWarn",
                        mapOf(Pair("warnCode", InitErrorCode.CODE_WARN_ICE_LIST_FAILED),
                            Pair("warnMsg", "code:$errCode, msg:$errMsg")))
                    emitter.onNext(emptyList<AMRTCIceServer>())
                }

                override fun onResult(result: String) {
                    val jsonObject = JSON.parseObject(result)
                    val iceServerListJson = jsonObject.getString("iceServerList")
                    val iceServerArray = JSON.parseArray(iceServerListJson)
                    // A response without a usable iceServerList array takes this path instead of
                    // failing.
                    if(iceServerArray == null){
                        AMSDKMonitor.event("conference", "initWarn",
                            mapOf(Pair("warnCode", InitErrorCode.CODE_WARN_ICE_LIST_FAILED),
                                Pair("warnMsg", "get ice server list parse empty:$result")))
                        AMSDKMonitor.recordFailed("meeting.detectIceServer.getIceServerList", errMsg = "ice list is empty");
                        emitter.onNext(emptyList<AMRTCIceServer>())
                        return
                    }
                    AMSDKMonitor.recordSuccess("meeting.detectIceServer.getIceServerList")
                    val iceServers = ArrayList<AMRTCIceServer>()
                    // Entries that are not JSON objects, or that lack any of username, credential
                    // or url, are skipped. For example, three entries with one missing credential
                    // yield two servers. Success is still recorded even when every entry is
                    // skipped.
                    for (item in iceServerArray) {
                        if (item is JSONObject) {
                            val userName = item.getString("username")
                            val credential = item.getString("credential")
                            val url = item.getString("url")
                            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(credential) || TextUtils.isEmpty(
                                    url
                                )
                            ) {
                                continue
                            }
                            val rtcIceServer = AMRTCIceServer(url, userName, credential)
                            iceServers.add(rtcIceServer)
                        }
                    }
                    emitter.onNext(iceServers)
                }
            }) ?: run {
                AMSDKMonitor.recordFailed("meeting.detectIceServer.getIceServerList", errMsg = "message channel is null")
                AMSDKMonitor.event("conference", "initWarn",
                    mapOf(Pair("warnCode", InitErrorCode.CODE_WARN_ICE_LIST_FAILED),
                        Pair("warnMsg", "message channel is null while query ice server list")))
                emitter.onNext(emptyList<AMRTCIceServer>())
            }
        }
    }

    /**
     * Unlike the ICE and media-config steps, any failure here is fatal to init, with
     * CODE_FAILED_GET_MEETING_INFO. On success it stores the meeting info and its raw string,
     * updates the detail configs and builds bizParams.
     */
    private fun queryMeetingInfo(config: AMSDKWSSJoinConfig, iceResult: IceDetectResult?): Observable<Any> {
        AMSDKLogger.debug(TAG, "buildBizParamsWithMeetingInfo iceResult: ${JSON.toJSONString(iceResult)}")
        AMSDKMonitor.recordStart("meeting.getMeetingInfo")
        return createWrapObservable { emitter->
            val iceResultStr = iceResult?.let {
                JSON.toJSONString(
                    json {
                        to("iceDetection", JSON.toJSONString(it))
                    }
                )
            }
            val memberUUId = config.memberUuid
            // Like the register message, userId "-1" adds the outer member uuid and alias name to
            // the request.
            val params = if (TextUtils.equals(config.userId, "-1")){
                mapOf(
                    "iceServers" to iceResultStr,
                    "userId" to config.userId,
                    "outerMemberUUID" to memberUUId,
                    "outerAliasName" to config.userName)
            }else{
                mapOf(
                    "iceServers" to iceResultStr,
                    "userId" to config.userId)
            }
            initialResult.meetingActionHandler?.getMeetingInfo(
                meetingConfig.commonConfig.meetingUuid,
                meetingConfig.memberUuid,
                params, object : AMSDKResultCallBack<String>() {
                override fun onError(errCode: String, errMsg: String?) {
                    AMSDKMonitor.recordFailed("meeting.getMeetingInfo", errMsg = errMsg)
                    emitter.onError(InitializeException(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, errMsg ?: "code:$errCode, msg:$errMsg"))
                }

                override fun onResult(responseBody: String?) {
                    val meetingInfo =
                        responseBody?.let { JSON.parseObject(responseBody, AMSDKMeetingInfo::class.java) }
                    // A null body, or a body that parses to null, counts as an empty meeting info
                    // and ends init.
                    if(meetingInfo == null){
                        emitter.onError(InitializeException(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, "get empty meeting info"))
                        AMSDKMonitor.recordFailed("meeting.getMeetingInfo", errMsg = "get empty meeting info")
                        return
                    }
                    AMSDKLogger.debug(TAG, "masterInfo ${meetingInfo.masterMemberUUID} ${JSON.toJSONString(meetingInfo.appointmentPrivilege)} ${JSON.toJSONString(meetingInfo.masterMemberInfoList)}")
                    AMSDKMonitor.recordSuccessWithExtra("meeting.getMeetingInfo", parseDomain(meetingInfo.rtcserverWsUrl))
                    // Any positive mcuAppointmentId marks an MCU appointment. For example, 0 gives
                    // false.
                    val isMcuAppointment = meetingInfo.mcuAppointmentId > 0
                    val memberUUID = meetingInfo.memberInfo.memberUUID
                    initialResult.meetingConfigs.meetingInfo = meetingInfo
                    initialResult.meetingConfigs.meetingInfoStr = responseBody
                    updateMeetingDetailConfigs(
                        isMcuAppointment,
                        memberUUID,
                        meetingInfo,
                        initialResult
                    )
                    initialResult.bizParams = buildJsonParams(
                        isMcuAppointment,
                        memberUUID,
                        meetingInfo,
                        null,
                        config,
                        userToken
                    )
                    // This is cleared so that only fetchDeviceMediaConfigs, which runs next, sets
                    // the media configs.
                    initialResult.mediaConfigs = null
                    emitter.onNext(1)
                }
            }) ?: run {
                AMSDKMonitor.recordFailed("meeting.getMeetingInfo", errMsg = "message channel is null")
                emitter.onError(InitializeException(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, "message channel is null while query meeting info"))
            }
        }
    }

    /**
     * Never fails the chain. Request errors and a missing handler only log a
     * CODE_WARN_MEDIA_CONFIG warning and emit 1, so the caller can still get success without media
     * configs.
     */
    private fun fetchDeviceMediaConfigs(userId: String): Observable<Any?> {
        AMSDKMonitor.recordStart("meeting.getClientConfig")
        return createWrapObservable { emitter->
            initialResult.meetingActionHandler?.getDeviceMediaConfig(userId, object : AMSDKResultCallBack<Map<String, String>>(){

                override fun onError(errCode: String, errMsg: String?) {
                    AMSDKMonitor.recordFailed("meeting.getClientConfig", errMsg = errMsg)
                    AMSDKMonitor.event("conference", "initWarn",
                        mapOf(Pair("warnCode", InitErrorCode.CODE_WARN_MEDIA_CONFIG),
                            Pair("warnMsg", "errCode:$errCode, errMsg:$errMsg")))
                    // ignored
                    emitter.onNext(1)
                }

                override fun onResult(result: Map<String, String>?) {
                    // The mediaSDKConfig entry goes through handleMediaConfig together with the
                    // common config. An empty result is only warned about and is still stored, and
                    // the raw map is kept as clientConfigs.
                    var strConfig = result?.get("mediaSDKConfig")
                    strConfig = handleMediaConfig(strConfig, initialResult.meetingConfigs.commonConfig)
                    if(TextUtils.isEmpty(strConfig)){
                        AMSDKMonitor.recordFailed("meeting.getClientConfig", errMsg = "media config is empty")
                        AMSDKMonitor.event("conference", "initWarn",
                            mapOf(Pair("warnCode", InitErrorCode.CODE_WARN_MEDIA_CONFIG),
                                Pair("original", JSON.toJSONString(result)),
                                Pair("warnMsg", "get device media config empty")))
                    }else {
                        AMSDKMonitor.recordSuccess("meeting.getClientConfig")
                    }
                    AMSDKLogger.debug("Initializer", "getDeviceMediaConfig $strConfig")
                    initialResult.mediaConfigs = strConfig
                    initialResult.clientConfigs = result
                    emitter.onNext(1)
                }
            }) ?: run {
                AMSDKMonitor.recordFailed("meeting.getClientConfig", errMsg = "message channel is null")
                AMSDKMonitor.event("conference", "initWarn",
                    mapOf(Pair("warnCode", InitErrorCode.CODE_WARN_MEDIA_CONFIG),
                        Pair("warnMsg", "message channel is null while query device media configs")))
                emitter.onNext(1)
            }
        }
    }

}
