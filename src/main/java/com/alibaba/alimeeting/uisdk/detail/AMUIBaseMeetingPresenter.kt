/*
 * Base presenter that creates the meeting SDK manager, joins a meeting and relays SDK events to
 * the meeting view and to the callback held by the session's join config. startMeeting creates the
 * manager and keeps it in meetingManager, joins with a private delegate callback, and registers a
 * media-device callback. The remaining methods read or drive that manager and the device manager.
 * The delegate keeps online and offline uuid lists of real participants and reports their sizes
 * back through onMemberCountsChanged, which feeds the member-count properties. Meeting status and
 * save-traffic changes are also posted through AMUIEventManager.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.content.Context
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.mvp.AMUIRxPresenter
import com.alibaba.alimeeting.uisdk.detail.utils.isTogetherItem
import com.alibaba.alimeeting.uisdk.detail.utils.toUIErrorCode
import com.alibaba.alimeeting.uisdk.detail.utils.toUIFinishCode
import com.alibaba.alimeeting.uisdk.detail.utils.toUIStatusCode
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.AMSDKShareScreenStatus
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.device.AMSDKMediaDevice
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.api.device.AMSDKMediaDeviceTransportType
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase
import kotlin.properties.Delegates

/**
 * 加入会议基类
 */
abstract class AMUIBaseMeetingPresenter<View> : AMUIRxPresenter<View>(),
    AMUIMeetingMemberCountsChangeListener,
    AMUIMeetingViewProvider {

    /**
     * 会议SDK操作类
     */
    var meetingManager: AMSDKMeetingManager? = null
        private set

    /**
     * Filled lazily by getEglBase and reused on later calls.
     */
    var localEglBase: AMSDKEglBase? = null

    /**
     * 当前会议，已上线成员数量
     */
    private var onlineClientCounts: Int = 0

    /**
     * 当前会议，已离线成员数量
     */
    private var offlineClientCounts: Int = 0

    /**
     * 是否省流量
     */
    var saveTrafficStatus: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            // Posts only on an actual change: setting false while already false posts nothing, and
            // setting true from false posts true once.
            AMUIEventManager.instance()?.postSaveTrafficOpenStatus(newValue)
        }
    }

    /**
     * 开始加入会议
     */
    fun startMeeting(context: Context, builder: AMSDKMeetingConfig.Builder): AMSDKMeetingManager {
        // The same manager instance is stored, joined and returned; the return inside the lambda
        // also exits startMeeting directly.
        AMSDKMeetingManager.create().also {
            // Stored before joinMeeting, so publisherClient, isMeetingJoined and isMcu query this
            // manager from then on.
            meetingManager = it
            AMUISDKLogger.recordProcess("meeting.ui.invokeMeetingSDK")
            // meetingCallBack is read once here, and its getter builds a new delegate on every
            // read, so the member lists for this meeting live only in the instance passed here.
            it.joinMeeting(
                builder.build(),
                meetingCallBack
            )

            // Registers whatever mediaDeviceChangeCallBack returns; the default
            // AMUIDeviceChangeCallBack ignores all events, so subclasses override the property to
            // react.
            AMSDKDeviceManager.getManager(context).addMediaDeviceChangeCallBack(
                mediaDeviceChangeCallBack
            )

            return it
        }
    }

    /**
     * Called by the delegate after each member-list update with its list sizes; these values back
     * allMemberCount, onlineMemberCount and offlineMemberCount.
     */
    override fun onMemberCountsChanged(onlineCounts: Int, offlineCounts: Int) {
        this.onlineClientCounts = onlineCounts
        this.offlineClientCounts = offlineCounts
    }

    /**
     * 会议回调
     */
    open val meetingCallBack: AMSDKMeetingCallBack
        get() = AMUIDelegateMeetingCallBack(this, this)

    /**
     * Forwards SDK events to the view from viewProvider and, for some events, to the meeting
     * callback of the current join config, while tracking which participants are online or
     * offline.
     */
    private class AMUIDelegateMeetingCallBack(
        var viewProvider: AMUIMeetingViewProvider,
        var listener: AMUIMeetingMemberCountsChangeListener?
    ) : AMSDKMeetingCallBack() {

        // Set on REJOINING and cleared on the next JOINED, so the rejoined log is written once per
        // reconnection.
        private var isLastRejoining: Boolean = false

        // Holds uuids of counted participants; a uuid sits in at most one of the two lists,
        // because checkClientStatus moves it between them.
        private val onlineClientUuIds = arrayListOf<String>()

        private val offlineClientUuIds = arrayListOf<String>()

        // May be null, in which case each event skips the view but still reaches the external
        // callback where that event calls one.
        private fun getView() = viewProvider.getMeetingView()

        // The leave dialog clears the session's join config before the SDK's finish arrives, so
        // the finish goes to the callback of the config this meeting was joined with.
        private val joinCallBack = AMUISessionManager.getCurJoinConfig()?.meetingCallBack


        // The view is notified before the external callback of the current join config.
        override fun onMeetingJoined() {
            getView()?.onMeetingJoined()
            val meetingCallBack = AMUISessionManager.getCurJoinConfig()?.meetingCallBack
            meetingCallBack?.onMeetingJoined()
        }

        override fun onReceiveMeetingCommand(command: String?) {

        }

        override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
            getView()?.onStreamStatusChange(client, streamActive)

        }

        override fun onShareScreenStatusChange(status: AMSDKShareScreenStatus) {
            getView()?.onShareScreenStatusChange(status)
        }

        override fun onShareScreenError(code: String, msg: String?) {
            getView()?.onShareScreenError(code, msg)
        }

        override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) {
            // The external callback runs first, falling back to the one captured at construction;
            // an exception from it is only printed, so the view still receives the finish.
            try {
                (AMUISessionManager.getCurJoinConfig()?.meetingCallBack ?: joinCallBack)?.onMeetingFinished(
                    code.toUIFinishCode()
                    , reason
                )
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
            getView()?.onMeetingFinish(code, reason)
        }

        override fun onChannelMessage(msg: String) {
            getView()?.onChannelMessage(msg)
        }

        override fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) {
            getView()?.onChatMessage(msg, client)
        }


        override fun onReceiveAudioMute(requester: AMSDKMeetingClient, mute: Boolean) {
            getView()?.onReceiveAudioMuteRequest(requester, mute)
        }


        override fun onError(code: AMSDKErrorCode, reason: String?) {
            // Only SDK codes that map to a UI code reach onJoinMeetingError; the view receives
            // every error.
            code.toUIErrorCode()?.let { uiCode ->
                AMUISessionManager.getCurJoinConfig()?.meetingCallBack?.onJoinMeetingError(
                    uiCode
                    , reason
                )
            }
            getView()?.onError(code, reason)
        }

        override fun onClientListChange(
            list: List<AMSDKMeetingClient>
            , event: AMSDKClientListEvent
        ) {
            // Each listed client is merged into the uuid lists before the sizes are reported, so
            // the listener and the view see counts that already include this batch.
            list.forEach {
                checkClientStatus(it)
            }
            listener?.onMemberCountsChanged(onlineClientUuIds.size, offlineClientUuIds.size)
            getView()?.onClientListChange(
                list
                , event
                , onlineClientUuIds.size
                , offlineClientUuIds.size
            )
        }

        // Counts only meeting rooms and users that are not together items; screen shares and other
        // client types stay out of both lists.
        private fun isValidateUser(client: AMSDKMeetingClient): Boolean {
            return !client.isTogetherItem()
                    && (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM
                    || client.clientType == AMSDKClientType.TYPE_USER)
        }

        // Moves a client's uuid to the list matching isOnline and skips duplicates. Example: if A
        // comes online, the lists become [A]/[] and the counts 1/0; a later offline update for A
        // gives []/[A] and 0/1.
        private fun checkClientStatus(client: AMSDKMeetingClient) {
            if (!isValidateUser(client)) {
                return
            }

            val clientUUid = client.uuid
            if (client.isOnline) {
                // 在线成员
                if (!onlineClientUuIds.contains(clientUUid)) {
                    onlineClientUuIds.add(clientUUid)
                }
                if (offlineClientUuIds.contains(clientUUid)) {
                    offlineClientUuIds.remove(clientUUid)
                }
            } else {
                // 离线成员
                if (!offlineClientUuIds.contains(clientUUid)) {
                    offlineClientUuIds.add(clientUUid)
                }
                if (onlineClientUuIds.contains(clientUUid)) {
                    onlineClientUuIds.remove(clientUUid)
                }

            }
        }

        override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {

            // Only an online event updates the lists; other events are forwarded with the counts
            // unchanged.
            if (event == AMSDKStatusEvent.STATUS_ONLINE) {
                // A screen-share client whose uuid contains "mixing" returns here, so neither the
                // view nor the external callback hears of it.
                if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE
                    && client.uuid.contains("mixing")
                ) {
                    return
                }
                checkClientStatus(client)
                listener?.onMemberCountsChanged(onlineClientUuIds.size, offlineClientUuIds.size)
            }

            getView()?.onClientStatusChange(
                client
                , event
                , onlineClientUuIds.size
                , offlineClientUuIds.size
            )

            val meetingCallBack = AMUISessionManager.getCurJoinConfig()?.meetingCallBack

            // toUIStatusCode may yield null, and then the external callback is not called.
            meetingCallBack?.let { it ->
                val uiEvent = client.toUIStatusCode(event)
                uiEvent?.let { statusEvent -> it.onClientStatusChanged(client, statusEvent) }
            }
        }

        override fun onWhistlingNoiseStatusChange() {
            getView()?.onWhistlingNoiseStatusChange()


        }

        // Every status is posted through AMUIEventManager after the rejoin bookkeeping; only a
        // REJOINING followed by JOINED writes the process logs.
        override fun onMeetingStatusChange(status: AMSDKMeetingStatus) {
            if (status == AMSDKMeetingStatus.STATUS_REJOINING) {
                this.isLastRejoining = true
                AMUISDKLogger.recordProcess("meeting.ui.rejoining")
            } else if (status == AMSDKMeetingStatus.STATUS_JOINED && isLastRejoining) {
                AMUISDKLogger.recordProcess("meeting.ui.rejoined")
                isLastRejoining = false
            }

            AMUIEventManager.instance()?.postMeetingStatus(status)
        }
    }

    open fun enableSpeaker(context: Context, open: Boolean) {
        AMSDKDeviceManager.getManager(context).enableSpeaker(open)
    }

    /**
     * 手动静音，关闭麦克风
     */
    open fun muteAudio(mute: Boolean) {
        // Does nothing before startMeeting, because meetingManager is still null.
        meetingManager?.publisherClient?.muteAudio(mute, null)
    }

    /**
     * 切换前后摄像头
     */
    open fun switchCamera(context: Context) {
        AMSDKDeviceManager.getManager(context).switchCamera()
    }

    /**
     * 获取基础eglbase(本地使用)
     */
    fun getEglBase(): AMSDKEglBase {
        // Created once and then reused. If the constructor throws, the exception is printed and a
        // NullPointerException is thrown instead, so callers never get null.
        if (localEglBase == null) {
            try {
                localEglBase = AMSDKEglBase()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return localEglBase ?: throw NullPointerException()
    }

    /**
     * Sum of the last counts the delegate reported; zero before any member update.
     */
    val allMemberCount: Int
        get() = onlineClientCounts + offlineClientCounts

    val onlineMemberCount: Int
        get() = onlineClientCounts

    val offlineMemberCount: Int
        get() = offlineClientCounts


    fun isSpeakerOn(context: Context): Boolean =
        AMSDKDeviceManager.getManager(context).isSpeakerEnabled()


    val publisherClient
        get() = meetingManager?.publisherClient

    /**
     * 判断本人麦克风是否打开
     */
    fun isMicrophoneOn() = meetingManager?.publisherClient?.isAudioOn ?: true


    /**
     * REJOINING counts as joined; with no manager or no status the answer is false.
     */
    fun isMeetingJoined() =
        meetingManager?.status?.let {
            it == AMSDKMeetingStatus.STATUS_REJOINING
                    || it == AMSDKMeetingStatus.STATUS_JOINED
        } ?: false


    /**
     * False until startMeeting has created the manager.
     */
    fun isMcu() = meetingManager?.isMCU ?: false

    open val mediaDeviceChangeCallBack: AMSDKMediaDeviceChangeCallback
        get() = AMUIDeviceChangeCallBack()

    /**
     * Maps each audio output change to an AMUIAudioDeviceType and hands it to
     * onAudioOutputChanged; subclasses implement only that method.
     */
    abstract class MediaDeviceChangeCallbackTemplate(private val appContext: Context) :
        AMSDKMediaDeviceChangeCallback {
        // Null only until the first output change, which makes firstTime true exactly once.
        private var currentAudioDevice: AMUIAudioDeviceType? = null

        override fun onMediaDeviceChange(isAdd: Boolean, device: AMSDKMediaDevice) {
        }

        override fun onVideoInputDeviceChanged(device: AMSDKMediaDevice) {

        }

        override fun onAudioOutputDeviceChanged(device: AMSDKMediaDevice) {
            // True only for the first output change this instance sees.
            val firstTime = currentAudioDevice == null
            // Checked in order: Bluetooth, then USB reported as WIRED_HEADSET, then the speaker
            // flag, else earpiece. A USB device with the speaker enabled still maps to
            // WIRED_HEADSET.
            when {
                device.transportType == AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BLUETOOTH -> {
                    currentAudioDevice = AMUIAudioDeviceType.BLUETOOTH

                }
                device.transportType == AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_USB -> {
                    currentAudioDevice = AMUIAudioDeviceType.WIRED_HEADSET
                }
                AMSDKDeviceManager.getManager(appContext).isSpeakerEnabled() -> {
                    currentAudioDevice = AMUIAudioDeviceType.SPEAKER_PHONE
                }
                else -> {
                    currentAudioDevice = AMUIAudioDeviceType.EARPIECE
                }
            }
            // Always non-null here, since every branch above assigns it.
            currentAudioDevice?.let {
                onAudioOutputChanged(it, firstTime)
            }
        }


        val curAudioDevice: AMUIAudioDeviceType?
            get() = currentAudioDevice

        abstract fun onAudioOutputChanged(audioDeviceType: AMUIAudioDeviceType, firstTime: Boolean)
    }

    /**
     * Default device callback; every event is ignored.
     */
    class AMUIDeviceChangeCallBack : AMSDKMediaDeviceChangeCallback {
        override fun onMediaDeviceChange(isAdd: Boolean, device: AMSDKMediaDevice) {
        }

        override fun onVideoInputDeviceChanged(device: AMSDKMediaDevice) {

        }

        override fun onAudioOutputDeviceChanged(device: AMSDKMediaDevice) {
        }

    }
}
