/*
 * Runs one meeting session from join to release. joinMeeting arms a join timeout and starts an
 * initializer chosen by join type. initMediaConnection turns the initializer's result into a
 * message bridge, a media connection and a member manager, and realJoinMeeting then starts the
 * status channel, the ICE connection and stats collection. ConferenceCallBackHandler receives
 * events from the connection, bridge, streams and member manager, turns them into device messages
 * for AMSDKMemberManager and forwards them to meetingCallback. Every error or finish goes through
 * dispatcherLeaveRoom into onErrorEndMeeting or onFinishMeeting, and both end in
 * releaseMeetingManager.
 */
package com.obravex.meeting.impl

import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Environment
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCMediaConnection
import com.obravex.mediasdk.connection.AMRTCMediaConnectionConfig
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEventCallback
import com.obravex.mediasdk.connection.AMRTCMediaStreamController
import com.obravex.mediasdk.connection.AMRTCMediaStreamEvent
import com.obravex.mediasdk.connection.AMRTCStatsGroupListener
import com.obravex.mediasdk.connection.AMRTCStatsReport
import com.obravex.mediasdk.log.AMRTCLogger
import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.mediasdk.stream.AMRTCMediaStreamEventCallback
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions
import com.obravex.mediasdk.stream.AMRTCMediaStreamState
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMediaStatusCallBack
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.AMSDKShareScreenStatus
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.host.AMSDKHostManager
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.device.AMSDKDeviceManagerImpl
import com.obravex.meeting.impl.host.AMSDKHostManagerImpl
import com.obravex.meeting.impl.initialize.AMSDKHttpMeetingInitializer
import com.obravex.meeting.impl.initialize.AMSDKInternalWebSocketMeetingInitializer
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer
import com.obravex.meeting.impl.initialize.AMSDKCommonMeetingConfig
import com.obravex.meeting.impl.initialize.AMSDKWSSJoinConfig
import com.obravex.meeting.impl.initialize.AMSDKWebSocketMeetingInitializer
import com.obravex.meeting.impl.initialize.IAMSDKBaseMeetingConfig
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.member.AMSDKMeetingClientImpl
import com.obravex.meeting.impl.member.AMSDKMeetingDevice
import com.obravex.meeting.impl.member.AMSDKMemberManager
import com.obravex.meeting.impl.member.AMSDKUser
import com.obravex.meeting.impl.member.AMSDKUserMsg
import com.obravex.meeting.impl.member.OnlineUserChangeListener
import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKClientMessageBridge
import com.obravex.meeting.impl.status.AMSDKClientMessageObserver
import com.obravex.meeting.impl.status.AMSDKEcologyClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKInternalClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKMuteRequest
import com.obravex.meeting.impl.utils.AMSDKActionMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.AMSDKJoinType
import com.obravex.meeting.impl.utils.AMSDKMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils
import com.obravex.meeting.impl.utils.AMSDKSystemUtils
import com.obravex.meeting.impl.utils.json
import java.io.File
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

internal class AMSDKMeetingManagerImpl : AMSDKMeetingManager(), AMSDKProguardKeep {

    /**
     * Kotlin runs init blocks and property initializers in the order they are written, so this
     * manager is registered with AMSDKInstanceHolder before any field declared below is set.
     * Anything the holder read from it during this call would find those fields unset. A later
     * manager's joinMeeting reads this registration through getLastMeetingManager and ends this
     * one if it is still joining or joined.
     */
    init {
        AMSDKLogger.debug(LOG_TAG, "create new meeting manager")
        AMSDKInstanceHolder.setMeetingManager(this)
    }

    /**
     * A single handler that acts as the connection callback, message observer, stream callback,
     * stream controller, member-state listener and online-count listener. Because every event
     * source shares it, its fields signalChannelConnecting and connectingDelayTask are one state
     * for the whole session.
     */
    internal val meetingCallbackHandler: ConferenceCallBackHandler = ConferenceCallBackHandler()
    /**
     * Holds no self uuid until initMediaConnection replaces it with one built from meetingConfigs.
     * Anything stored in this first instance is dropped at that point, and releaseMeetingManager
     * releases whichever instance is current.
     */
    internal var memberManager: AMSDKMemberManager = AMSDKMemberManager(this, null)
    /**
     * Keeps its own copies of the connection and member manager, passed in by init inside
     * initMediaConnection. Its release clears only the connection copy.
     */
    private var hDManager = AMSDKHDManager()
    /**
     * Wraps the app's AMSDKMeetingCallBack, which joinMeeting installs as its delegate. Both end
     * paths call stopMeetingCallBack on it once they have reported the final error or finish.
     */
    internal var meetingCallback: AMSDKMainThreadCallBack = AMSDKMainThreadCallBack()

    //meeting status
    internal var meetingStatus: AMSDKMeetingStatus by MeetingStatusObserver(AMSDKMeetingStatus.STATUS_IDLE, this)
    /**
     * Holds the parsed configs and the running initializer. The private extension getters at the
     * end of the file read it. releaseMeetingManager cancels the stored initializer through it.
     */
    internal var meetingConfigs: AMSDKInternalMeetingConfigs = AMSDKInternalMeetingConfigs()
    /**
     * switchCamera sets this through compareAndSet. Together with lastSwitchCameraTimeStamp it
     * rejects a second switch made within 1500 ms while the flag is still true.
     */
    internal var isSwitchingCamera: AtomicBoolean = AtomicBoolean(false)
    /**
     * The only key read from this map in this class is "pstnPhoneNum", in getAttribute.
     */
    internal var clientConfigs: HashMap<String, Any?> = HashMap()
    override val hostManager: AMSDKHostManagerImpl = AMSDKHostManagerImpl(this)

    /**
     * The media config JSON taken from the initializer result. The only key read from it here is
     * aMEnableBeauty.
     */
    private var deviceMediaConfigs: String? = null
    /**
     * initMediaConnection fills this from the bridge only when it is still null. joinMeeting's
     * success path checks its runtime type to choose how realJoinMeeting starts the bridge.
     */
    internal var meetingActionHandler: AMSDKMeetingActionHandler? = null
    internal var clientMessageBridge: AMSDKClientMessageBridge? = null
    /**
     * Created in initMediaConnection and set to null at the end of releaseMeetingManager. Every
     * use goes through a safe call, so media operations made before init or after release do
     * nothing and report nothing.
     */
    internal var mediaConnection: AMRTCMediaConnection? = null

    /**
     * These two flags are written outside this class. This class only exposes them through
     * isHostEnabled and isMeetingLocked.
     */
    internal var meetingHostEnabled: Boolean = false
    internal var meetingLocked: Boolean = false
    /**
     * The 60-second join timeout. initMeeting starts it for each supported join type.
     * onJoinedMeeting and releaseMeetingManager stop it and set it back to null.
     */
    private var joinRoomTask: AMSDKSchedulerUtils.AMSDKTask? = null
    /**
     * True for both WSS join types. It goes into the media connection config and has the same
     * value as the local isWss.
     */
    internal var isOutSide: Boolean = false

    /**
     * The microphone state to restore when audio focus comes back after a transient loss.
     * muteAudio with operation "user" also writes it, so a mute or unmute the user makes during
     * the loss is the state restored on gain.
     */
    private var autoAdjustAudioEnableRecord: Boolean = false
    /**
     * Set on a transient focus loss and cleared on the next gain. A gain with no earlier loss
     * therefore only re-enables output and leaves the microphone and output device alone.
     */
    private var needRestoreAutoAdjustAudioStatus: Boolean = false
    private var lastAudioOutputDevice: AMRTCAudioManager.AudioDevice? = null

    /**
     * Wall-clock millis of the last camera switch that was allowed through. It starts at 0, so the
     * first switch always passes the 1500 ms window.
     */
    private var lastSwitchCameraTimeStamp: Long = 0L

    /**
     * Translates low-level connection, stream, bridge and member events into member manager
     * updates, meeting callbacks, monitor events and leave codes. Its methods are called by the
     * objects it was registered with in initMediaConnection and realJoinMeeting, and also directly
     * by this class.
     */
    internal inner class ConferenceCallBackHandler :
        AMRTCMediaConnectionEventCallback,
        AMSDKClientMessageObserver,
        AMRTCMediaStreamEventCallback,
        AMSDKClientStatusChangeListener,
        AMRTCMediaStreamController,
        OnlineUserChangeListener {

        /**
         * Null until the first signaling open or close arrives while the meeting is joined. After
         * that it is true while the signaling channel is closed and false once it reopens.
         */
        private var signalChannelConnecting: Boolean? = null
        /**
         * A pending 2000 ms SignalingDelayTimeout, armed when signaling closes and cancelled when
         * it reopens.
         */
        private var connectingDelayTask: AMSDKSchedulerUtils.AMSDKTask? = null

        /**
         * Returns status unchanged, so this handler never alters the status of an added stream.
         */
        override fun shouldModifyAddedStream(streamId: String?, status: Boolean): Boolean {
            return status
        }

        /**
         * True only when three conditions all hold: the meeting has video support off, the stream
         * id passes isNotValidateUser as a real user, and the member manager's device-kind check
         * matches the stream. initMediaConnection passes this handler as the connection's fifth
         * argument only when video is unsupported.
         */
        override fun shouldDisableVideo(streamId: String?): Boolean {
            val disable = !meetingConfigs.getCommonConfig().getSupportVideo()
                    && !AMSDKMeetingDevice.isNotValidateUser(streamId) && memberManager.isCiscoDevice(streamId)
            AMSDKLogger.debug(LOG_TAG, "shouldDisableVideo $streamId $disable")
            return disable
        }

        override fun onClientListChange(members: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {
            meetingCallback.onClientListChange(members, event)
        }

        override fun onChatMessage(message: AMSDKChatMessage) {
            // The sender is looked up by the message's origin uuid and is null when that member is
            // unknown. The message is still forwarded in that case.
            meetingCallback.onChatMessage(message, getClient(message.getOriginMemberUUID()))
        }

        /**
         * Acts only when the target is the local publisher, and then only reports the request
         * through onReceiveAudioMute. The local microphone is not changed here. A request from an
         * unknown sender is dropped without a log line. A request aimed at anyone else is logged
         * and dropped.
         */
        override fun onMuteRequest(muteRequest: AMSDKMuteRequest) {
            val targetMemberUUID = muteRequest.getTargetMemberUUID()
            val publisherClient = getPublisherClient()
            if (TextUtils.equals(targetMemberUUID, publisherClient?.getUuid())) {
                val client = getClient(muteRequest.getOriginMemberUUID())
                if (client != null) {
                    meetingCallback.onReceiveAudioMute(client, muteRequest.getMute())
                }
            } else {
                AMSDKLogger.debug(
                    LOG_TAG,
                    "drop mute request, ${muteRequest.getOriginMemberUUID()} -->${muteRequest.getTargetMemberUUID()}"
                )
            }
        }

        /**
         * First sends an appointmentcustomcommand message naming the invoker back on the bridge's
         * channel, with a null callback, so a send failure is not reported. The command, which may
         * be null, is then forwarded to the app.
         */
        override fun onCustomCommand(invoker: String, command: String?) {
            clientMessageBridge?.msgChannel()?.sendMessage(
                AMSDKChannelMsgBody("meeting_control","appointmentcustomcommand",  json(CustomCommandParams(invoker))
            ), null)
            meetingCallback.onReceiveMeetingCommand(command)
        }

        override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
            meetingCallback.onClientStatusChange(client, event)
        }

        /**
         * Hands every batch to the member manager. Only the INIT batch records memberList success,
         * makes sure the publisher is marked online and schedules a UserMsgRefresh on the main
         * thread instead of running it inline. An exception is only logged, so a batch that fails
         * partway stays partly applied.
         */
        override fun onUserMsg(type: Int, message: List<AMSDKUserMsg>) {
            try {
                memberManager.onUsersMsg(type, message)
                if (type == AMSDKUserMsg.INIT) {
                    AMSDKMonitor.recordSuccess("meeting.memberList")
                    checkSelfOnlineAndSendFakeMessage(null)
                    AMSDKSchedulerUtils.scheduleMain(UserMsgRefresh(this@AMSDKMeetingManagerImpl))
                }
            } catch (e: Exception) {
                AMSDKLogger.error(LOG_TAG, "onUserMsg ${AMSDKUserMsg.msgToString(type)} error!", e)
            }
        }

        /**
         * For DEVICE_SATURN messages about the local publisher, a mute or video-mute is first
         * applied to the connection and then passed to the member manager. Every other message
         * goes straight to the member manager. The third argument is true except for messages
         * flagged as initial.
         */
        override fun onDeviceMsg(message: AMSDKDeviceMsg, isInit: Boolean) {
            try {
                AMSDKLogger.debug(LOG_TAG, "onDeviceMsg $message")
                val publisher = memberManager.isPublisher(message.getUuid())
                if (message.getDeviceType() == AMSDKMeetingDevice.DEVICE_SATURN) {
                    if (message.getDeviceMsgType() == AMSDKDeviceMsg.TYPE_MUTE && publisher) {
                        mediaConnection?.setAudioEnable(!message.getMute())
                        memberManager.onDeviceMsg(message, null, !isInit)
                    } else if (message.getDeviceMsgType() == AMSDKDeviceMsg.TYPE_VMUTE && publisher) {
                        // An unknown client ends handling here, so the TYPE_ONLINE default-state
                        // step below is also skipped for this message.
                        val client = memberManager.getClient(message.getUuid()) ?: return
                        if (meetingConfigs.getCommonConfig().getSupportVideo()) {
                            mediaConnection?.streamVideo(client.getUuid(), !message.getVmute())
                        }
                        meetingCallback.onClientStatusChange(client, AMSDKStatusEvent.STATUS_VIDEO)
                        memberManager.onDeviceMsg(message, null, !isInit)
                    } else {
                        memberManager.onDeviceMsg(message, null, !isInit)
                    }
                } else {
                    memberManager.onDeviceMsg(message, null, !isInit)
                }
                // When the publisher's own TYPE_ONLINE arrives, the configured defaults are
                // applied. For example, defaultMuteAudio true calls muteAudio with
                // immediateSyncPublish false: the server request and the local microphone change
                // still happen, but no second TYPE_MUTE message is sent into the member manager.
                if (publisher && message.getDeviceMsgType() == AMSDKDeviceMsg.TYPE_ONLINE) {
                    val publisherClient = getPublisherClient()
                    if (publisherClient != null) {
                        if (meetingConfigs.getCommonConfig().getDefaultMuteAudio()) {
                            muteAudio(
                                publisherClient,
                                true,
                                "publisherOnlineSyncStatus",
                                null,
                                false
                            )
                        }
                        // A default camera that is closed turns the publisher's video off through
                        // enableVideoInternal, tagged publisherOnlineSyncStatus like the audio
                        // step above.
                        if (!meetingConfigs.getCommonConfig().getDefaultCameraOpen()) {
                            val impl = publisherClient as? AMSDKMeetingClientImpl
                            impl?.enableVideoInternal(false, "publisherOnlineSyncStatus", null)
                        }
                    } else {
                        AMSDKLogger.debug(LOG_TAG, "check default audio/video status failed")
                    }
                }
            } catch (e: Exception) {
                // An error is reported to the monitor as DeviceMsgWarn and logged. It is not
                // rethrown, so the caller of this callback never sees it.
                AMSDKMonitor.event("conference", "DeviceMsgWarn", mapOf("data" to e.localizedMessage))
                AMSDKLogger.error(LOG_TAG, "onDeviceMsg error!", e)
            }
        }

        /**
         * The room being destroyed always ends with the MEETING_CANCELLED finish code, whatever
         * the join state is.
         */
        override fun onQuit() {
            dispatcherLeaveRoom(
                InternalLeaveCode.CODE_ROOM_DESTROYED, null, "meeting room destroyed"
            )
        }

        /**
         * A connect or reconnect of the status bridge only emits a monitor event while joined. It
         * never changes meetingStatus.
         */
        override fun onBridgeConnected() {
            notifyStatusChannelStatus(false)
        }

        override fun onReconnecting() {
            notifyStatusChannelStatus(true)
        }

        private fun notifyStatusChannelStatus(status: Boolean) {
            if (isMeetingJoined()) {
                AMSDKMonitor.event(
                    "conference", "statusChannelStatus", mapOf("connecting" to "$status")
                )
            }
        }

        /**
         * Null means no signaling change has been seen since the meeting was joined.
         */
        internal fun getSignalChannelConnecting(): Boolean? {
            return signalChannelConnecting
        }

        /**
         * Ignored until the meeting is joined. On close it arms one 2000 ms timeout, and a further
         * close while that timeout is pending does not re-arm it. On open it cancels the timeout
         * and sets STATUS_JOINED. For example, a close at 0 ms and an open at 1500 ms cancel the
         * task, so SignalingDelayTimeout never runs.
         */
        private fun notifySignalingChannelStatus(status: Boolean) {
            if (!isMeetingJoined()) {
                return
            }
            signalChannelConnecting = status
            if (status) {
                if (connectingDelayTask == null || connectingDelayTask!!.isCanceled) {
                    connectingDelayTask = AMSDKSchedulerUtils.scheduleMainForTask(
                        SignalingDelayTimeout(this@AMSDKMeetingManagerImpl), 2000L
                    )
                }
            } else {
                connectingDelayTask?.cancel()
                connectingDelayTask = null
                // This also moves a REJOINING meeting back to JOINED once signaling reopens.
                meetingStatus = AMSDKMeetingStatus.STATUS_JOINED
            }
        }

        /**
         * The monitor error is sent only while joined. The leave code then splits by state in
         * dispatcherLeaveRoom: joined gives a SIGNALING_ERROR finish, and still joining gives a
         * MEDIA_SERVER_CONNECT_FAILED error.
         */
        override fun onDisconnect(errorMsg: String) {
            if (isMeetingJoined()) {
                val errorInfo = HashMap<String, String>()
                setBaseConferenceInfoForError(errorInfo)
                // These overwrite the "error" level that setBaseConferenceInfoForError wrote just
                // above.
                errorInfo["level"] = "warn"
                errorInfo["mtype"] = "main"
                errorInfo["errMsg"] = "wss断连"
                errorInfo["errCode"] = "307"
                AMSDKMonitor.error("conference", "signalError", errorInfo)
            }
            dispatcherLeaveRoom(InternalLeaveCode.CODE_STATUS_WS_ERROR, null, errorMsg)
        }

        override fun onRTCConnectionEvent(eventCode: AMRTCMediaConnectionEvent) {
            AMSDKLogger.debug(LOG_TAG, "onRTCConnectionEvent $eventCode")
            when (eventCode) {
                // The publisher is marked online before onJoinedMeeting, so callbacks fired on
                // join see it online. onJoinedMeeting changes status only once, so a later
                // negotiation success, such as after an ICE restart, only stops the timeout again.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess -> {
                    checkSelfOnlineAndSendFakeMessage(null)
                    val sessionId = mediaConnection?.getSessionId()
                    if (sessionId != null) {
                        AMSDKMonitor.getDelegate().updateSessionId(sessionId)
                    }
                    onJoinedMeeting()
                }
                // Once connected, builds the local stream. It carries audio always, and video only
                // when the meeting supports video and camera permission is granted. Its id is the
                // publisher's uuid. Its CreateSuccess state then reaches onMediaStreamChange,
                // which publishes it.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected -> {
                    val streamOptions = AMRTCMediaStreamOptions.Builder().audio(true).video(
                        meetingConfigs.getCommonConfig().getSupportVideo()
                                && AMSDKSystemUtils.hasCameraPermission(meetingConfigs.getAppContext())
                    )
                        .id(getPublisherClient()?.getUuid()).vHeight(AMRTCMediaConnectionConfig.getConfigVideoHeight())
                        .vWidth(AMRTCMediaConnectionConfig.getConfigVideoWidth())
                        .vFps(AMRTCMediaConnectionConfig.getConfigVideoFps()).local(true).build()
                    val localStream = AMRTCMediaStream(streamOptions, this)
                    localStream.initStream(mediaConnection)
                }
                // A failed negotiation always triggers an ICE restart, even before the meeting is
                // joined.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationFailed -> {
                    mediaConnection?.connectIceRestart()
                }
                // A data channel failure restarts ICE only for a joined, non-MCU meeting.
                // Otherwise it is ignored.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnectedFailed -> {
                    if (!isMCU() && isMeetingJoined()) {
                        mediaConnection?.connectIceRestart()
                    }
                }
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen -> {
                    AMSDKMonitor.recordSuccess("meeting.iceConnect")
                    notifySignalingChannelStatus(false)
                }
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose -> {
                    notifySignalingChannelStatus(true)
                }
                else -> {}
            }
        }

        /**
         * Makes sure the local publisher counts as online. When it does not, this builds a
         * synthetic TYPE_ONLINE message whose device type is that of the user's first device, or
         * DEVICE_SATURN when the user or device list is missing or empty. defaultCameraOpen and
         * its negation fill the camera-related flags. It runs on the INIT member list, on
         * negotiation success and when the local stream is created. Once the publisher is online,
         * later calls only log.
         */
        private fun checkSelfOnlineAndSendFakeMessage(stream: AMRTCMediaStream?) {
            val publisherClient = getPublisherClient()
            val impl = publisherClient as? AMSDKMeetingClientImpl
            if (impl != null) {
                if (impl.isOnline()) {
                    AMSDKLogger.debug(LOG_TAG, "check offline status success, publisher online")
                } else {
                    val deviceType = impl.getUser()?.getDeviceList()?.let {
                        if (!it.isNullOrEmpty()) it[0].getDeviceType() else AMSDKMeetingDevice.DEVICE_SATURN
                    } ?: AMSDKMeetingDevice.DEVICE_SATURN
                    val defaultCameraOpen = meetingConfigs.getCommonConfig().getDefaultCameraOpen()
                    val deviceMsg = AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_ONLINE,
                        deviceType,
                        defaultCameraOpen,
                        null,
                        impl.getUuid(),
                        !defaultCameraOpen,
                        false,
                        defaultCameraOpen,
                        false,
                        false,
                        null,
                        null,
                        false,
                        false,
                        null,
                        null,
                        true
                    )
                    memberManager.onDeviceMsg(deviceMsg, stream, false)
                }
            } else {
                AMSDKLogger.warn(LOG_TAG, "check offline status failed, no publisher")
            }

        }

        /**
         * Only CreateSuccess is handled. The stream is published first, then the publisher is
         * marked online, and then a STREAM_READY for the local id is sent with the stream
         * attached.
         */
        override fun onMediaStreamChange(
            localMediaStream: AMRTCMediaStream, streamState: AMRTCMediaStreamState
        ) {
            AMSDKLogger.debug(LOG_TAG, "onMediaStreamChange $streamState  streamId:" + localMediaStream.getStreamId())
            when (streamState) {
                AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess -> {
                    mediaConnection?.publishStream(localMediaStream)
                    checkSelfOnlineAndSendFakeMessage(localMediaStream)
                    val client = memberManager.getClient(localMediaStream.getStreamId())
                    // cameraOpen follows defaultCameraOpen only when the stream belongs to the
                    // publisher and true otherwise. For example, with defaultCameraOpen false the
                    // local STREAM_READY carries cameraOpen false and its negation true.
                    val cameraOpen = if (client != null && client.isPublisher()) {
                        meetingConfigs.getCommonConfig().getDefaultCameraOpen()
                    } else {
                        true
                    }
                    val message = AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_STREAM_READY,
                        AMSDKMeetingDevice.DEVICE_UNKNOWN,
                        false,
                        null,
                        memberManager.getMyId(),
                        !cameraOpen,
                        false,
                        cameraOpen,
                        false,
                        false,
                        null,
                        null,
                        true, // self stays online: this message sets the combined status
                        false,
                        null,
                        null,
                        false
                    )
                    memberManager.onDeviceMsg(message, localMediaStream, false)
                }
                else -> {}
            }
        }

        /**
         * A camera error and a camera disconnect are handled the same way apart from the monitor
         * event name. Either one turns the publisher's video off only if it is currently on,
         * tagged cameraStatusError.
         */
        override fun onCameraEvent(cameraEvent: AMRTCMediaStreamEventCallback.CameraEvent?) {
            AMSDKLogger.debug(LOG_TAG, "onCameraEvent $cameraEvent")
            when (cameraEvent) {
                AMRTCMediaStreamEventCallback.CameraEvent.CameraError -> {
                    AMSDKMonitor.event("conference", "OpenLocalCameraWarn", null)
                    val publisherClient = getPublisherClient()
                    val impl = publisherClient as? AMSDKMeetingClientImpl
                    if (impl != null && impl.isVideoOn()) {
                        impl.enableVideoInternal(false, "cameraStatusError", null)
                    }
                }
                AMRTCMediaStreamEventCallback.CameraEvent.CameraDisconnected -> {
                    AMSDKMonitor.event("conference", "LocalCameraDisconnect", null)
                    val publisherClient = getPublisherClient()
                    val impl = publisherClient as? AMSDKMeetingClientImpl
                    if (impl != null && impl.isVideoOn()) {
                        impl.enableVideoInternal(false, "cameraStatusError", null)
                    }
                }
                else -> {

                }
            }
        }

        override fun onStreamEvent(eventCode: AMRTCMediaStreamEvent, mediaStream: AMRTCMediaStream) {
            AMSDKLogger.debug(
                LOG_TAG,
                "onStreamEvent $eventCode  ${mediaStream.getStreamId()}  netGrade:${mediaStream.getNetGrade()}  netStatus:${mediaStream.getNetStatus()}"
            )
            when (eventCode) {
                // Every added remote stream is subscribed. A placeholder user is added only in
                // WebSocket-controller mode and only for a non-MCU, non-share stream that has no
                // user yet, does not match the member manager's device-kind check, has a non-null
                // id and does not contain the literal tested below.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded -> {
                    AMSDKLogger.debug(LOG_TAG, "on remote stream add ${mediaStream.getStreamId()}")
                    mediaConnection?.subscribeStream(mediaStream)

                    if (
                        !AMSDKMeetingDevice.isMcuStream(mediaStream.getStreamId()) &&
                        !AMSDKMeetingDevice.isSharingScreen(mediaStream.getStreamId())
                    ) {
                        // a stream without known user info gets a placeholder user
                        val hasUserInfo = memberManager.getClient(mediaStream.getStreamId()) != null
                        if (!hasUserInfo && meetingConfigs.isWebSocketMeetingController()
                            && !AMSDKMeetingDevice.isMcuStream(mediaStream.getStreamId())
                            && !AMSDKMeetingDevice.isSharingScreen(mediaStream.getStreamId())
                            && !memberManager.isCiscoDevice(mediaStream.getStreamId())
                        ) {
                            val streamId = mediaStream.getStreamId()
                            if (streamId != null && !streamId.contains("freeswitch")) {
                                // The placeholder goes through the same onUserMsg path as server
                                // user lists, but as ADD_MEMBER rather than INIT. That means it
                                // triggers no online check and no refresh.
                                meetingCallbackHandler.onUserMsg(
                                    AMSDKUserMsg.ADD_MEMBER, listOf(
                                        AMSDKUserMsg(
                                        mediaStream.getStreamId(), null, AMSDKMemberType.MEMBER_INNER, "normal", null, null, "", "", null, null, false, null, null, null, null ,null ,null, false,false, null, null)))
                            }
                        }
                    }
                }
                // The stream is unsubscribed first. A known client is then routed by type: a
                // screen share stops the share, an MCU stream unsubscribes the MCU, and anything
                // else becomes a TYPE_OFFLINE message.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamRemoved -> {
                    AMSDKLogger.debug(LOG_TAG, "on remote stream remove ${mediaStream.getStreamId()}")
                    mediaConnection?.unsubscribeStream(mediaStream)
                    val client = memberManager.getClient(mediaStream.getStreamId())
                    if (client != null) {
                        when (client.getClientType()) {
                            AMSDKClientType.TYPE_SCREEN_SHARE -> {
                                memberManager.onScreenShareStop(mediaStream)
                            }
                            AMSDKClientType.TYPE_MCU -> {
                                memberManager.onMcuUnSubscribe(mediaStream)
                            }
                            else -> {
                                val message = AMSDKDeviceMsg(
                                    AMSDKDeviceMsg.TYPE_OFFLINE,
                                    getDeviceType(mediaStream),
                                    false,
                                    null,
                                    mediaStream.getStreamId(),
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    null,
                                    null,
                                    false,
                                    false,
                                    null,
                                    null,
                                    true
                                )
                                memberManager.onDeviceMsg(message, mediaStream)
                            }
                        }
                    } else {
                        // An unknown stream still gets a TYPE_OFFLINE message. It differs from the
                        // known-client one only in its last flag, which is false here.
                        val message = AMSDKDeviceMsg(
                            AMSDKDeviceMsg.TYPE_OFFLINE,
                            getDeviceType(mediaStream),
                            false,
                            null,
                            mediaStream.getStreamId(),
                            false,
                            false,
                            false,
                            false,
                            false,
                            null,
                            null,
                            false,
                            false,
                            null,
                            null,
                            false
                        )
                        memberManager.onDeviceMsg(message, mediaStream)
                    }
                }
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed -> {
                    handleUnSubscribe(mediaStream)
                }
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed -> {
                    handleSubscribe(mediaStream)
                }
                // Ignored before the meeting is joined or when the stream has no client. For a
                // remote client, STREAM_READY is sent with its eighth argument false and the
                // client's receive flag set false. The app's stream-status callback fires even for
                // the publisher.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamNotReceive -> {
                    if (!isMeetingJoined()) {
                        return
                    }
                    val client = memberManager.getClient(mediaStream.getStreamId()) ?: return
                    if (!client.isPublisher()) {
                        val message = AMSDKDeviceMsg(
                            AMSDKDeviceMsg.TYPE_STREAM_READY,
                            getDeviceType(mediaStream),
                            false,
                            null,
                            mediaStream.getStreamId(),
                            false,
                            false,
                            false,
                            false,
                            false,
                            null,
                            null,
                            false,
                            false,
                            null,
                            null,
                            false
                        )
                        memberManager.onDeviceMsg(message, mediaStream, client.isOnline())
                        client.updateReceiveRemoteStream(false)
                    }
                    meetingCallback.onStreamStatusChange(client, false)
                }
                // Mirror of the case above: the eighth argument and the receive flag are true
                // here. The client's current online state is passed as the third argument in both
                // cases.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamReceive -> {
                    if (!isMeetingJoined()) {
                        return
                    }
                    val client = memberManager.getClient(mediaStream.getStreamId()) ?: return
                    if (!client.isPublisher()) {
                        val message = AMSDKDeviceMsg(
                            AMSDKDeviceMsg.TYPE_STREAM_READY,
                            getDeviceType(mediaStream),
                            false,
                            null,
                            mediaStream.getStreamId(),
                            false,
                            false,
                            true,
                            false,
                            false,
                            null,
                            null,
                            false,
                            false,
                            null,
                            null,
                            false
                        )
                        memberManager.onDeviceMsg(message, mediaStream, client.isOnline())
                        client.updateReceiveRemoteStream(true)
                    }
                    meetingCallback.onStreamStatusChange(client, true)
                }
                // The grade is converted directly by convertNetQuality, with no clamping. The
                // network status keeps the client's current value, or NORMAL when the client is
                // unknown. For example, grade 3 gives GRADE_THREE, and grade 7 falls to
                // DEFAULT_NETWORK_QUALITY.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetGrade -> {
                    val client = memberManager.getClient(mediaStream.getStreamId())
                    val netWorkQuality = convertNetQuality(mediaStream.getNetGrade())
                    val message = AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_NETWORK_QUALITY,
                        getDeviceType(mediaStream),
                        false,
                        null,
                        mediaStream.getStreamId(),
                        false,
                        false,
                        false,
                        false,
                        false,
                        netWorkQuality,
                        client?.getNetworkStatus() ?: AMSDKNetworkStatus.NORMAL,
                        false,
                        false,
                        null,
                        null,
                        false
                    )
                    memberManager.onDeviceMsg(message, mediaStream)
                }
                // Unlike NetGrade, the status comes from the stream's status string and the grade
                // is clamped against it by checkNetWorkQuality.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak -> {
                    val netStatusStr = mediaStream.getNetStatus()
                    val netStatus = convertNetStatus(netStatusStr)
                    val netWorkQuality = checkNetWorkQuality(mediaStream.getNetGrade(), netStatus)
                    val message = AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_NETWORK_QUALITY,
                        getDeviceType(mediaStream),
                        false,
                        null,
                        mediaStream.getStreamId(),
                        false,
                        false,
                        false,
                        false,
                        false,
                        netWorkQuality,
                        netStatus,
                        false,
                        false,
                        null,
                        null,
                        false
                    )
                    memberManager.onDeviceMsg(message, mediaStream)
                }
                else -> {}
            }
        }


        /**
         * Data channel text is only logged.
         */
        override fun onData(data: String?) {
            AMSDKLogger.debug(LOG_TAG, "on data $data")
        }

        /**
         * The hangup is always reported to the monitor. Before the meeting is joined, any code
         * ends it as CODE_MEDIA_CONNECT_FAILED, which becomes a SIGNALING_CONNECT_FAILED finish.
         * Once joined, only the codes listed below end it, and any other code leaves the meeting
         * running. For example, 606 while joined gives a HANGUP_BY_SELF finish.
         */
        override fun onHangUp(code: Int, reason: String?) {
            AMSDKLogger.error(LOG_TAG, "on hangup $code and $reason")
            val eventInfo = HashMap<String, String>()
            eventInfo["level"] = "info"
            eventInfo["isEnteringMeeting"] = if (isMeetingJoined()) "1" else "0"
            eventInfo["code"] = "$code"
            eventInfo["reason"] = reason ?: ""
            AMSDKMonitor.event("conference", "hangup", eventInfo)
            if (!isMeetingJoined()) {
                dispatcherLeaveRoom(InternalLeaveCode.CODE_MEDIA_CONNECT_FAILED, code.toString(), reason)
            } else {
                when (code) {
                    200 -> {
                        dispatcherLeaveRoom(InternalLeaveCode.CODE_HANGUP_BY_MASTER, code.toString(), reason)
                    }
                    606 -> {
                        dispatcherLeaveRoom(InternalLeaveCode.CODE_HANGUP_BY_SLEF, code.toString(), reason)
                    }
                    601 -> {
                        dispatcherLeaveRoom(InternalLeaveCode.CODE_ICE_CHECKING_FAILED, code.toString(), reason)
                    }
                    602 -> {
                        dispatcherLeaveRoom(InternalLeaveCode.CODE_ICE_DTLS_FAILED, code.toString(), reason)
                    }
                    603 -> {
                        dispatcherLeaveRoom(InternalLeaveCode.CODE_ICE_MEDIA_TIMEOUT, code.toString(), reason)
                    }
                    10001,
                    10002 -> {
                        dispatcherLeaveRoom(InternalLeaveCode.CODE_SIGNALING_CONNECT_FAILED, code.toString(), reason)
                    }
                    478 -> {
                        dispatcherLeaveRoom(InternalLeaveCode.CODE_MEDIA_SERVER_OVERLOAD, code.toString(), reason)
                    }
                    else -> {

                    }
                }
            }
        }

        /**
         * Codes 431, 432 and 434 map to room locked, full and not existing, and each ends through
         * onErrorEndMeeting even when the meeting is joined. Any other code goes out as "108".
         * dispatcherLeaveRoom then splits "108" into a SIGNALING_ERROR finish when joined or a
         * MEDIA_NEGOTIATION_FAILED error when not.
         */
        override fun onSignalError(errorCode: Int, errorMsg: String?) {
            AMSDKLogger.error(LOG_TAG, "onSignalError $errorCode")

            val errorInfo = HashMap<String, String>()
            errorInfo["level"] = "error"
            errorInfo["isEnteringMeeting"] = if (isMeetingJoined()) "1" else "0"
            errorInfo["errCode"] = "$errorCode"

            AMSDKMonitor.event("conference", "signalError", errorInfo)

            when (errorCode) {
                431 -> {
                    dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_ROOM_LOCKED, errorCode.toString(), "入会失败，会议房间被锁定"
                    )
                }
                432 -> {
                    dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_FULL_ROOM, errorCode.toString(), "入会失败，会议房间已满"
                    )
                }
                434 -> {
                    dispatcherLeaveRoom(InternalLeaveCode.CODE_ROOM_NOT_EXIST, errorCode.toString(), "入会失败，会议房间不存在")
                }
                else -> {
                    dispatcherLeaveRoom("108", errorCode.toString(), errorMsg)
                }
            }
        }

        override fun onWebRtcMsg(message: Int) {
            if (message == 2) {
                meetingCallback.onWhistlingNoiseStatusChange()
            }
        }

        /**
         * The member manager's online count is passed straight to the connection.
         */
        override fun onOnlineUserChanged(onlineCount: Int) {
            mediaConnection?.updateOnlineUsers(onlineCount)
        }

        override fun onRing(ringBack: Boolean) {}

    }

    /**
     * Chooses the initializer by join type. Each supported type arms the 60 s join timeout before
     * starting, so a stalled initializer still ends the join. A config that transformConfigs
     * refuses has been reported by it; an unsupported join type fails through callBack with
     * ILLEGAL_PARAMETERS and the configs serialised as JSON.
     */
    private fun initMeeting(configs: Map<String, Any?>, callBack: AMSDKActionCallBack) {
        // initCallBack wraps the caller's callback. transformConfigs and the chosen initializer
        // report through it, so success flows on to the caller's onSuccess.
        val initCallBack = InitCallBack(this, callBack)
        // transformConfigs has already reported a config it refused through initCallBack.
        val amsdkMeetingConfig = AMSDKMeetingInitializer.transformConfigs(configs, initCallBack) ?: return
        // The meeting uuid and code go to the monitor before the join type is checked, so they are
        // recorded even for configs that end as unsupported.
        AMSDKMonitor.getDelegate().preUpdateMeetingInfo(
            amsdkMeetingConfig?.getCommonConfig()?.getMeetingUuid(),
            amsdkMeetingConfig?.getCommonConfig()?.getMeetingCode()
        )
        // A logger printer in the parsed config re-initializes AMSDKLogger after any printer
        // joinMeeting installed from the raw map.
        amsdkMeetingConfig?.getCommonConfig()?.getLoggerPrinter()?.apply {
            AMSDKLogger.init(this)
        }

        val joinType = amsdkMeetingConfig?.getCommonConfig()?.getJoinType()
        if (amsdkMeetingConfig != null && joinType != null) {
            when (joinType) {
                AMSDKJoinType.FREE_API, AMSDKJoinType.FREE_API_ROOM -> {
                    AMSDKMonitor.getDelegate().setIsInternalVersion(true)
                    // For the FREE_API types the member uuid comes from the raw "memberUuid" entry
                    // of configs. The WSS branches read it from the parsed config instead, and it
                    // is null there if that config is not an AMSDKWSSJoinConfig.
                    AMSDKMonitor.getDelegate().updateMeetingInfo(
                        null,
                        amsdkMeetingConfig.getCommonConfig().getMeetingUuid(),
                        configs["memberUuid"] as? String,
                        false
                    )
                    startJoinRoomTimeoutTask()

                    // apply runs startInit before setMeetingInitializer stores the object. A
                    // release reached synchronously inside startInit therefore finds no stored
                    // initializer to cancel.
                    meetingConfigs.setMeetingInitializer(AMSDKHttpMeetingInitializer().apply {
                        this.startInit(amsdkMeetingConfig, initCallBack)
                    })
                    return
                }
                AMSDKJoinType.CLOUD_WSS -> {
                    AMSDKMonitor.getDelegate().setIsInternalVersion(false)
                    AMSDKMonitor.getDelegate().updateMeetingInfo(
                        null,
                        amsdkMeetingConfig.getCommonConfig().getMeetingUuid(),
                        (amsdkMeetingConfig as? AMSDKWSSJoinConfig)?.getMemberUuid(),
                        false
                    )
                    startJoinRoomTimeoutTask()

                    meetingConfigs.setMeetingInitializer(AMSDKWebSocketMeetingInitializer().apply {
                        this.startInit(amsdkMeetingConfig, initCallBack)
                    })
                    return
                }
                AMSDKJoinType.INTERNAL_WSS -> {
                    AMSDKMonitor.getDelegate().setIsInternalVersion(false)
                    AMSDKMonitor.getDelegate().updateMeetingInfo(
                        null,
                        amsdkMeetingConfig.getCommonConfig().getMeetingUuid(),
                        (amsdkMeetingConfig as? AMSDKWSSJoinConfig)?.getMemberUuid(),
                        false
                    )
                    startJoinRoomTimeoutTask()

                    meetingConfigs.setMeetingInitializer(AMSDKInternalWebSocketMeetingInitializer().apply {
                        this.startInit(amsdkMeetingConfig, initCallBack)
                    })
                    return
                }
                else -> {}
            }
        }
        // Reached when transformConfigs returned a config but its join type is null or not one of
        // the three types above. The whole raw config map is put into the message.
        callBack.onFailed(AMSDKErrorCode.ILLEGAL_PARAMETERS.name, "nonsupport meeting config data:${JSON.toJSONString(configs)}")
    }

    /**
     * Requires STATUS_JOINING. In any other state the session is ended with UNEXPECTED_STATUS. The
     * steps build, in order, the beautify flag, the bridge, the connection config and connection,
     * the audio event hook, the AEC dump, the action handler, the member manager, the HD manager,
     * camera monitoring and audio focus handling. Only then does the callback's onSuccess let
     * joinMeeting call realJoinMeeting.
     */
    internal fun initMediaConnection(result: AMSDKMeetingInitializer.InitializeResult, callBack: AMSDKActionCallBack?) {

        deviceMediaConfigs = result.getMediaConfigs()
        try {
            // A matching value is case-insensitive, so "TRUE" enables beautify. Any parse
            // exception is swallowed and leaves enableBeautify unchanged.
            val aMEnableBeauty = JSONObject.parseObject(this.deviceMediaConfigs).getString("aMEnableBeauty")
            meetingConfigs.setEnableBeautify("true".equals(aMEnableBeauty, true))
        } catch (e: Exception) {
        }

        AMRTCLogger.debug(LOG_TAG, "initMediaConnection")
        // The status check comes after the beautify parse, so a rejected call has still updated
        // deviceMediaConfigs and possibly the beautify flag.
        if (meetingStatus != AMSDKMeetingStatus.STATUS_JOINING) {
            dispatcherLeaveRoom(InitErrorCode.CODE_ERROR_STATUS, null, "meeting already init ")
            return
        }

        val joinType = meetingConfigs.getCommonConfig().getJoinType()

        isOutSide = (
                joinType == AMSDKJoinType.CLOUD_WSS || AMSDKJoinType.INTERNAL_WSS == joinType)
        val isWss = joinType == AMSDKJoinType.INTERNAL_WSS ||
                joinType == AMSDKJoinType.CLOUD_WSS

        // An action handler from the result that is already a bridge is used as it is. Otherwise a
        // WSS join gets the ecology bridge with the user token and other joins get the internal
        // bridge. Both constructors need a non-null message channel and appointment id, and a null
        // throws here.
        clientMessageBridge = result.getMeetingActionHandler() as? AMSDKClientMessageBridge
            ?: (if (isWss) {
                AMSDKEcologyClientMessageBridgeImpl(
                    result.getMessageChannel()!!,
                    meetingConfigs.getAppointmentId()!!,
                    meetingCallbackHandler,
                    meetingConfigs.getWsUserToken()
                )
            } else {
                AMSDKInternalClientMessageBridgeImpl(
                    result.getMessageChannel()!!,
                    meetingConfigs.getAppointmentId()!!,
                    meetingCallbackHandler
                )
            })
        // The observer is set again so that a bridge taken from the result also reports to this
        // handler.
        clientMessageBridge?.updateMessageObserver(meetingCallbackHandler)

        // The data channel follows the config's own setting when present and is otherwise on only
        // for non-MCU meetings. Bandwidth estimation is also off for MCU meetings. Connection
        // logging follows whether the app is debuggable. Hardware video acceleration and audio
        // proximity are always off, and simulcast is always on.
        val config =
            AMRTCMediaConnectionConfig.Builder().mediaConnectionMode(meetingConfigs.getCommonConfig().getConnectionMode())
                .captureToTexture(true).enableBeautify(meetingConfigs.getEnableBeautify())
                .context(meetingConfigs.getAppContext()).isOutSide(isOutSide)
                .okHttpClient(meetingConfigs.getOkHttpClient())
                .eglBase(meetingConfigs.getCommonConfig().getElgBase().getRtcEglBase())
                .mediaConfigs(result.getMediaConfigs())
                .dataChannelFlag(
                    meetingConfigs.getCommonConfig().getDataChannel() ?: !meetingConfigs.isMcu()
                ).enableVideoHwAcceleration(false).useSimulcast(true)
                .clientType(meetingConfigs.getCommonConfig().getClientType()).enableLogger(
                    AMSDKSystemUtils.isDebuggable(meetingConfigs.getAppContext())
                )
                .enableBWE(!meetingConfigs.isMcu())
                .enableAudioProximity(false)
                .useSpeakerLouder(meetingConfigs.getCommonConfig().getDefaultSpeakerOpen())
                .build()
        AMSDKLogger.debug(LOG_TAG, "init media connection with bizParams: ${result.getBizParams()}")
        mediaConnection = AMRTCMediaConnection(
            meetingCallbackHandler,
            result.getBizParams(),
            config,
            null,
            if (meetingConfigs.getCommonConfig().getSupportVideo()) null else meetingCallbackHandler
        )

        (AMSDKDeviceManager.getManager(meetingConfigs.getCommonConfig().getContext()) as? AMSDKDeviceManagerImpl)?.apply {
            // Audio manager events are hooked to the device manager's listeners. Both failure
            // branches send the same initWarn event.
            if (mediaConnection?.getAudioManager() != null) {
                mediaConnection?.getAudioManager()?.addAudioManagerEvents(this.getAudioEvents())
            } else {
                AMSDKMonitor.event(
                    "conference", "initWarn", mapOf(
                        "warnCode" to InitErrorCode.CODE_WARN_INTERNAL_STATUS_NOT_CORRECT, "warnMsg" to "audio events not registered, deviceManager is null"
                    )
                )
            }
        } ?: run {
            AMSDKMonitor.event(
                "conference", "initWarn", mapOf(
                    "warnCode" to InitErrorCode.CODE_WARN_INTERNAL_STATUS_NOT_CORRECT, "warnMsg" to "audio events not registered, deviceManager is null"
                )
            )
        }

        checkAndStartAecDump()

        // An action handler set before this point is kept. Otherwise the bridge is used when it
        // also implements AMSDKMeetingActionHandler.
        if (meetingActionHandler == null) {
            meetingActionHandler = clientMessageBridge as? AMSDKMeetingActionHandler
        }

        // The replacement member manager is built with the self uuid before hDManager.init, so the
        // HD manager resolves getMyId against this instance.
        memberManager = AMSDKMemberManager(this, meetingConfigs.getSelfUuid())
        memberManager.setOnlineUserChangeListener(meetingCallbackHandler)
        memberManager.setCreatorMemberUuid(meetingConfigs.getMasterUserId(),
            meetingConfigs.getMasterMemberUUID())
        hDManager.init(mediaConnection, memberManager)

        // This step requires the device manager to be an AMSDKDeviceManagerImpl, because the cast
        // here is unchecked. releaseMeetingManager stops the same handling under the same flag.
        if (meetingConfigs.getMonitorScreenStatusForCamera()) {
            (AMSDKDeviceManager.getManager(meetingConfigs.getAppContext()) as AMSDKDeviceManagerImpl).startAutoCameraStatusHandle()
        }

        checkAutoAdjustAudioChange()
        callBack?.onSuccess()
    }

    private fun checkAndStartAecDump() {
        if (!meetingConfigs.getCommonConfig().getEnableAecDump()) {
            return
        }
        val dumpFile = initAecDumpFile()
        mediaConnection?.startAECDump(dumpFile.absolutePath,
            meetingConfigs.getCommonConfig().getAecDumpFileLimitSize())
    }

    /**
     * Picks the dump file. With no configured path it is Download/AecDump under external storage,
     * named with a pattern down to the second, so a second dump in the same second deletes and
     * recreates the first file. A configured path keeps an existing file as it is. Every file
     * error is only printed, so the returned file may not exist.
     */
    private fun initAecDumpFile(): File {
        var dumpFile: File
        val aecDumpFilePath = meetingConfigs.getCommonConfig().getAecDumpFilePath()
        if (aecDumpFilePath.isNullOrEmpty()) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val downloadPath =
                File(Environment.getExternalStorageDirectory(), "Download/AecDump")
            if (!downloadPath.exists()) {
                downloadPath.mkdirs()
            }
            dumpFile = File(downloadPath, "audio_${dateFormat.format(System.currentTimeMillis())}.aecdump")
            if (!dumpFile.exists()) {
                try {
                    dumpFile.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    dumpFile.delete()
                    dumpFile.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            dumpFile = File(aecDumpFilePath)
            try {
                // For a bare file name parentFile is null. The resulting exception is caught by
                // the outer try, and the path is still returned.
                val folder = dumpFile.parentFile
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                if (!dumpFile.exists()) {
                    try {
                        dumpFile.createNewFile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return dumpFile
    }

    /**
     * The member state listener is attached before the bridge starts, so the first member events
     * reach the handler. An ecology bridge starts its status events and any other bridge connects.
     * The ICE connection is then started through a task posted to the main thread, and stats
     * collection begins.
     */
    private fun realJoinMeeting(isEcologyBridge: Boolean) {
        memberManager.addStateChangeListener(meetingCallbackHandler)
        if (isEcologyBridge) {
            (clientMessageBridge as? AMSDKEcologyClientMessageBridgeImpl)?.startStatusEvent()
        } else {
            clientMessageBridge?.connect()
        }
        AMSDKSchedulerUtils.scheduleMain(IceConnectStarter(this))
        mediaConnection?.startGetStats(AMSDKMediaStatusReporter())
    }

    /**
     * Hooks audio focus only when autoAdjustAudioFocus is set. On a transient loss the current
     * microphone state (true if there is no connection) and the output device are recorded, and
     * both the microphone and output are disabled. On gain, output is re-enabled, and the
     * microphone and device are restored once. Other focus changes are ignored.
     */
    private fun checkAutoAdjustAudioChange() {
        if (meetingConfigs.getCommonConfig().getAutoAdjustAudioFocus()) {
            AMSDKMonitor.event("conference", "enableAutoAudioAdjust", null)
            AMSDKLogger.debug(LOG_TAG, "set audio auto change listener")
            mediaConnection?.getAudioManager()?.setAudioFocusChangeListener { focusChange ->
                AMSDKLogger.debug(LOG_TAG, "on audio focus changed, $focusChange")
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        needRestoreAutoAdjustAudioStatus = true
                        autoAdjustAudioEnableRecord = mediaConnection?.getAudioEnableState() ?: true
                        lastAudioOutputDevice =
                            mediaConnection?.getAudioManager()?.getSelectedAudioDevice()
                        mediaConnection?.setAudioEnable(false)
                        mediaConnection?.enableAudioOutput(false)
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        mediaConnection?.enableAudioOutput(true)
                        if (needRestoreAutoAdjustAudioStatus) {
                            needRestoreAutoAdjustAudioStatus = false
                            mediaConnection?.setAudioEnable(autoAdjustAudioEnableRecord)
                            if (lastAudioOutputDevice != null) {
                                changeAudioOutput(lastAudioOutputDevice)
                            }
                        }
                    }
                    else -> {}
                }
            }
        } else {
            AMSDKMonitor.event("conference", "disableAutoAudioAdjust", null)
            AMSDKLogger.debug(LOG_TAG, "user set not auto adjust audio")
        }
    }

    /**
     * Copies each stats value into json under its name. A repeated name keeps the last value, and
     * a null array leaves json untouched.
     */
    fun convertStatsValuesToMap(values: Array<AMRTCStatsReport.AMRTCValue>?, json: JSONObject) {
        values?.forEach { value ->
            json[value.name] = value.value
        }
    }

    /**
     * dispatcherLeaveRoom already stops callbacks on both of its end paths. With no cause given,
     * the leave is reported as CODE_QUIT_CONFERENCE.
     */
    private fun realLeaveMeeting(cause: String = InternalLeaveCode.CODE_QUIT_CONFERENCE) {
        dispatcherLeaveRoom(cause, null, null)
        meetingCallback.stopMeetingCallBack()
    }

    /**
     * Maps an internal leave code to one outcome. Codes routed to onErrorEndMeeting report onError
     * and set ERROR, and codes routed to onFinishMeeting report onMeetingFinish and set FINISHED.
     * Codes "108" and CODE_STATUS_WS_ERROR depend on whether the meeting was joined, and any
     * unlisted code becomes NORMAL_QUIT. The monitor leave report is sent only after the ending
     * and release have run.
     */
    internal fun dispatcherLeaveRoom(internalLeaveCode: String, originalErrCode: String?, errMsg: String?) {

        AMSDKLogger.debug(
            LOG_TAG,
            "dispatch leave room, internalLeaveCode:$internalLeaveCode originalErrCode:$originalErrCode errMsg:$errMsg"
        )
        when (internalLeaveCode) {
            InternalLeaveCode.CODE_JOIN_TIMEOUT -> {
                // A null message falls back to the fixed text here. Several branches below pass
                // errMsg through unchanged, so those can report a null message.
                onErrorEndMeeting(AMSDKErrorCode.JOIN_MEETING_TIMEOUT, errMsg ?: "join meeting time out")
            }
            InternalLeaveCode.CODE_ROOM_DESTROYED -> {
                onFinishMeeting(AMSDKFinishCode.MEETING_CANCELLED, "meeting room destroyed")
            }
            InternalLeaveCode.CODE_HANGUP_BY_MASTER -> {
                onFinishMeeting(AMSDKFinishCode.HANGUP_BY_SERVER, errMsg)
            }
            InternalLeaveCode.CODE_REMOVED_FROM_MEETING -> {
                onFinishMeeting(AMSDKFinishCode.REMOVED_FROM_MEETING, "user has been removed")
            }
            InternalLeaveCode.CODE_HANGUP_BY_SLEF -> {
                onFinishMeeting(AMSDKFinishCode.HANGUP_BY_SELF, errMsg)
            }
            "108" -> {
                if (isMeetingJoined()) {
                    onFinishMeeting(AMSDKFinishCode.SIGNALING_ERROR, "code:$originalErrCode msg:$errMsg")
                } else {
                    onErrorEndMeeting(AMSDKErrorCode.MEDIA_NEGOTIATION_FAILED, "code:$originalErrCode msg:$errMsg")
                }
            }
            InternalLeaveCode.CODE_MEDIA_CONNECT_FAILED -> {
                onFinishMeeting(AMSDKFinishCode.SIGNALING_CONNECT_FAILED, errMsg)
            }
            InternalLeaveCode.CODE_SIGNALING_CONNECT_FAILED -> {
                onFinishMeeting(AMSDKFinishCode.SIGNALING_CONNECT_FAILED, errMsg)
            }
            InternalLeaveCode.CODE_STATUS_WS_ERROR -> {
                if (isMeetingJoined()) {
                    onFinishMeeting(AMSDKFinishCode.SIGNALING_ERROR, errMsg)
                } else {
                    onErrorEndMeeting(AMSDKErrorCode.MEDIA_SERVER_CONNECT_FAILED, errMsg)
                }
            }
            InternalLeaveCode.CODE_ICE_CHECKING_FAILED -> {
                onFinishMeeting(AMSDKFinishCode.ICE_CONNECT_FAILED, errMsg)
            }
            InternalLeaveCode.CODE_ICE_DTLS_FAILED -> {
                onFinishMeeting(AMSDKFinishCode.ICE_CONNECT_FAILED, errMsg)
            }
            InternalLeaveCode.CODE_ICE_MEDIA_TIMEOUT -> {
                onFinishMeeting(AMSDKFinishCode.ICE_CONNECT_FAILED, errMsg)
            }
            InternalLeaveCode.CODE_STATUS_REGISTER_ERROR -> {
                onErrorEndMeeting(AMSDKErrorCode.ILLEGAL_PARAMETERS, errMsg)
            }
            InternalLeaveCode.CODE_MEDIA_SERVER_OVERLOAD -> {
                onFinishMeeting(AMSDKFinishCode.SERVER_OVERLOAD, errMsg)
            }
            InternalLeaveCode.CODE_ROOM_LOCKED -> {
                onErrorEndMeeting(AMSDKErrorCode.MEDIA_ROOM_LOCKED, errMsg ?: "room locked")
            }
            InternalLeaveCode.CODE_FULL_ROOM -> {
                onErrorEndMeeting(AMSDKErrorCode.MEDIA_ROOM_FULL, errMsg ?: "room full")
            }
            InternalLeaveCode.CODE_ROOM_NOT_EXIST -> {
                onErrorEndMeeting(AMSDKErrorCode.MEDIA_ROOM_NOT_EXIST, errMsg ?: "room not exist")
            }
            InitErrorCode.CODE_ERROR_STATUS -> {
                onErrorEndMeeting(AMSDKErrorCode.UNEXPECTED_STATUS, errMsg ?: "error status")
            }
            else -> {
                onFinishMeeting(AMSDKFinishCode.NORMAL_QUIT, "normal quit")
            }
        }
        reportLeaveRoomToMonitor(internalLeaveCode, originalErrCode, errMsg)
    }

    /**
     * The status is set first so anything reading it during onError already sees ERROR. Callbacks
     * are then stopped and everything is released.
     */
    private fun onErrorEndMeeting(
            errorCode: AMSDKErrorCode, errorMsg: String? = null
    ) {
        meetingStatus = AMSDKMeetingStatus.STATUS_ERROR
        meetingCallback.onError(errorCode, errorMsg)
        meetingCallback.stopMeetingCallBack()
        AMSDKMonitor.getDelegate().checkAndPrintJoinProcess("meetingError")
        releaseMeetingManager()
    }

    private fun onFinishMeeting(finishedCode: AMSDKFinishCode, msg: String?) {
        meetingStatus = AMSDKMeetingStatus.STATUS_FINISHED
        meetingCallback.onMeetingFinish(finishedCode, msg)
        meetingCallback.stopMeetingCallBack()
        AMSDKMonitor.getDelegate().checkAndPrintJoinProcess("meetingFinish")
        releaseMeetingManager()
    }

    /**
     * Can run more than once: from both end paths, from finishMeeting and from hangUp of the
     * publisher. After the first run the media steps are no-ops because mediaConnection is null.
     * Audio events are removed before the connection disconnects, while the audio manager can
     * still be reached.
     */
    private fun releaseMeetingManager() {
        if (meetingConfigs.getMonitorScreenStatusForCamera()) {
            (AMSDKDeviceManager.getManager(meetingConfigs.getAppContext()) as AMSDKDeviceManagerImpl).stopAutoCameraStatusHandle()
        }
        (AMSDKDeviceManager.getManager(meetingConfigs.getAppContext()) as? AMSDKDeviceManagerImpl)?.apply {
            mediaConnection?.getAudioManager()?.removeAudioManagerEvents(this.getAudioEvents())
        }

        // A release reached without an ending, such as from hangUp or finishMeeting, still leaves
        // the status FINISHED, so joinMeeting refuses this instance afterwards.
        if (meetingStatus != AMSDKMeetingStatus.STATUS_FINISHED && meetingStatus != AMSDKMeetingStatus.STATUS_ERROR) {
            meetingStatus = AMSDKMeetingStatus.STATUS_FINISHED
        }
        // Stops an initializer that is still running and the join timeout, so neither can end the
        // meeting again after release.
        meetingConfigs.getMeetingInitializer()?.cancel()
        stopJoinRoomTimeoutTask()


        clientMessageBridge?.disconnect()
        memberManager.release()

        mediaConnection?.stopAECDump()
        mediaConnection?.disconnect()
        mediaConnection = null
        hDManager.release()
        hostManager.release()

        // The logger is destroyed last so every earlier release step can still log.
        AMSDKLogger.destroy()
    }


    // -------------- public logic -----------
    override fun joinMeeting(configs: Map<String, Any?>, callback: AMSDKMeetingCallBack) {
        // Only an IDLE manager starts a join. Every other state answers with INVALID_INVOCATION
        // through the given callback and changes nothing. A finished or failed manager can never
        // join again, so a new AMSDKMeetingManager is needed.
        when (meetingStatus) {
            AMSDKMeetingStatus.STATUS_IDLE -> {
                (configs["loggerPrinter"] as? AMSDKLoggerPrinter)?.let { AMSDKLogger.init(it) }
                AMSDKMonitor.appendExtCommonParams(configs["extraEventParams"] as? Map<String, String>)
                AMSDKMonitor.enableRecord(true)

                val lastManager = AMSDKInstanceHolder.getLastMeetingManager()
                // A different manager that is still joining, joined or rejoining is made to leave
                // with CODE_FAILED_RE_JOIN before this join starts.
                if (lastManager != this) {
                    val status = lastManager?.meetingStatus
                    if (status == AMSDKMeetingStatus.STATUS_JOINED
                            || status == AMSDKMeetingStatus.STATUS_REJOINING
                            || status == AMSDKMeetingStatus.STATUS_JOINING) {
                        lastManager?.realLeaveMeeting(InternalLeaveCode.CODE_FAILED_RE_JOIN)
                    }
                }

                reportJoinMeeting(configs)
                meetingCallback.setDelegate(callback)
                // JOINING must be set before initMeeting, because initMediaConnection ends the
                // session unless the status is JOINING.
                meetingStatus = AMSDKMeetingStatus.STATUS_JOINING

                initMeeting(configs, object : AMSDKActionCallBack {
                    // Every initialization failure, including an unsupported join type, ends the
                    // meeting as INITIALIZE_FAILED with the failure's message. The failure's own
                    // code is not passed on.
                    override fun onFailed(errCode: String, errorMsg: String?) {
                        this@AMSDKMeetingManagerImpl.onErrorEndMeeting(
                            AMSDKErrorCode.INITIALIZE_FAILED, errorMsg
                        )
                    }

                    override fun onSuccess() {
                        this@AMSDKMeetingManagerImpl.meetingStatus = AMSDKMeetingStatus.STATUS_JOINING
                        // The ecology start path is chosen by the action handler's type, not by
                        // the bridge's.
                        realJoinMeeting(this@AMSDKMeetingManagerImpl.meetingActionHandler is AMSDKEcologyClientMessageBridgeImpl)
                    }
                })
            }
            AMSDKMeetingStatus.STATUS_JOINING -> {
                callback.onError(AMSDKErrorCode.INVALID_INVOCATION, "joining meeting, please wait")
            }
            AMSDKMeetingStatus.STATUS_JOINED, AMSDKMeetingStatus.STATUS_REJOINING -> {
                callback.onError(AMSDKErrorCode.INVALID_INVOCATION, "meeting started already")
            }
            AMSDKMeetingStatus.STATUS_ERROR, AMSDKMeetingStatus.STATUS_FINISHED -> {
                callback.onError(
                    AMSDKErrorCode.INVALID_INVOCATION,
                    "meeting finished already, please create new AMSDKMeetingManager to start meeting"
                )
            }
            else -> {}
        }
    }

    /**
     * Serializes the raw configs through ReportJoinMeetingParams together with the listed key
     * names. The same JSON is logged and then sent as the joinMeeting event.
     */
    private fun reportJoinMeeting(configs: Map<String, Any?>) {
        val params = mapOf(
            "config" to json(ReportJoinMeetingParams(configs, arrayOf(
                "appContext",
                "eglBase",
                "networkClient",
                "loggerPrinter",
                "meetingToken"
            ))).toJSONString()
        )
        AMSDKLogger.debug(LOG_TAG, "reportJoinMeeting ${JSON.toJSONString(params)}")

        AMSDKMonitor.event(
            "conference",
            "joinMeeting",
            params
        )
    }

    private fun reportLeaveRoomToMonitor(code: String, originalCode: String?, errMsg: String?) {
        AMSDKMonitor.action(
            "conference", "leaveRoom", mapOf(
                "causeCode" to code, "originalCode" to originalCode, "errMsg" to errMsg
            )
        )
    }

    /**
     * The join timeout is stopped on every call, but the transition to JOINED happens only once.
     * It reports onMeetingJoined and the host manager's join, then turns off the monitor recording
     * that joinMeeting turned on.
     */
    private fun onJoinedMeeting() {
        val isMeetingJoined = isMeetingJoined()
        AMSDKLogger.debug(LOG_TAG, "onJoinedMeeting $isMeetingJoined")
        stopJoinRoomTimeoutTask()
        if (!isMeetingJoined) {
            meetingStatus = AMSDKMeetingStatus.STATUS_JOINED
            meetingCallback.onMeetingJoined()
            hostManager.onMeetingJoined()
            AMSDKMonitor.getDelegate().checkAndPrintJoinProcess("meetingJoin")
            AMSDKMonitor.enableRecord(false)
            reportJoinRoomSuccessToMonitor()
        }

    }

    /**
     * Reads the OkHttp version by reflection from okhttp3.internal.Version.userAgent, and sends
     * exactly one enterRoom action: with okhttpVersion when the lookup succeeds, without it
     * otherwise. isMaster is empty when there is no publisher. If sending the first action throws,
     * hasOkVersion is still set, so no fallback action is sent.
     */
    private fun reportJoinRoomSuccessToMonitor() {
        var hasOkVersion = false
        var okHttpVersion: String? = null
        val publisherClient = getPublisherClient()
        try {
            val versionClass = Class.forName("okhttp3.internal.Version")
            val userAgent = versionClass.getMethod("userAgent").invoke(versionClass)
            okHttpVersion = userAgent as? String
            if (okHttpVersion != null) {
                try {
                    val isMaster = if (publisherClient == null) "" else publisherClient.isHost().toString()
                    AMSDKMonitor.action(
                        "conference", "enterRoom", mapOf(
                            "level" to "info",
                            "buildId" to "14002901",
                            "okhttpVersion" to okHttpVersion,
                            "isMaster" to isMaster
                        )
                    )
                } catch (e: Exception) {
                }
                hasOkVersion = true
            }
        } catch (e: Exception) {
        }
        AMSDKLogger.debug(
            LOG_TAG,
            "reportJoinSuccess sdkVersion:1.0.1.12 buildId:14002901 okHttpVersion:$okHttpVersion"
        )
        if (!hasOkVersion) {
            val isMaster = if (publisherClient != null) publisherClient.isHost().toString() else ""
            AMSDKMonitor.action(
                "conference", "enterRoom", mapOf(
                    "level" to "info",
                    "buildId" to "14002901",
                    "isMaster" to isMaster
                )
            )
        }
    }

    override fun leaveMeeting() {
        realLeaveMeeting()
    }

    /**
     * Asks the server to hang up everyone using the publisher's user id, or an empty id when it is
     * null, with no callback and no wait. It then releases locally and sets FINISHED. Unlike
     * onFinishMeeting, no onMeetingFinish reaches the app and no leaveRoom monitor report is sent.
     */
    override fun finishMeeting() {
        val publisherClient = getPublisherClient()
        if (publisherClient != null) {
            meetingActionHandler?.hangUpAll(publisherClient.getUserId() ?: "", null)
        }
        AMSDKMonitor.getDelegate().checkAndPrintJoinProcess("meetingFinish")
        releaseMeetingManager()
        meetingStatus = AMSDKMeetingStatus.STATUS_FINISHED
        meetingCallback.stopMeetingCallBack()
    }

    override val status: AMSDKMeetingStatus get() {
        return meetingStatus
    }

    override val SDKVersion: String get() {
        return "1.0.1.12"
    }

    /**
     * "meetingId" and "meetingUuid" return the same value. Any exception while reading configs
     * gives null. "pstnPhoneNum" comes from clientConfigs, and unknown keys give null.
     */
    override fun getAttribute(key: String): Any? {
        var attribute: Any? = null
        when (key) {
            "meetingId" -> {
                try {
                    attribute = meetingConfigs.getCommonConfig().getMeetingUuid()
                } catch (e: Exception) {
                }

                return attribute
            }
            "meetingUuid" -> {
                try {
                    attribute = meetingConfigs.getCommonConfig().getMeetingUuid()
                } catch (e: Exception) {
                }

                return attribute
            }
            "meetingInfo" -> {
                try {
                    attribute = meetingConfigs.getMeetingInfo()
                } catch (e: Exception) {
                }

                return attribute
            }
            "meetingInfoStr" -> {
                try {
                    attribute = meetingConfigs.getMeetingInfoStr()
                } catch (e: Exception) {
                }

                return attribute
            }
            "pstnPhoneNum" -> {
                attribute = clientConfigs["pstnPhoneNum"]

                return attribute
            }
            else -> {
                return null
            }
        }
    }

    override fun sendChatMessage(message: AMSDKChatMessage, callback: AMSDKActionCallBack?) {
        // With no publisher nothing is sent and the callback is never invoked. Otherwise the
        // callback reaches the action handler wrapped in AMSDKActionMainThreadCallBack.
        val publisherClient = getPublisherClient()
        if (publisherClient != null) {
            meetingActionHandler?.sendMeetingMessage(
                publisherClient.getUuid(), message, AMSDKActionMainThreadCallBack(callback)
            )
        }
    }

    override val isMCU: Boolean get() {
        return meetingConfigs.isMcu()
    }

    override val isHostEnabled: Boolean get() {
        return meetingHostEnabled
    }

    override val isMeetingLocked: Boolean get() {
        return meetingLocked
    }

    /**
     * These client queries delegate to the current member manager, so before initMediaConnection
     * they answer from the first instance, which has no self uuid.
     */
    override val creatorClient: AMSDKMeetingClient? get() {
        return memberManager.getCreator()
    }

    override fun getClient(uuid: String?): AMSDKMeetingClient? {
        return memberManager.getClient(uuid)
    }

    override val publisherClient: AMSDKMeetingClient? get() {
        return memberManager.getPublisherClient()
    }

    override val allClients: List<AMSDKMeetingClient> get() {
        return memberManager.getAllClients()
    }

    override val onlineClients: List<AMSDKMeetingClient> get() {
        return memberManager.getOnlineClients()
    }


    // -------------- screen share------------
    override fun startShareScreen(screenCaptureIntent: Intent) {
        // With no publisher, an error is raised only when no share is running. When a share is
        // already running, the call returns with no report. The MediaProjection callback handles a
        // projection stopped from outside by stopping the share and reporting an error and
        // STOPPED. stopShareScreen may also report STOPPED, so listeners can receive it twice.
        val publisherClient = getPublisherClient()
        val connection = mediaConnection
        if (publisherClient == null) {
            if (connection == null || !connection.isScreenSharing()) {
                meetingCallback.onShareScreenError(AMSDKErrorCode.ILLEGAL_PARAMETERS.name, "get empty publisher")
            }
            return
        }
        if (connection == null) {
            meetingCallback.onShareScreenError(AMSDKErrorCode.ILLEGAL_PARAMETERS.name, "get empty mediaConnection")
            return
        }
        if (connection.isScreenSharing()) {
            return
        }
        val publishStatus: Boolean = connection.startScreenShare(
            screenCaptureIntent,
            meetingConfigs.getAppContext(),
            publisherClient.getUuid(),
            object : MediaProjection.Callback() {
                override fun onStop() {
                    super.onStop()
                    stopShareScreen()
                    meetingCallback.onShareScreenError(
                        AMSDKErrorCode.UNEXPECTED_STATUS.name, "media projection stopped"
                    )
                    meetingCallback.onShareScreenStatusChange(AMSDKShareScreenStatus.STOPPED)
                }
            })
        // The status reported here depends only on what startScreenShare returned. A false result
        // is reported as an error followed by STOPPED.
        if (publishStatus) {
            meetingCallback.onShareScreenStatusChange(AMSDKShareScreenStatus.STARTED)
        } else {
            meetingCallback.onShareScreenError(
                AMSDKErrorCode.UNEXPECTED_STATUS.name, "internal unknown error"
            )
            meetingCallback.onShareScreenStatusChange(AMSDKShareScreenStatus.STOPPED)
        }
    }

    override val isSharingScreen: Boolean get() {
        return mediaConnection?.isScreenSharing() ?: false
    }

    /**
     * Does nothing without a publisher. Otherwise it stops the publisher's share, passing whether
     * the meeting supports video, and reports STOPPED without checking that a share was running.
     */
    override fun stopShareScreen() {
        val publisherClient = getPublisherClient()
        if (publisherClient != null) {
            mediaConnection?.stopScreenShare(
                publisherClient.getUuid(), meetingConfigs.getCommonConfig().getSupportVideo()
            )
            meetingCallback.onShareScreenStatusChange(AMSDKShareScreenStatus.STOPPED)
        }
    }

    override fun enableHDVideo(client: AMSDKMeetingClient, enable: Boolean) {
        hDManager.enableHDVideo(client.getUuid(), enable)
    }

    /**
     * False until the meeting is joined and whenever video is unsupported. Otherwise it returns
     * the beautify flag parsed from the media configs in initMediaConnection.
     */
    override val isBeautifierAvailable: Boolean get() {
        return if (!isMeetingJoined() || !meetingConfigs.getCommonConfig().getSupportVideo()) {
            false
        } else {
            meetingConfigs.getEnableBeautify()
        }
    }

    override fun openBeautifier(open: Boolean) {
        mediaConnection?.openBeautifier(open)
    }

    override val isBeautifierOpened: Boolean get() {
        return mediaConnection?.isBeautifierOpened() ?: false
    }


    private fun getDeviceType(mediaStream: AMRTCMediaStream): Int {
        // Cisco streams are reported as device type 1, others as 0
        return if (memberManager.isCiscoDevice(mediaStream.getStreamId())) 1 else 0
    }

    /**
     * Only MCU and screen-share streams are handled here. An ordinary stream's unsubscribe changes
     * nothing, because its offline state comes from the remove event. The client lookup is used
     * only for the log line.
     */
    private fun handleUnSubscribe(mediaStream: AMRTCMediaStream) {
        val client = memberManager.getClient(mediaStream.getStreamId())
        AMSDKLogger.debug(LOG_TAG, "handleUnSubscribe client:${client?.getUuid()} stream")
        if (AMSDKMeetingDevice.isMcuStream(mediaStream.getStreamId())) {
            memberManager.onMcuUnSubscribe(mediaStream)
        } else if (AMSDKMeetingDevice.isSharingScreen(mediaStream.getStreamId())) {
            memberManager.onScreenShareStop(mediaStream)
            reportShareInConference(
                memberManager.getShareId(mediaStream.getStreamId()),
                false
            )
        }

    }

    /**
     * The stream is attached to its client first. A share stream from anyone other than the local
     * publisher, arriving while the local user is sharing, stops the local share, so only one
     * share runs at a time. An ordinary stream gets STREAM_READY and then a clamped network
     * quality, and the app is told only when the client is known.
     */
    private fun handleSubscribe(mediaStream: AMRTCMediaStream) {
        val client = memberManager.getClient(mediaStream.getStreamId())
        AMSDKLogger.debug(LOG_TAG, "handleSubscribe client:${client?.getUuid()} stream:${mediaStream.getStreamId()}")
        client?.setMediaStream(mediaStream)
        if (AMSDKMeetingDevice.isMcuStream(mediaStream.getStreamId())) {
            memberManager.onMcuComing(mediaStream)
        } else if (AMSDKMeetingDevice.isSharingScreen(mediaStream.getStreamId())) {
            if ((client == null || !client.isPublisher()) && isSharingScreen()) {
                stopShareScreen()
            }
            memberManager.onScreenShareStart(mediaStream)
            reportShareInConference(
                memberManager.getShareId(mediaStream.getStreamId()),
                true
            )
        } else {
            run {
                val streamId = mediaStream.getStreamId()
                val deviceType = getDeviceType(mediaStream)
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_STREAM_READY,
                        deviceType,
                        false,
                        null,
                        streamId,
                        false,
                        false,
                        true,
                        false,
                        false,
                        null,
                        null,
                        false,
                        false,
                        null,
                        null,
                        false
                    ), mediaStream
                )
                val netStatusStr = mediaStream.getNetStatus()
                val netStatus = convertNetStatus(netStatusStr)
                val netWorkQuality = checkNetWorkQuality(mediaStream.getNetGrade(), netStatus)
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_NETWORK_QUALITY,
                        getDeviceType(mediaStream),
                        false,
                        null,
                        mediaStream.getStreamId(),
                        false,
                        false,
                        false,
                        false,
                        false,
                        netWorkQuality,
                        netStatus,
                        false,
                        false,
                        null,
                        null,
                        false
                    ),
                    mediaStream
                )
            }
            if (client != null) {
                meetingCallback.onStreamStatusChange(client, true)
            }
        }
    }

    /**
     * Skips the projectLoaded event when the share id belongs to a known member. The event is only
     * sent for shares that do not match a member.
     */
    private fun reportShareInConference(
        shareId: String, start: Boolean
    ) {
        if (memberManager.hasMember(shareId)) {
            AMSDKLogger.debug(LOG_TAG, "share with conference module not projector directly")
            return
        }
        val eventInfo = HashMap<String, String>()
        eventInfo["level"] = "info"
        eventInfo["projectId"] = shareId
        eventInfo["start"] = "$start"
        AMSDKMonitor.event("conference", "projectLoaded", eventInfo)
    }

    /**
     * Holds its own references to the connection and member manager, set by init. Disabling HD
     * hands HD back to the local member's id. After release the connection reference is null, so
     * enableHDVideo does nothing.
     */
    private inner class AMSDKHDManager {

        private var memberManager: AMSDKMemberManager? = null
        private var hDUuid: String? = null

        private var mediaConnection: AMRTCMediaConnection? = null

        fun init(mediaConnection: AMRTCMediaConnection?, memberManager: AMSDKMemberManager) {
            this.mediaConnection = mediaConnection
            this.memberManager = memberManager
        }

        fun enableHDVideo(feedId: String, enable: Boolean) {
            if (enable) {
                hDUuid = feedId
                mediaConnection?.enableHDVideo(feedId)
            } else {
                hDUuid = null
                mediaConnection?.enableHDVideo(memberManager?.getMyId())
            }
        }

        fun release() {
            mediaConnection = null
        }
    }

    /**
     * Forwards media statistics to the monitor. Group stats are sent as one event. Receive stats
     * are sent as one event for MCU meetings. Otherwise one event is sent per inner SSRC, tagged
     * with the member it maps to.
     */
    private inner class AMSDKMediaStatusReporter : AMRTCStatsGroupListener {

        override fun onGetStatsGroup(mediaStats: String?) {
            val params: HashMap<String, String> = HashMap()
            if (mediaStats != null) {
                params["mediaStatus"] = mediaStats
            }
            params["level"] = "info"
            params["mtype"] = "main"
            AMSDKMonitor.event("conference", "mediaStatus", params)
        }

        override fun onGetStatsReceiveGroup(
            mediaStats: Map<String, Map<String, Map<String, MutableList<Any>>>>?, isVideo: Boolean
        ) {
            if (mediaStats == null) {
                return
            }
            val params: HashMap<String, String> = HashMap()
            params["level"] = "info"
            val mediaStatusStr = JSON.toJSONString(mediaStats)
            params["mediaStatus"] = mediaStatusStr
            if (meetingConfigs.isMcu()) {
                AMSDKMonitor.event("conference", "mediaStatus", params)
            } else {
                // Only the inner keys are resolved to streams and clients. The same params map is
                // reused, and memberUserName is overwritten before each event is sent.
                mediaStats.keys.forEach { ssrc ->
                    mediaStats[ssrc]?.keys?.forEach { innerSsrc ->
                        val streamFromService = mediaConnection?.getStreamBySSRC(innerSsrc, isVideo)
                        val streamId = mediaConnection?.mapSSRCToTrackId(innerSsrc)
                        val client =
                            memberManager.getClientByStreamId(streamId, isVideo)

                        var type = "conference"
                        // A screen-share client is sent under the projector type with a "screen-"
                        // prefix. Otherwise the name falls back to uuid, then to the service
                        // stream id, and finally to an empty string.
                        val userName = if (client?.getClientType() == AMSDKClientType.TYPE_SCREEN_SHARE) {
                            type = "projector"
                            "screen-" + client?.getName()
                        } else {
                            client?.getName() ?: client?.getUuid() ?: streamFromService?.getStreamId()
                        }
                        params["memberUserName"] = userName ?: ""
                        AMSDKMonitor.event(type, "mediaStatus", params)
                    }
                }
            }
        }
    }

    // -------------- public operation -----------------
    internal fun isMeetingJoined(): Boolean {
        // REJOINING counts as joined, so the join guards and timeouts treat a rejoin like a live
        // meeting.
        return meetingStatus == AMSDKMeetingStatus.STATUS_JOINED || meetingStatus == AMSDKMeetingStatus.STATUS_REJOINING
    }

    /**
     * Does nothing when the meeting has no video. The publisher always calls streamVideo. A remote
     * client calls it only when its receive state changes, and its recorded state is updated at
     * the same time. The video event is dispatched either way. For example, a remote client
     * already receiving with enable true only dispatches the event.
     */
    internal fun enableVideo(client: AMSDKInternalMeetingClient, actionSource: String, enable: Boolean) {
        if (!meetingConfigs.getCommonConfig().getSupportVideo()) {
            return
        }
        AMSDKLogger.debug(LOG_TAG, "enableVideo $actionSource")
        val uuid = client.getUuid()
        if (client.isPublisher() || client.receiveVideoStatus() != enable) {
            mediaConnection?.streamVideo(uuid, enable)
            client.updateReceiveVideoStatus(enable)
        }
        memberManager.dispatchVideoEvent(client)
    }

    val isSpeakerEnabled: Boolean get() {
        return mediaConnection?.isSpeakerEnabled() ?: false
    }

    /**
     * Fails at once without video support or camera permission. Otherwise a second switch is
     * refused only while the flag is still set and less than 1500 ms have passed. For example,
     * calls at 0 ms and 500 ms refuse the second. A call at 2000 ms with the flag still set is
     * allowed, and the flag stays true.
     */
    internal fun switchCamera(index: Int, callBack: AMRTCMediaFactory.SwitchDeviceCallBack?) {
        if (!meetingConfigs.getCommonConfig().getSupportVideo() || !AMSDKSystemUtils.hasCameraPermission(
                meetingConfigs.getAppContext()
            )
        ) {
            callBack?.onDeviceSwitchCompleted(
                false, -1, "video not support for current meeting, or camera permission not granted"
            )
        } else {
            val curTime = System.currentTimeMillis()
            if (!isSwitchingCamera.compareAndSet(false, true)
                && curTime - lastSwitchCameraTimeStamp < 1500) {
                callBack?.onDeviceSwitchCompleted(false, -1, "camera is switching")

            } else {
                lastSwitchCameraTimeStamp = curTime
                mediaConnection?.changeVideoInputDevice(index, SwitchCameraCallBack(this, callBack))
            }
        }
    }

    /**
     * Passes -1 as the index. Its meaning is left to changeVideoInputDevice.
     */
    internal fun switchCamera(callBack: AMRTCMediaFactory.SwitchDeviceCallBack?) {
        switchCamera(-1, callBack)
    }

    val isCameraOpen: Boolean get() {
        return mediaConnection?.isCameraOpen() ?: false
    }

    internal fun startPlayAudio(filePath: String) {
        mediaConnection?.startPlayAudio(filePath)
    }

    /**
     * Returns -1 when there is no connection.
     */
    val currentInputCameraIndex: Int get() {
        return mediaConnection?.getCurrentVideoInputIndex()
            ?: -1
    }

    internal fun isSupportVideo(): Boolean {
        return meetingConfigs.getCommonConfig().getSupportVideo()
    }

    /**
     * With no connection the callback is never invoked.
     */
    override fun getMediaStats(callback: AMSDKMediaStatusCallBack) {
        mediaConnection?.getInstantStatusForMedia(MediaStatsCallback(this, callback))
    }


    /**
     * Without a local member id nothing is sent, no monitor event is recorded and the callback is
     * never invoked.
     */
    override fun muteAllClients(callback: AMSDKActionCallBack?) {
        memberManager.getMyId()?.let {
            AMSDKMonitor.event("conference", "muteAll", null)
            meetingActionHandler?.muteAllAudio(it, AMSDKActionMainThreadCallBack(callback))
        }
    }
    /**
     * Returns without calling callBack when the meeting has no video. Remote playback is stopped
     * or started for any client. For the publisher, camera capture follows the mute when
     * permission is granted, and an optional local TYPE_VMUTE message is sent. The server request
     * always goes out last.
     */
    internal fun muteVideo(
        client: AMSDKMeetingClient,
        isMute: Boolean,
        operation: String,
        callBack: AMSDKActionCallBack?,
        immediateSyncPublish: Boolean = true
    ) {
        if (!meetingConfigs.getCommonConfig().getSupportVideo()) {
            AMSDKLogger.debug(LOG_TAG, "skip muteVideo, not support video")
            return
        }

        val name = client.getName()
        AMSDKLogger.debug(LOG_TAG, "muteVideo $name $isMute")
        val uuid = client.getUuid()
        val param = mapOf("to" to name, "level" to "info", "operation" to operation)
        if (isMute) {
            AMSDKMonitor.event("conference", "muteVideo", param)
            stopRemotePlay(client)
        } else {
            AMSDKMonitor.event("conference", "unmuteVideo", param)
            startRemotePlay(client)
        }
        if (memberManager.isPublisher(uuid)) {
            if (AMSDKSystemUtils.hasCameraPermission(meetingConfigs.getAppContext())) {
                AMSDKLogger.warn(LOG_TAG, "start camera action, stop capture:$isMute")
                if (isMute) {
                    mediaConnection?.stopCameraCapture()
                } else {
                    mediaConnection?.startCameraCapture()
                }
            } else {
                AMSDKLogger.warn(LOG_TAG, "drop camera action, as no camera permission")
            }
            if (immediateSyncPublish) {
                // The client must be an AMSDKInternalMeetingClient here, because the cast is
                // unchecked. The device type is that of the user's first device, or DEVICE_UNKNOWN
                // when none is found.
                val deviceType = (client as AMSDKInternalMeetingClient).getUser()?.getDeviceList()?.let {
                    if (!it.isNullOrEmpty()) it[0].getDeviceType() else AMSDKMeetingDevice.DEVICE_UNKNOWN
                } ?: AMSDKMeetingDevice.DEVICE_UNKNOWN
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_VMUTE,
                        deviceType,
                        false,
                        null,
                        client.getUuid(),
                        isMute,
                        false,
                        false,
                        false,
                        false,
                        null,
                        null,
                        false,
                        false,
                        null,
                        null,
                        true
                    ),
                    null
                )
            }
        }
        meetingActionHandler?.muteVideo(uuid, isMute, callBack)
    }

    /**
     * Sends a mute or unmute request to the member through muteAudioAdvice, after applying the
     * change locally when the client is the publisher. Unlike muteAudio, it records askMute or
     * askUnmute events, passes false as the message's last flag and never touches the
     * focus-restore record.
     */
    internal fun requestAudioMute(
        client: AMSDKMeetingClient, isMute: Boolean, callBack: AMSDKActionCallBack?, immediateSyncPublish: Boolean = true
    ) {
        val uuid = client.getUuid()
        val name = client.getName()
        AMSDKLogger.debug(LOG_TAG, "requestAudioMute $name $isMute")
        val param = mapOf(
            "to" to name,
            "topic" to "action",
            "level" to "info"
        )
        if (isMute) {
            AMSDKMonitor.event("conference", "askMute", param)
        } else {
            AMSDKMonitor.event("conference", "askUnmute", param)
        }
        if (client.isPublisher()) {
            mediaConnection?.setAudioEnable(!isMute)
            if (immediateSyncPublish) {
                val deviceType = (client as AMSDKInternalMeetingClient).getUser()?.getDeviceList()?.let {
                    if (!it.isNullOrEmpty()) it[0].getDeviceType() else AMSDKMeetingDevice.DEVICE_UNKNOWN
                } ?: AMSDKMeetingDevice.DEVICE_UNKNOWN
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_MUTE,
                        deviceType,
                        false,
                        null,
                        client.getUuid(),
                        false,
                        isMute,
                        false,
                        false,
                        false,
                        null,
                        null,
                        false,
                        false,
                        null,
                        null,
                        false
                    ),
                    null
                )
            }
        }
        meetingActionHandler?.muteAudioAdvice(uuid, isMute, callBack)
    }

    /**
     * Sends the server request first and then changes the publisher's microphone. With operation
     * "user" the focus-restore record is also updated. For example, a user who mutes during a
     * transient focus loss stores false, so the microphone stays off after the next gain.
     */
    internal fun muteAudio(
        client: AMSDKMeetingClient,
        isMute: Boolean,
        operation: String,
        callBack: AMSDKActionCallBack?,
        immediateSyncPublish: Boolean = true
    ) {

        val uuid = client.getUuid()
        val name = client.getName()
        AMSDKLogger.debug(LOG_TAG, "muteAudio $name $isMute $operation")
        val param =
            mapOf(
                "to" to name,
                "topic" to "action",
                "level" to "info",
                "operation" to operation
            )
        if (isMute) {
            AMSDKMonitor.event("conference", "mute", param)
        } else {
            AMSDKMonitor.event("conference", "unmute", param)
        }
        if (operation == "user") {
            autoAdjustAudioEnableRecord = !isMute
        }
        meetingActionHandler?.muteAudio(uuid, isMute, callBack)
        if (client.isPublisher()) {
            mediaConnection?.setAudioEnable(!isMute)
            if (immediateSyncPublish) {
                val deviceType = (client as AMSDKInternalMeetingClient).getUser()?.getDeviceList()?.let {
                    if (!it.isNullOrEmpty()) it[0].getDeviceType() else AMSDKMeetingDevice.DEVICE_UNKNOWN
                } ?: AMSDKMeetingDevice.DEVICE_UNKNOWN
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_MUTE,
                        deviceType,
                        false,
                        null,
                        client.getUuid(),
                        false,
                        isMute,
                        false,
                        false,
                        false,
                        null,
                        null,
                        false,
                        false,
                        null,
                        null,
                        true
                    ),
                    null
                )
            }
        }
    }

    /**
     * Internal clients are stopped only while they are receiving, and other clients always. The
     * recorded receive state is not updated here, unlike in enableVideo.
     */
    internal fun stopRemotePlay(client: AMSDKMeetingClient) {
        if (client is AMSDKInternalMeetingClient) {
            if (client.receiveVideoStatus()) {
                mediaConnection?.streamVideo(client.getUuid(), false)
            }
        } else {
            mediaConnection?.streamVideo(client.getUuid(), false)
        }

    }

    private fun startRemotePlay(client: AMSDKMeetingClient) {
        if (client is AMSDKInternalMeetingClient) {
            if (!client.receiveVideoStatus()) {
                mediaConnection?.streamVideo(client.getUuid(), true)
            }
        } else {
            mediaConnection?.streamVideo(client.getUuid(), true)
        }
    }


    /**
     * A client that is not internal fails with UNEXPECTED_STATUS. An offline client has its
     * ringing cancelled first. Hanging up the publisher releases the whole meeting locally without
     * invoking callBack or onMeetingFinish. Any other client is hung up through the action
     * handler.
     */
    internal fun hangUp(client: AMSDKMeetingClient, callBack: AMSDKActionCallBack?) {
        val internalClient = client as? AMSDKInternalMeetingClient ?: run {
            callBack?.onFailed(
                AMSDKErrorCode.UNEXPECTED_STATUS.name, "client illegal with type ${client.javaClass}"
            )
            return
        }
        if (!client.isOnline()) {
            memberManager.cancelRingingStatus(internalClient)
        }
        if (client.isPublisher()) {
            AMSDKMonitor.getDelegate().checkAndPrintJoinProcess("meetingFinish")
            releaseMeetingManager()
        } else {
            AMSDKMonitor.action("conference", "hangupInConference",
                    mapOf("callee" to internalClient.getName(), "level" to "info"))
            meetingActionHandler?.hangUp(internalClient, callBack)
        }
    }

    /**
     * The ringing state is set before the request is made. On failure it is cancelled after the
     * caller's callback runs. Success is passed on unchanged.
     */
    internal fun call(client: AMSDKMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?) {
        val internalClient = client as? AMSDKInternalMeetingClient ?: run {
            callBack?.onFailed(
                AMSDKErrorCode.UNEXPECTED_STATUS.name, "client illegal with type ${client.javaClass}"
            )
            return
        }
        memberManager.onStartCallRinging(internalClient)
        AMSDKMonitor.action("conference", "callInConference",
                mapOf("callee" to internalClient.getUuid(), "level" to "info"))
        meetingActionHandler?.call(internalClient, type, object : AMSDKActionCallBack {
            override fun onFailed(errCode: String, errorMsg: String?) {
                callBack?.onFailed(errCode, errorMsg)
                this@AMSDKMeetingManagerImpl.memberManager.cancelRingingStatus(internalClient)
            }

            override fun onSuccess() {
                callBack?.onSuccess()
            }

        })
    }


    // --------------------- monitor ------------------
    private fun startJoinRoomTimeoutTask() {
        // Cancels any earlier timeout before arming a new one, so at most one is pending. After
        // 60000 ms on the main thread, a meeting that is still not joined ends as
        // JOIN_MEETING_TIMEOUT. The timeout report is sent after that ending.
        AMSDKLogger.debug(LOG_TAG, "[${this.hashCode()}] startJoinRoomTimeoutTask")
        joinRoomTask?.cancel()
        joinRoomTask = AMSDKSchedulerUtils.scheduleMainForTask({
            if (!isMeetingJoined()) {
                dispatcherLeaveRoom(InternalLeaveCode.CODE_JOIN_TIMEOUT, null, "join meeting timeout")
                reportTimeOutError()
            }
        }, 60000L)
    }

    private fun stopJoinRoomTimeoutTask() {
        AMSDKLogger.debug(LOG_TAG, "[${this.hashCode()}] stopJoinRoomTimeoutTask")
        // The task is set to null even when it had already been cancelled, so a later start never
        // cancels a stale task.
        joinRoomTask?.apply {
            if (!this.isCanceled) {
                this.cancel()
            }
            joinRoomTask = null
        }
    }

    /**
     * Because it runs after the timeout ending, isEnteringMeeting is always "0" in this report.
     */
    private fun reportTimeOutError() {
        val errorInfo = HashMap<String, String>()
        setBaseConferenceInfoForError(errorInfo)
        errorInfo["errMsg"] = "timeout"

        AMSDKMonitor.error("conference", "signalError", errorInfo)
    }

    /**
     * Callers may overwrite these entries afterwards, as onDisconnect does with the level.
     */
    private fun setBaseConferenceInfoForError(errorInfo: HashMap<String, String>) {
        errorInfo["level"] = "error"
        errorInfo["module"] = "conference"
        errorInfo["isEnteringMeeting"] = if (isMeetingJoined()) "1" else "0"
    }

    /**
     * The connection is always called on the main thread. From another thread the call is posted,
     * and mediaConnection is read when the post runs, so a release in between makes it a no-op.
     */
    fun changeAudioOutput(audioDevice: AMRTCAudioManager.AudioDevice?) {
        if (AMSDKSchedulerUtils.isInMainThread()) {
            mediaConnection?.changeAudioOutputDevice(audioDevice)
        } else {
            AMSDKSchedulerUtils.scheduleMain { mediaConnection?.changeAudioOutputDevice(audioDevice) }
        }
    }

    companion object {
        private const val LOG_TAG = "AMSDKMeetingManager"

        /**
         * Only the exact upper-case strings DISCONNECTED and WEAK are recognized. Any other value
         * counts as NORMAL.
         */
        internal fun convertNetStatus(netStatus: String): AMSDKNetworkStatus {
            return when {
                // DISCONNECTED
                netStatus == "DISCONNECTED" -> {
                    AMSDKNetworkStatus.DISCONNECT
                }
                netStatus == "WEAK" -> {
                    AMSDKNetworkStatus.WEAK
                }
                else -> {
                    AMSDKNetworkStatus.NORMAL
                }
            }
        }

        /**
         * Grades 0 through 5 map one-to-one. Any other value, such as -1 or 6, gives
         * DEFAULT_NETWORK_QUALITY.
         */
        internal fun convertNetQuality(netGrade: Int): AMSDKNetworkQuality {
            return when (netGrade) {
                0 -> {
                    AMSDKNetworkQuality.GRADE_ZERO
                }
                1 -> {
                    AMSDKNetworkQuality.GRADE_ONE
                }
                2 -> {
                    AMSDKNetworkQuality.GRADE_TWO
                }
                3 -> {
                    AMSDKNetworkQuality.GRADE_THREE
                }
                4 -> {
                    AMSDKNetworkQuality.GRADE_FOUR
                }
                5 -> {
                    AMSDKNetworkQuality.GRADE_FIVE
                }
                else -> {
                    AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY
                }
            }
        }

        /**
         * DISCONNECT always gives GRADE_ZERO. NORMAL raises a grade below the default up to the
         * default. WEAK caps a grade at or above the default to GRADE_TWO and keeps lower grades.
         * For example, WEAK with grade 5 gives GRADE_TWO. The when has no else, so
         * AMSDKNetworkStatus can only hold these three values.
         */
        private fun checkNetWorkQuality(netGrade: Int, netStatus: AMSDKNetworkStatus): AMSDKNetworkQuality {
            return when (netStatus) {
                AMSDKNetworkStatus.DISCONNECT -> {
                    AMSDKNetworkQuality.GRADE_ZERO
                }
                AMSDKNetworkStatus.NORMAL -> {
                    val quality = convertNetQuality(netGrade)
                    if (quality < AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY) {
                        AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY
                    } else {
                        quality
                    }
                }
                AMSDKNetworkStatus.WEAK -> {
                    val quality = convertNetQuality(netGrade)
                    if (quality >= AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY) {
                        AMSDKNetworkQuality.GRADE_TWO
                    } else {
                        quality
                    }
                }
            }
        }
    }

}

// This file reads these Kotlin properties in getter form; each getter returns the property as is.
private fun AMSDKMeetingManagerImpl.getPublisherClient() = publisherClient
private fun AMSDKMeetingManagerImpl.isMCU() = isMCU
private fun AMSDKMeetingManagerImpl.isSharingScreen() = isSharingScreen
private fun AMSDKMonitor.getDelegate() = delegate
/**
 * Installs the app callback that meetingCallback forwards to. joinMeeting calls it before
 * initialization begins.
 */
private fun AMSDKMainThreadCallBack.setDelegate(callback: AMSDKMeetingCallBack) { delegate = callback }
private fun AMSDKInternalMeetingConfigs.getCommonConfig() = commonConfig
private fun IAMSDKBaseMeetingConfig.getCommonConfig() = commonConfig
private fun AMSDKInternalMeetingConfigs.getAppContext() = appContext
private fun AMSDKInternalMeetingConfigs.isMcu() = isMcu
private fun AMSDKInternalMeetingConfigs.isWebSocketMeetingController() = isWebSocketMeetingController
private fun AMSDKInternalMeetingConfigs.getMonitorScreenStatusForCamera() = monitorScreenStatusForCamera
private fun AMSDKInternalMeetingConfigs.getEnableBeautify() = enableBeautify
private fun AMSDKInternalMeetingConfigs.setEnableBeautify(enable: Boolean) { enableBeautify = enable }
private fun AMSDKInternalMeetingConfigs.getMeetingInitializer() = meetingInitializer
/**
 * initMeeting stores the running initializer through this setter, and releaseMeetingManager reads
 * it back to cancel it.
 */
private fun AMSDKInternalMeetingConfigs.setMeetingInitializer(initializer: AMSDKMeetingInitializer?) { meetingInitializer = initializer }
private fun AMSDKInternalMeetingConfigs.getAppointmentId() = appointmentId
private fun AMSDKInternalMeetingConfigs.getWsUserToken() = wsUserToken
private fun AMSDKInternalMeetingConfigs.getSelfUuid() = selfUuid
private fun AMSDKInternalMeetingConfigs.getOkHttpClient() = okHttpClient
private fun AMSDKInternalMeetingConfigs.getMeetingInfo() = meetingInfo
private fun AMSDKInternalMeetingConfigs.getMeetingInfoStr() = meetingInfoStr
private fun AMSDKInternalMeetingConfigs.getMasterUserId() = masterUserId
private fun AMSDKInternalMeetingConfigs.getMasterMemberUUID() = masterMemberUUID
private fun AMSDKCommonMeetingConfig.getContext() = context
private fun AMSDKCommonMeetingConfig.getMeetingUuid() = meetingUuid
private fun AMSDKCommonMeetingConfig.getMeetingCode() = meetingCode
private fun AMSDKCommonMeetingConfig.getElgBase() = elgBase
private fun AMSDKCommonMeetingConfig.getDefaultSpeakerOpen() = defaultSpeakerOpen
private fun AMSDKCommonMeetingConfig.getSupportVideo() = supportVideo
private fun AMSDKCommonMeetingConfig.getDefaultCameraOpen() = defaultCameraOpen
private fun AMSDKCommonMeetingConfig.getEnableAecDump() = enableAecDump
private fun AMSDKCommonMeetingConfig.getDataChannel() = dataChannel
private fun AMSDKCommonMeetingConfig.getAecDumpFileLimitSize() = aecDumpFileLimitSize
private fun AMSDKCommonMeetingConfig.getAecDumpFilePath() = aecDumpFilePath
private fun AMSDKCommonMeetingConfig.getJoinType() = joinType
private fun AMSDKCommonMeetingConfig.getConnectionMode() = connectionMode
private fun AMSDKCommonMeetingConfig.getLoggerPrinter() = loggerPrinter
private fun AMSDKCommonMeetingConfig.getAutoAdjustAudioFocus() = autoAdjustAudioFocus
private fun AMSDKCommonMeetingConfig.getDefaultMuteAudio() = defaultMuteAudio
private fun AMSDKCommonMeetingConfig.getClientType() = clientType
private fun AMSDKWSSJoinConfig.getMemberUuid() = memberUuid
private fun AMSDKMeetingInitializer.InitializeResult.getMessageChannel() = messageChannel
private fun AMSDKMeetingInitializer.InitializeResult.getBizParams() = bizParams
private fun AMSDKMeetingInitializer.InitializeResult.getMeetingActionHandler() = meetingActionHandler
private fun AMSDKMeetingInitializer.InitializeResult.getMediaConfigs() = mediaConfigs
private fun AMSDKMeetingClient.getUuid() = uuid
private fun AMSDKMeetingClient.getUserId() = userId
private fun AMSDKMeetingClient.getName() = name
private fun AMSDKMeetingClient.getClientType() = clientType
private fun AMSDKMeetingClient.getNetworkStatus() = networkStatus
private fun AMSDKMeetingClient.isPublisher() = isPublisher
private fun AMSDKMeetingClient.isOnline() = isOnline
private fun AMSDKMeetingClient.isVideoOn() = isVideoOn
private fun AMSDKMeetingClient.isHost() = isHost
private fun AMSDKInternalMeetingClient.getUser() = user
/**
 * handleSubscribe attaches a subscribed remote stream to its client through this setter.
 */
private fun AMSDKInternalMeetingClient.setMediaStream(stream: AMRTCMediaStream?) { mediaStream = stream }
private fun AMSDKUser.getDeviceList() = deviceList
private fun AMSDKMeetingDevice.getDeviceType() = deviceType
private fun AMSDKDeviceMsg.getUuid() = uuid
private fun AMSDKDeviceMsg.getDeviceType() = deviceType
private fun AMSDKDeviceMsg.getDeviceMsgType() = deviceMsgType
private fun AMSDKDeviceMsg.getMute() = mute
private fun AMSDKDeviceMsg.getVmute() = vmute
private fun AMSDKMuteRequest.getOriginMemberUUID() = originMemberUUID
private fun AMSDKMuteRequest.getTargetMemberUUID() = targetMemberUUID
private fun AMSDKMuteRequest.getMute() = mute
private fun AMSDKChatMessage.getOriginMemberUUID() = originMemberUUID
