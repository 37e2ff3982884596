/*
 * Runs the HTTP-based initialization for free-API meeting joins as one RxJava chain, and reports a
 * single success or failure to the caller's callback on the Android main thread. startInit checks
 * the join type, the config class and the permissions. It then runs these steps in order: create
 * the shared InitializeResult and network handler, fetch ICE server candidates, pick the best ICE
 * server, fetch meeting info and build the signalling channel and business params, then fetch
 * device media configs. Each step reads and fills the same initialResult field, so
 * prepareInitHandler must run first. Only a meeting-info failure stops the chain; failures of the
 * ICE list and media config steps are recorded as warnings, and the chain continues.
 */
package com.obravex.meeting.impl.initialize

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCIceServer
import com.obravex.mediasdk.util.AMRTCUtils
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.InternalLeaveCode
import com.obravex.meeting.impl.actions.AMSDKNetworkImpl
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.status.AMSDKWebSocketMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.AMSDKJoinType
import com.obravex.meeting.impl.utils.json
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * 针对自由度更高的http接口
 */
internal class AMSDKHttpMeetingInitializer : AMSDKMeetingInitializer() {

    companion object {
        private const val TAG = "AMSDKHttpInitializer"
        /**
         * Fallback signalling endpoint, used when originalConfigs has no "meetingDomain" string.
         */
        private const val ONLINE_SERVER = "https://signalling.example/meeting/wss/conference/signalling"
    }

    /**
     * Replaced by prepareInitHandler at the start of each run and filled by the later steps, then
     * handed to onSuccess; while it is null, every initialResult?. call in the steps does nothing.
     */
    private var initialResult: InitializeResult? = null

    /**
     * Kept so that cancel can dispose the running chain.
     */
    private var initDisposable: Disposable? = null
    /**
     * Read in both subscribe branches, so a result already on its way to the main thread is
     * dropped after cancel.
     */
    private var isCanceled = false
    /**
     * Reset to false when a run starts and set to true by cancel.
     */
    private var isInitCompleted = false

    override fun startInit(
        config: IAMSDKBaseMeetingConfig,
        callback: InitializeCallBack
    ) {
        // Only FREE_API and FREE_API_ROOM are accepted; any other join type fails at once with
        // CODE_ERROR_PARAMS, and no chain is started.
        if (config.commonConfig.joinType != AMSDKJoinType.FREE_API && config.commonConfig.joinType != AMSDKJoinType.FREE_API_ROOM) {
            callback.onFailed(
                InitErrorCode.CODE_ERROR_PARAMS,
                "nonsupport init method as config type is ${config.commonConfig.joinType} and init method is http"
            )
            return
        }

        // A matching join type is not enough: the later steps read userId, networkClient and
        // bizInfo, so the config must be an AMSDKFreeApiJoinConfig, which this check also
        // smart-casts to.
        if (config !is AMSDKFreeApiJoinConfig) {
            callback.onFailed(
                InitErrorCode.CODE_ERROR_PARAMS,
                "nonsupport init method as config type is ${config.commonConfig.joinType} and config is ${config.javaClass}"
            )
            return
        }

        // The permission check runs only when enablePermission is set; if checkPermission returns
        // false, this method returns without starting the chain.
        if (config.commonConfig.enablePermission && !checkPermission(
                config.commonConfig,
                callback
            )
        ) {
            return
        }

        // Both flags are reset, so a cancel from an earlier run does not suppress this one.
        isInitCompleted = false
        isCanceled = false

        // prepareInitHandler runs inside map, so it runs on subscription; the 1 only feeds the
        // next flatMap. Each flatMap waits for the previous step to emit.
        initDisposable = Observable.just(config).map {
            prepareInitHandler(config)
            1
        }.flatMap {
            queryIceServerCandidates(config)
        }.flatMap {
            // Turns the candidate list, which may be empty, into the IceDetectResult that is
            // passed to checkAndBuildBizParams.
            queryBestIceServer(config, it)
        }.flatMap {
            checkAndBuildBizParams(config, it)
        }.flatMap {
            // Runs after the meeting-info step has set meetingConfigs.appointmentId; 0L is used
            // when the configs are missing.
            val configs = initialResult
            configs?.meetingActionHandler?.updateMeetingInfo(configs.meetingConfigs?.appointmentId ?: 0L)
            fetchDeviceMediaConfigs(config)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (isCanceled) {
                return@subscribe
            }
            callback.onSuccess(
                config,
                initialResult ?: throw NullPointerException()
            )
        }, {
            if (isCanceled) {
                return@subscribe
            }
            // An InitializeException keeps its own code and message, such as
            // CODE_FAILED_GET_MEETING_INFO; any other throwable becomes CODE_ERROR_UNKNOWN with
            // its message or the fallback text.
            if (it is InitializeException) {
                callback.onFailed(it.initErrCode, it.initErrMessage)
            } else {
                callback.onFailed(
                    InitErrorCode.CODE_ERROR_UNKNOWN,
                    it.message ?: "init failed ${it.localizedMessage}"
                )
            }

            AMSDKLogger.debug(TAG, "on Failed, $it")
        })
    }

    /**
     * Never signals an error: every path emits a list, possibly empty, so the chain always moves
     * on to ICE selection.
     */
    private fun queryIceServerCandidates(freeApiConfig: AMSDKFreeApiJoinConfig): Observable<List<AMRTCIceServer>> {
        AMSDKLogger.debug(TAG, "queryIceServerCandidates")
        AMSDKMonitor.recordStart("meeting.detectIceServer.getIceServerList")
        return createWrapObservable { emitter: ObservableEmitter<List<AMRTCIceServer>> ->
            val pSysUserId =
                if (freeApiConfig is AMSDKRoomMeetingConfig) {
                    "-2"
                } else {
                    // A room config sends "-2"; otherwise the user's id is sent, or "-1" when it
                    // is null.
                    freeApiConfig.userId ?: "-1"
                }

            initialResult?.meetingActionHandler?.getIceServerList(
                mapOf("sdkVersion" to "1.0.1.12", "sysUserId" to pSysUserId),
                object : AMSDKResultCallBack<String>() {
                    override fun onResult(result: String?) {
                        // server may be null; the ?. on forEach then leaves the list empty.
                        val server = JSON.parseArray(result)
                        val list = ArrayList<AMRTCIceServer>()
                        AMSDKMonitor.recordSuccess("meeting.detectIceServer.getIceServerList")
                        server?.forEach {
                            if (it is JSONObject) {
                                val userName = it.getString("username")
                                val credential = it.getString("credential")
                                val url = it.getString("url")
                                // An entry is kept only when username, credential and url are all
                                // non-empty, so an object that lacks a credential is dropped;
                                // elements that are not JSON objects are skipped.
                                if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(
                                        credential
                                    ) && !TextUtils.isEmpty(url)
                                ) {
                                    list.add(
                                        AMRTCIceServer(
                                            url,
                                            userName,
                                            credential
                                        )
                                    )
                                }
                            }
                        }
                        emitter.onNext(list)
                    }

                    override fun onError(errCode: String, errMsg: String?) {
                        AMSDKMonitor.recordFailed(
                            "meeting.detectIceServer.getIceServerList",
                            errMsg = errMsg
                        )
                        AMSDKMonitor.event(
                            "conference", "initWarn",
                            mapOf(
                                "warnCode" to InitErrorCode.CODE_WARN_ICE_LIST_FAILED,
                                "warnMsg" to "code:$errCode, msg:$errMsg"
                            )
                        )
                        // The failure is reported as the CODE_WARN_ICE_LIST_FAILED warning and
                        // replaced with an empty list.
                        emitter.onNext(emptyList())
                    }
                }
            )
                ?: run {
                    // Reached when initialResult or its handler is null; this is treated like a
                    // request failure.
                    AMSDKMonitor.recordFailed(
                        "meeting.detectIceServer.getIceServerList",
                        errMsg = "message channel is null"
                    )
                    AMSDKMonitor.event(
                        "conference",
                        "initWarn",
                        mapOf(
                            "warnCode" to InitErrorCode.CODE_WARN_ICE_LIST_FAILED,
                            "warnMsg" to "message channel is null while query ice server list"
                        )
                    )
                    emitter.onNext(emptyList())
                }
        }
    }

    /**
     * Sets the flag before disposing, so emissions already queued for the main thread are ignored;
     * this can be called before startInit without effect on a null disposable.
     */
    override fun cancel() {
        isCanceled = true
        initDisposable?.also {
            it.dispose()
        }
        initDisposable = null
        isInitCompleted = true
    }

    /**
     * bizInfo supplied by the caller is stored first; buildBizParamsWithMeetingInfo builds params
     * only while bizParams is still null, so the caller's value wins.
     */
    private fun checkAndBuildBizParams(
        config: AMSDKFreeApiJoinConfig,
        iceResult: IceDetectResult
    ): Observable<Any> {
        AMSDKLogger.debug(TAG, "checkAndBuildBizParams: $iceResult")

        if (config.bizInfo != null) {
            initialResult?.also {
                it.bizParams = config
                    .bizInfo
            }
        }
        return buildBizParamsWithMeetingInfo(config, iceResult)
    }

    /**
     * Builds a fresh InitializeResult for every run; isWebSocketMeetingController = false marks
     * the HTTP path, and the action handler wraps the config's networkClient.
     */
    private fun prepareInitHandler(config: AMSDKFreeApiJoinConfig) {
        val cfg = AMSDKInternalMeetingConfigs(config.commonConfig.usePre).apply {
            commonConfig = config.commonConfig
            isWebSocketMeetingController = false
        }
        initialResult =
            InitializeResult(cfg).apply {
                meetingActionHandler = (AMSDKNetworkImpl(config.networkClient))
            }
    }


    /**
     * Builds the meeting-info request, fills initialResult from the response and creates the
     * signalling channel; unlike the other steps, its failures end the chain.
     */
    private fun buildBizParamsWithMeetingInfo(
        config: IAMSDKBaseMeetingConfig,
        iceResult: IceDetectResult?
    ): Observable<Any> {

        AMSDKLogger.debug(
            TAG,
            "buildBizParamsWithMeetingInfo iceResult:${JSON.toJSONString(iceResult)}"
        )

        // The ICE result is serialized, stored as a string under "iceDetection", and the wrapper
        // is serialized again; with a null iceResult the "iceServers" value stays null.
        var pIceServers: String? = null
        iceResult?.also {
            pIceServers = JSON.toJSONString(
                json {
                    "iceDetection" to JSON.toJSONString(it)
                }
            )
        }

        // The room branch needs both FREE_API_ROOM and an AMSDKRoomMeetingConfig. In the FREE_API
        // branch a null userId throws inside the flatMap and reaches onFailed as
        // CODE_ERROR_UNKNOWN.
        val meetingParam = if (config.commonConfig.joinType == AMSDKJoinType.FREE_API_ROOM
            && config is AMSDKRoomMeetingConfig) {
            mapOf(
                "meetingId" to config.commonConfig.meetingUuid,
                "meetingClientType" to "droom",
                "sysUserId" to config.roomUuid,
                "iceServers" to pIceServers
            )
        } else if (config.commonConfig.joinType == AMSDKJoinType.FREE_API
            && config is AMSDKFreeApiJoinConfig) {
            mapOf(
                "meetingId" to config.commonConfig.meetingUuid,
                "meetingClientType" to "android",
                "clientid" to "YOUR_CLIENT_ID",
                "sysUserId" to (config.userId ?: throw NullPointerException()),
                "iceServers" to pIceServers
            )
        } else {
            // Reached, for example, for FREE_API_ROOM with a config that is not a room config; the
            // member UUID comes from originalConfigs, or "" if absent.
            mapOf(
                "meetingId" to config.commonConfig.meetingUuid,
                "meetingClientType" to "android",
                "clientid" to "YOUR_CLIENT_ID",
                "outerMemberUUID" to ((config.commonConfig.originalConfigs["memberUuid"]) as? String ?: ""),
                "iceServers" to pIceServers
            )
        }
        AMSDKMonitor.recordStart("meeting.getMeetingInfo")
        // The map is built before the observable, so the request itself starts only on
        // subscription.
        return createWrapObservable { emitter: ObservableEmitter<Any> ->
            initialResult?.meetingActionHandler?.getMeetingInfo(
                "",
                "",
                meetingParam,
                object : AMSDKResultCallBack<String>() {
                    override fun onResult(responseBody: String?) {
                        AMSDKLogger.debug(
                            TAG,
                            "buildBizParamsWithMeetingInfo onResult:$responseBody"
                        )
                        // A null body and an unparseable (null) result both lead to the same
                        // "result is empty" error.
                        val meetingInfo: AMSDKMeetingInfo? =
                            if (responseBody == null) null
                            else JSON.parseObject(responseBody, AMSDKMeetingInfo::class.java)
                        if (meetingInfo == null) {
                            AMSDKMonitor.recordFailed(
                                "meeting.getMeetingInfo",
                                errMsg = "result is empty"
                            )
                            emitter.onError(
                                InitializeException(
                                    InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO,
                                    "query meeting info failed! as result is empty"
                                )
                            )
                            return
                        }

                        // Records success together with the domain taken from rtcserverWsUrl.
                        AMSDKMonitor.recordSuccessWithExtra(
                            "meeting.getMeetingInfo",
                            parseDomain(meetingInfo.rtcserverWsUrl)
                        )

                        // For example, an mcuAppointmentId of 0 gives false, and 42 gives true.
                        val mcu = meetingInfo.mcuAppointmentId > 0
                        val selfId = meetingInfo.memberInfo.memberUUID
                        //设置内部配置参数
                        initialResult?.meetingConfigs?.meetingInfo = meetingInfo
                        initialResult?.meetingConfigs?.meetingInfoStr = responseBody
                        initialResult?.masterEnableFlag = meetingInfo.masterEnableFlag
                        initialResult?.hostMemberInfoList = meetingInfo.masterMemberInfoList
                        initialResult?.appointmentLockFlag = meetingInfo.appointmentLockFlag
                        initialResult?.meetingConfigs?.isMcu = mcu
                        initialResult?.meetingConfigs?.roomId = meetingInfo.roomid
                        initialResult?.meetingConfigs?.appointmentId = meetingInfo.appointmentId
                        initialResult?.meetingConfigs?.selfUuid = selfId
                        // The channel targets the meetingDomain setting (scheme per secureTransport),
                        // else ONLINE_SERVER, and is keyed by this member's UUID.
                        val domain = config.commonConfig.originalConfigs["meetingDomain"] as? String
                        initialResult?.messageChannel =
                            AMSDKWebSocketMessageChannel(
                                initialResult?.meetingConfigs?.okHttpClient,
                                domain?.let { (if (config.commonConfig.securityTransPort) "https://" else "http://") + it + "/meeting/wss/conference/signalling" } ?: ONLINE_SERVER,
                                meetingInfo.memberInfo.memberUUID
                            )
                        // Built only when the caller gave no bizInfo, with a new UUID generated on
                        // each run.
                        if (initialResult?.bizParams == null)
                            initialResult?.bizParams = buildJsonParams(
                                mcu,
                                selfId,
                                meetingInfo,
                                AMRTCUtils.generateUUID(),
                                config
                            )
                        // Emits only after every field is set, because the next step reads
                        // appointmentId from meetingConfigs.
                        emitter.onNext(1)
                    }

                    override fun onError(errCode: String, errMsg: String?) {
                        AMSDKMonitor.recordFailed(
                            "meeting.getMeetingInfo",
                            errMsg = errMsg
                        )
                        // A non-empty errMsg is used as it is; an empty or null one is replaced by
                        // a text that includes errCode.
                        val msg = if (TextUtils.isEmpty(errMsg)) "qurey meeting info failed, code:$errCode, msg:$errMsg" else errMsg ?: throw NullPointerException()
                        emitter.onError(InitializeException(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, msg))
                    }
                }) ?: run {
                // With no handler, meeting info cannot be fetched, so this is a fatal error,
                // unlike the ICE and media-config steps.
                AMSDKMonitor.recordFailed(
                    "meeting.getMeetingInfo",
                    errMsg = "message channel is null"
                )
                emitter.onError(
                    InitializeException(
                        InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO,
                        "message channel is null while query meeting info"
                    )
                )
            }
        }
    }


    /**
     * Never signals an error: success, failure and a missing handler all emit 1, so the chain
     * always reaches onSuccess from this step.
     */
    private fun fetchDeviceMediaConfigs(freeApiConfig: AMSDKFreeApiJoinConfig): Observable<Any> {
        //获取clientConfigs
        if (freeApiConfig.networkClient != null) {
            AMSDKMonitor.recordStart("meeting.getClientConfig")
            val pSysUserId = if (freeApiConfig is AMSDKRoomMeetingConfig) {
                "-2"
            } else {
                // Same user id rule as the ICE query: "-2" for rooms, otherwise userId or "-1".
                freeApiConfig.userId ?: "-1"
            }

            return createWrapObservable { emitter: ObservableEmitter<Any> ->
                initialResult?.meetingActionHandler?.getDeviceMediaConfig(
                    pSysUserId,
                    object : AMSDKResultCallBack<Map<String, String>>() {
                        override fun onResult(result: Map<String, String>?) {
                            AMSDKMonitor.recordSuccess("meeting.getClientConfig")

                            // handleMediaConfig receives the raw "mediaSDKConfig" entry and the
                            // common config; an empty result only raises the
                            // CODE_WARN_MEDIA_CONFIG warning.
                            val mediaConfig =
                                handleMediaConfig(
                                    result?.get("mediaSDKConfig"),
                                    initialResult?.meetingConfigs?.commonConfig
                                )

                            if (TextUtils.isEmpty(mediaConfig)) {
                                AMSDKMonitor.event(
                                    "conference",
                                    "initWarn",
                                    mapOf(
                                        "warnCode" to InitErrorCode.CODE_WARN_MEDIA_CONFIG,
                                        "warnMsg" to "get device media config empty"
                                    )
                                )
                            }
                            AMSDKLogger.debug("Initializer", "getDeviceMediaConfig $mediaConfig")
                            // Stores both the processed media config and the raw map returned by
                            // the server.
                            initialResult?.apply {
                                this.mediaConfigs = mediaConfig
                                this.clientConfigs = result
                            }
                            emitter.onNext(1)
                        }

                        // A failure is logged as a warning only; mediaConfigs and clientConfigs
                        // stay unset.
                        override fun onError(errCode: String, errMsg: String?) {
                            AMSDKMonitor.recordFailed(
                                "meeting.getClientConfig",
                                errMsg = errMsg
                            )

                            AMSDKMonitor.event(
                                "conference",
                                "initWarn",
                                mapOf(
                                    "warnCode" to InitErrorCode.CODE_WARN_MEDIA_CONFIG,
                                    "warnMsg" to "code:$errCode,msg:$errMsg"
                                )
                            )

                            AMSDKLogger.debug(
                                "Initializer",
                                "get media config failed, code:$errCode msg:$errMsg"
                            )
                            //继续流程
                            emitter.onNext(1)
                        }
                    }
                )
                    ?: run {
                        // A missing handler is recorded as a failure, and the chain still
                        // continues.
                        AMSDKMonitor.recordFailed(
                            "meeting.getClientConfig",
                            errMsg = "message channel is null"
                        )
                        emitter.onNext(1)
                    }
            }
        } else {
            // Without a network client this step is skipped entirely, and the chain moves straight
            // on.
            return Observable.just(1)
        }
    }
}
