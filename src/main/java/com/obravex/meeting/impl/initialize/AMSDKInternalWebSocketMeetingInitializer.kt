/*
 * Sets up a meeting over a WebSocket status channel and reports the outcome through a callback.
 * startInit checks the join config, creates a fresh result and callback wrapper, then opens the
 * channel and waits for onConnected. Once the channel is connected, an Rx chain runs the steps in
 * order: register and read configs, start the heartbeat, query the ICE server result, and fetch
 * the meeting info. Each step writes into the shared initialResult before the main-thread
 * subscriber reports success. Failures, disconnects and cancel all pass through DelegateCallBack,
 * which marks init as completed and drops any reports that arrive after cancel.
 */
package com.obravex.meeting.impl.initialize

import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCIceServer
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.InternalLeaveCode
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.status.AMSDKChannelObserver
import com.obravex.meeting.impl.status.AMSDKEcologyClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKWSMessageResponse
import com.obravex.meeting.impl.status.AMSDKWebSocketMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.json

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Acts both as the initializer and as an observer of the channel it creates, so the socket's
 * onConnected callback is what starts the registration chain.
 */
internal class AMSDKInternalWebSocketMeetingInitializer : AMSDKMeetingInitializer(), AMSDKChannelObserver {
    internal val TAG = "AMSDKInternalWebSocketInitializer"

    /**
     * Assigned in prepareInitialize and read by every later step, so it must be set before the
     * channel connects.
     */
    internal lateinit var meetingConfig: AMSDKWSSJoinConfig

    /**
     * Set to true by DelegateCallBack on success or failure; cancel reads it to decide whether to
     * tear down the channel.
     */
    private var isInitCompleted = false
    /**
     * Reset in prepareInitialize, then checked by onConnected, the error handler,
     * startStatusWebSocket and DelegateCallBack so that work after cancel is skipped.
     */
    private var isCanceled = false

    /**
     * Keeps the chain's subscription so that cancel can stop a chain that is still running.
     */
    private var initDisposable: Disposable? = null

    internal lateinit var initCallback: DelegateCallBack
    internal lateinit var initialResult: AMSDKMeetingInitializer.InitializeResult
    /**
     * Copied from the meeting token in startStatusWebSocket before connect, so onConnected and the
     * register call can read it.
     */
    internal lateinit var userToken: String

    /**
     * Incoming messages are only logged; initialization runs through the request callbacks
     * instead.
     */
    override fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String) {
        AMSDKLogger.debug(TAG, "onReceived type:$type content:${message.data} from:$from")
    }

    override fun onConnected() {
        AMSDKLogger.debug(TAG, "onConnected")
        // A connect that finishes after cancel must not start registration.
        if (isCanceled) {
            return
        }

        val messageChannel = initialResult.messageChannel
        if (messageChannel == null) {
            initCallback.onFailed(
                InternalLeaveCode.CODE_STATUS_WS_ERROR,
                "message channel is null while start register"
            )
            return
        }
        // The same bridge that registers is stored as the action handler, so later users of the
        // result work through the bridge the server already knows.
        val messageBridge =
            AMSDKEcologyClientMessageBridgeImpl(messageChannel, 0, null, userToken)
        initialResult.meetingActionHandler = messageBridge

        // Each flatMap waits for the previous step's single emission. The heartbeat therefore
        // starts only after registration returns, and meeting info is fetched only after the ICE
        // result is known.
        initDisposable = Observable.just(messageChannel)
            .flatMap { _ ->
                registerForConfigs(messageBridge)
            }
            .map {
                // Used only for its side effect; the ICE server list passes through unchanged.
                messageChannel.startHeatBeat()
                it
            }
            .flatMap { iceServerList ->
                queryBestIceServer(meetingConfig, iceServerList)
            }
            .flatMap { iceResult -> queryMeetingInfo(messageBridge, meetingConfig, iceResult) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A null appointmentId is passed as 0.
                messageBridge.updateMeetingInfo(initialResult.meetingConfigs.appointmentId ?: 0)
                // The observer is removed before success is reported, so a later disconnect of the
                // channel that was handed out cannot call onDisconnect and report a failure after
                // success.
                initialResult.messageChannel?.removeChannelObserver(this@AMSDKInternalWebSocketMeetingInitializer)

                initCallback.onSuccess(meetingConfig, initialResult)
            }, {
                // After cancel the error is swallowed, and no disconnect happens here because
                // cancel already handled the channel.
                if (isCanceled) {
                    return@subscribe
                }

                // InitializeException keeps its own code. Any other throwable maps to
                // CODE_ERROR_UNKNOWN, and its message falls back to "init failed " plus
                // localizedMessage.
                if (it is InitializeException) {
                    initCallback.onFailed(it.initErrCode, it.initErrMessage)
                } else {
                    initCallback.onFailed(
                        InitErrorCode.CODE_ERROR_UNKNOWN,
                        it.message ?: "init failed " + it.localizedMessage
                    )
                }
                AMSDKLogger.debug(TAG, "on init Failed, ${it.message}")
                initialResult.messageChannel?.disconnect(false)
            })
    }

    /**
     * Emits the parsed ICE server list on success. On error it reports code "104" and closes the
     * channel directly, without signaling the emitter.
     */
    private fun registerForConfigs(actionHandler: AMSDKMeetingActionHandler): Observable<List<AMRTCIceServer>> {
        return createWrapObservable { emitter ->
            AMSDKLogger.debug(TAG, "start registerForConfigs: ${getTimeStr()}")
            actionHandler.registerForConfigs(userToken, object :
                AMSDKResultCallBack<String>() {
                override fun onResult(result: String?) {
                    AMSDKLogger.debug(TAG, "result registerForConfigs: ${getTimeStr()}")
                    AMSDKMonitor.recordSuccess("meeting.registerConfigs")
                    // An empty result only raises a warning. Parsing still goes on, and the empty
                    // result ends up as an empty ICE list.
                    if (TextUtils.isEmpty(result)) {
                        AMSDKMonitor.event(
                            "conference",
                            "initWarn",
                            mapOf(
                                "warnCode" to "1101",
                                "warnMsg" to "register and getConfigs empty, $result"
                            )
                        )
                    }
                    // A null or empty result gives a null response, so every field read below yields
                    // null.
                    val response = JSON.parseObject(result)

                    // The SLS info and client configs are stored before the ICE list is emitted,
                    // so they are in place when the next stage runs.
                    checkOutSLSInfo(response?.getString("slsInfo"))
                    checkOutClientConfigs(response?.getString("clientConfig"))

                    val iceServerList = checkOutIceServerList(response?.getString("iceserverList"))
                    emitter.onNext(iceServerList)
                }

                override fun onError(errCode: String, errMsg: String?) {
                    initCallback.onFailed("104", "register and getConfigs failed, $errCode $errMsg")
                    closeChannel()
                    AMSDKMonitor.recordFailed(
                        "meeting.registerConfigs",
                        errMsg = "register and getConfigs failed, $errCode $errMsg"
                    )
                    AMSDKLogger.debug(TAG, "register and getConfigs failed, $errCode $errMsg")
                }
            })
        }
    }

    /**
     * Raises a warning when slsInfo is absent or when AMSDKLogger.updateSlsInfo returns false;
     * initialization continues either way.
     */
    fun checkOutSLSInfo(slsInfo: String?) {
        if (slsInfo == null || !AMSDKLogger.updateSlsInfo(slsInfo)) {
            AMSDKMonitor.event(
                "conference",
                "initWarn",
                mapOf(
                    "warnCode" to InitErrorCode.CODE_WARN_GET_SLS_INFO_FAILED,
                    "warnMsg" to "get sls token info failed, $slsInfo"
                )
            )
        }
    }

    /**
     * Parses clientConfig into a map and hands its mediaSDKConfig entry, together with
     * commonConfig, to handleMediaConfig. Both results are stored even when empty, and an empty
     * media config only raises a warning.
     */
    fun checkOutClientConfigs(clientConfig: String?) {
        val clientConfigMap: Map<String, Any?>? =
            if (clientConfig == null) null else JSON.parseObject(
                clientConfig,
                HashMap::class.java
            ) as Map<String, Any?>

        var mediaConfig =
            handleMediaConfig(
                clientConfigMap?.get("mediaSDKConfig") as String?,
                initialResult.meetingConfigs.commonConfig
            )

        if (TextUtils.isEmpty(mediaConfig)) {
            AMSDKMonitor.event(
                "conference",
                "initWarn",
                mapOf(
                    "warnCode" to InitErrorCode.CODE_WARN_MEDIA_CONFIG,
                    "original" to JSON.toJSONString(clientConfig),
                    "warnMsg" to "get device media config empty"
                )
            )
        }
        initialResult.mediaConfigs = mediaConfig
        initialResult.clientConfigs = clientConfigMap
    }

    /**
     * Keeps only JSON objects whose username, credential and url are all non-empty. For example,
     * three objects where one lacks a credential give a list of two. A null or empty string, or an
     * empty array, raises a warning and returns an empty list.
     */
    fun checkOutIceServerList(iceServerListStr: String?): List<AMRTCIceServer> {
        val iceServerArray = if (iceServerListStr == null || iceServerListStr.isEmpty()) null else {
            JSON.parseArray(iceServerListStr)
        }
        if (iceServerArray.isNullOrEmpty()) {
            AMSDKMonitor.event(
                "conference",
                "initWarn",
                mapOf(
                    "warnCode" to InitErrorCode.CODE_WARN_ICE_LIST_FAILED,
                    "warnMsg" to "get ice server list parse empty:$iceServerListStr"
                )
            )
            return emptyList()
        }

        val iceServerList = mutableListOf<AMRTCIceServer>()
        for (iceServerItem in iceServerArray) {
            // Array items that are not JSON objects are skipped without a warning.
            if (iceServerItem is JSONObject) {
                val userName = iceServerItem.getString("username")
                val credential = iceServerItem.getString("credential")
                val url = iceServerItem.getString("url")
                if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(credential) && !TextUtils.isEmpty(
                        url
                    )
                ) {
                    iceServerList.add(AMRTCIceServer(url, userName, credential))
                }
            }
        }
        return iceServerList
    }

    /**
     * Any disconnect while this initializer is still observing becomes a WebSocket error. After
     * success the observer has been removed, so this is not reached.
     */
    override fun onDisconnect(errorMsg: String) {
        AMSDKLogger.debug(TAG, "onDisconnect msg:$errorMsg")
        initCallback.onFailed(InternalLeaveCode.CODE_STATUS_WS_ERROR, errorMsg)
    }

    /**
     * Sends the ICE result and user identity to getMeetingInfo, then fills initialResult with the
     * parsed meeting info and the derived configs and biz params. It emits once on success; on
     * failure it reports through initCallback and closes the channel.
     */
    private fun queryMeetingInfo(
        actionHandler: AMSDKMeetingActionHandler,
        config: AMSDKWSSJoinConfig,
        iceResult: AMSDKMeetingInitializer.IceDetectResult
    ): Observable<Any> {
        AMSDKLogger.debug(TAG, "start queryMeetingInfo iceResult: ${JSON.toJSONString(iceResult)}")

        AMSDKMonitor.recordStart("meeting.getMeetingInfo")
        return createWrapObservable { emitter ->
            val iceResultStr =
                if (iceResult == null) null else {
                    // The ICE result is serialized twice: its JSON text becomes the string value
                    // of "iceDetection", and that wrapper is serialized again.
                    json {
                        "iceDetection" to JSON.toJSONString(iceResult)
                    }.run(JSON::toJSONString)
                }

            // When userId equals "-1", the params also carry memberUuid and userName under the
            // outer keys; otherwise only the ICE servers and userId are sent.
            val params  = if (TextUtils.equals(config.userId, "-1")) {
                mapOf(
                    "iceServers" to iceResultStr,
                    "userId" to config.userId,
                    "outerMemberUUID" to config.memberUuid,
                    "outerAliasName" to config.userName
                )
            } else {
                mapOf(
                    "iceServers" to iceResultStr,
                    "userId" to config.userId
                )
            }

            actionHandler.getMeetingInfo(
                meetingConfig.commonConfig.meetingUuid,
                meetingConfig.memberUuid,
                params,
                object : AMSDKResultCallBack<String>() {
                    override fun onResult(result: String?) {
                        AMSDKLogger.debug(
                            TAG,
                            "result getMeetingInfo: ${getTimeStr()}"
                        )
                        // A null result, or one that parses to null, is treated as empty meeting
                        // info and fails the init.
                        val meetingInfoObj = result?.run { JSON.parseObject(result, AMSDKMeetingInfo::class.java) }
                        if (meetingInfoObj == null) {
                            initCallback.onFailed(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, "get empty meeting info")
                            closeChannel()
                            AMSDKMonitor.recordFailed(
                                "meeting.getMeetingInfo",
                                errMsg = "get empty meeting info"
                            )
                            return
                        }

                        AMSDKLogger.debug(
                            TAG,
                            "masterInfo ${meetingInfoObj.masterMemberUUID} ${JSON.toJSONString(
                                meetingInfoObj.appointmentPrivilege
                            )} ${JSON.toJSONString(
                                meetingInfoObj.masterMemberInfoList
                            )}"
                        )

                        AMSDKMonitor.recordSuccessWithExtra(
                            "meeting.getMeetingInfo",
                            parseDomain(meetingInfoObj.rtcserverWsUrl)
                        )

                        // MCU mode is chosen when mcuAppointmentId is positive; a value of 0 means
                        // non-MCU.
                        val isMcu = meetingInfoObj.mcuAppointmentId > 0
                        val selfUuid = meetingInfoObj.memberInfo.memberUUID

                        // Both the parsed object and the raw response string are kept on the
                        // result.
                        initialResult.apply {
                            meetingConfigs.meetingInfo = meetingInfoObj
                            meetingConfigs.meetingInfoStr = result
                        }

                        updateMeetingDetailConfigs(
                            isMcu,
                            selfUuid,
                            meetingInfoObj,
                            initialResult
                        )

                        // The biz params are built from the same isMcu, selfUuid and meeting info
                        // that were used for the detail configs, with null as the fourth argument.
                        initialResult.bizParams = buildJsonParams(
                            isMcu,
                            selfUuid,
                            meetingInfoObj,
                            null,
                            config,
                            userToken
                        )

                        // The emitted value is ignored; it only lets the subscriber's success
                        // branch run.
                        emitter.onNext(1)
                    }

                    override fun onError(errCode: String, errMsg: String?) {
                        AMSDKMonitor.recordFailed(
                            "meeting.getMeetingInfo",
                            errMsg = errMsg
                        )
                        // When errMsg is null, the reported message falls back to a string that
                        // contains the error code.
                        initCallback.onFailed(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, errMsg ?: "code:$errCode, msg:$errMsg")
                        closeChannel()
                    }
                })
        }
    }

    /**
     * Rejects any config that is not AMSDKWSSJoinConfig. It then prepares state, runs the
     * permission check when the config enables it, and opens the status socket.
     */
    override fun startInit(
        config: IAMSDKBaseMeetingConfig,
        callback: AMSDKMeetingInitializer.InitializeCallBack
    ) {
        if (config !is AMSDKWSSJoinConfig) {
            callback.onFailed(
                InitErrorCode.CODE_ERROR_PARAMS,
                "nonsupport init method"
            )
            return
        }
        if (prepareInitialize(config, callback)) {
            if (config.commonConfig.enablePermission && !checkPermission(
                    config.commonConfig,
                    callback
                )
            ) {
                return
            }
            // meetingConfig is the same config that prepareInitialize just stored.
            val meetingToken = meetingConfig.meetingToken
            startStatusWebSocket(meetingToken, meetingConfig.meetingDomain)
        }
    }

    private fun startStatusWebSocket(meetingToken: String, meetingDomain: String) {
        if (isCanceled) {
            return
        }

        // securityTransPort selects https over http; the host and path are otherwise the same.
        val domainPath = if (meetingConfig.commonConfig.securityTransPort) {
            "https://$meetingDomain/alimeeting/wss/channelwithauth"
        } else {
            "http://$meetingDomain/alimeeting/wss/channelwithauth"
        }

        val messageChannel = AMSDKWebSocketMessageChannel(
            initialResult.meetingConfigs.okHttpClient,
            domainPath,
            meetingConfig.memberUuid,
            meetingToken
        )
        // The token and observer are set before connect() so that onConnected finds userToken
        // ready and the connect event is not missed.
        userToken = meetingToken
        initialResult.meetingConfigs.wsUserToken = userToken
        initialResult.messageChannel = messageChannel
        messageChannel.addChannelObserver(this)
        messageChannel.connect()
    }

    override fun cancel() {
        // The flag is set first, so any callback that fires while the chain is torn down is
        // already dropped.
        isCanceled = true
        initDisposable?.dispose()
        // Detaches the caller's callback, so no success or failure can reach it after this point.
        initCallback.onCancel()
        if (!isInitCompleted) {
            initialResult.messageChannel?.disconnect(false)
            // The channel is cleared only while init is unfinished, so a result already handed
            // out keeps it.
            initialResult.messageChannel = null
        }
    }

    /**
     * Stops this initializer from observing channel events, then disconnects the channel.
     */
    private fun closeChannel() {
        initialResult.messageChannel?.removeChannelObserver(this)
        initialResult.messageChannel?.disconnect(false)
    }

    private fun prepareInitialize(
        config: AMSDKWSSJoinConfig,
        callback: AMSDKMeetingInitializer.InitializeCallBack
    ): Boolean {
        // Resetting both flags and building a new wrapper and result lets the same instance start
        // a new init after an earlier one.
        this.isCanceled = false
        this.isInitCompleted = false

        this.initCallback = DelegateCallBack(callback)
        this.initialResult =
            AMSDKMeetingInitializer.InitializeResult(AMSDKInternalMeetingConfigs(config.commonConfig.usePre)).apply {
                meetingConfigs.commonConfig = config.commonConfig
                meetingConfigs.isWebSocketMeetingController = true
            }

        meetingConfig = config

        if (isCanceled) {
            return false
        }

        // An empty token or domain fails right away with a params error, and no channel is
        // created.
        if (TextUtils.isEmpty(meetingConfig.meetingToken) || TextUtils.isEmpty(meetingConfig.meetingDomain)) {
            initCallback.onFailed(
                InitErrorCode.CODE_ERROR_PARAMS,
                "meetingToken or meetingDomain should not be empty"
            )
            return false
        }
        return true
    }

    /**
     * Wraps the caller's callback so that either outcome sets isInitCompleted before the cancel
     * check. A cancel that arrives after an outcome then keeps the channel.
     */
    inner class DelegateCallBack(private var delegate: InitializeCallBack?) :
        InitializeCallBack {
        override fun onSuccess(initConfig: IAMSDKBaseMeetingConfig,
                               result: AMSDKMeetingInitializer.InitializeResult) {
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

        /**
         * Clearing the delegate turns any later onSuccess or onFailed into a no-op.
         */
        fun onCancel() {
            delegate = null
        }
    }
}
