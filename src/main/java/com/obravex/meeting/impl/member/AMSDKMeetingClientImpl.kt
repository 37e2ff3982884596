/*
 * Models one meeting participant on the client: a local publisher, a remote member, an MCU mixed
 * feed or a screen share. It combines an optional user record, an optional RTC media stream and a
 * private status holder. Device and user messages enter through the two updateDeviceState
 * overloads, which update both the status holder and the user's device list. Derived properties
 * such as isOnline, isVideoOn and isStreamReady read that status for ordinary members, but depend
 * on whether a stream is attached for MCU and screen-share feeds. Actions look up the owning
 * manager by managerHashCode on every call, and the remembered render canvas is replayed onto each
 * newly assigned stream.
 */
package com.obravex.meeting.impl.member

import android.text.TextUtils

import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKVideoCanvas
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.status.AMSDKCallState
import com.obravex.meeting.impl.utils.AMSDKActionMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

internal class AMSDKMeetingClientImpl : AMSDKInternalMeetingClient {

    companion object {
        private const val TAG = "AMSDKMeetingClient"
        /**
         * Minimum gap, 5000 ms, between two corrective muteVideoInternal calls in
         * updateMeetingDeviceVmuteStatus. Mismatching vmute messages arriving within 5 s of the
         * last correction are ignored.
         */
        private const val SYNC_VIDEO_STATUS_MIN_INTERVAL = 1000 * 5L
    }

    /**
     * Filled by the secondary constructors from the stream id or the user uuid, and empty when
     * neither exists; isHost matches on it.
     */
    override var uuid: String = ""
    /**
     * Set by addMeetingDevice and reset to 0 when the last device goes away, or when an MCU feed
     * receives an offline message.
     */
    override var joinTime = 0L
        private set
    private var lastSyncVideoStatusTime = 0L
    /**
     * Only stored and reported back through receiveVideoStatus; no logic in this class reads it.
     */
    private var currentVideoReceiveState: Boolean = false
    /**
     * Defaults to true. While false, isVideoOn and isVideoStreamEnabled report false whatever the
     * status says.
     */
    private var receiveRemoteStream: Boolean = true

    override var extraData: Any? = null
    override var user: AMSDKUser? = null
    /**
     *  是否是 RTC 侧通过 online 判断的在线状态
     */
    private var isRTCOnlineInternal: Boolean = false

    /**
     * 是否是 PSTN 在线状态，由设备消息中的 isPSTNOnline 更新
     */
    private var isPSTNOnlineInternal: Boolean = false

    override val isPublisher: Boolean
    private val isMcuFeed: Boolean
    override var isScreenShare: Boolean
    /**
     * Key used with AMSDKInstanceHolder.getManager; every manager-dependent property and action
     * fails softly when the lookup returns null.
     */
    private val managerHashCode: Int

    private var mMediaStream: AMRTCMediaStream? = null
    /**
     * The attached flag and the remembered canvas let the mediaStream setter replay the view onto
     * a replaced stream.
     */
    private var isVideoCanvasAttached: Boolean = false
    private var videoCanvas: AMSDKVideoCanvas? = null

    /**
     * Holds every status flag read by the derived properties; it is private and is only changed
     * through this class.
     */
    private var combinedStatus = AMSDKClientStatus()

    /**
     * isSelf is forwarded as isPublisher. Assigning mediaStream goes through the setter, which
     * only stores the stream here, because no canvas is attached yet and decoding is not resumed.
     */
    internal constructor(managerHashCode: Int, mediaStream: AMRTCMediaStream?, isSelf: Boolean = false, isMcuFeed: Boolean, isScreenShare: Boolean) :
            this(managerHashCode, null as AMSDKUser?, isSelf, isMcuFeed, isScreenShare) {
        this.mediaStream = mediaStream
        this.uuid = mediaStream?.streamId ?: ""
    }

    /**
     * Builds a client with no stream; uuid comes from the user and both feed flags are false.
     */
    internal constructor(managerHashCode: Int, user: AMSDKUser?, isSelf: Boolean) :
            this(managerHashCode, user, isSelf, false, false) {
        this.uuid = user?.uuid ?: ""
    }

    override val userId: String? get() {
        return user?.userId
    }

    override fun updateUser(user: AMSDKUser) {
        this.user = user
    }

    /**
     * The setter stores the new stream before replaying the canvas, so playWithView targets the
     * new stream. The old stream is not told to stop playing on the canvas.
     */
    override var mediaStream: AMRTCMediaStream?
        get() = mMediaStream

        set(mediaStream) {
        AMSDKLogger.debug(TAG, "user(${this.uuid} ${this.name}, ${this.hashCode()}, publisher:$isPublisher) setMediaStream null(${mediaStream == null}) lastStream null(${this.mMediaStream == null})")
        this.mMediaStream = mediaStream
        if (isVideoCanvasAttached) {
            addRenderView(videoCanvas)
        }

        // update stream decoding after stream updated
        if (combinedStatus.decodingResumed) {
            mMediaStream?.resumeVideo()
        }
    }

    override fun receiveVideoStatus(): Boolean {
        return currentVideoReceiveState
    }

    override fun updateReceiveVideoStatus(status: Boolean) {
        currentVideoReceiveState = status
    }

    override fun updateReceiveRemoteStream(enable: Boolean) {
        receiveRemoteStream = enable
    }

    override fun streamDecoding(): Boolean {
        return combinedStatus.decodingResumed
    }

    /**
     * Reports false when the manager is missing, host mode is off, or the host manager does not
     * list this uuid.
     */
    override val isHost: Boolean get() {
        return AMSDKInstanceHolder.getManager(managerHashCode)?.run {
            isHostEnabled && hostManager.isHostClient(this@AMSDKMeetingClientImpl.uuid)
        } ?: false
    }


    /**
     * Checks run in priority order. A client that is both an MCU feed and a screen share reports
     * TYPE_MCU, and the member type is consulted only when neither feed flag is set.
     */
    override val clientType: AMSDKClientType get() {
        return when {
            isMcuFeed -> {
                AMSDKClientType.TYPE_MCU
            }
            isScreenShare -> {
                AMSDKClientType.TYPE_SCREEN_SHARE
            }
            user?.memberType == AMSDKMemberType.MEMBER_MEETING_ROOM -> {
                AMSDKClientType.TYPE_MEETING_ROOM
            }
            else -> {
                AMSDKClientType.TYPE_USER
            }
        }
    }

    /**
     * Shares its flag with isMaster, so setting isCreator also changes isMaster.
     */
    override var isCreator: Boolean
        set(creator) {
        combinedStatus.isCreator = creator
    }

        get() {
        return combinedStatus.isCreator
    }

    override val isMaster: Boolean get() {
        return combinedStatus.isCreator
    }

    override val isRinging: Boolean get() {
        return combinedStatus.ringingStatus
    }

    /**
     * Read/write view of the same ringing flag that isRinging exposes.
     */
    override var isRing: Boolean
        get() = combinedStatus.ringingStatus
        set(isRing) {
        combinedStatus.ringingStatus = isRing
    }

    /**
     * MCU and screen-share feeds count as online whenever a stream is attached; other clients use
     * the status flag set by device and call-state messages.
     */
    override val isOnline: Boolean get() {
        return if (isMcuFeed || isScreenShare) {
            mMediaStream != null
        } else {
            combinedStatus.onlineStatus
        }
    }

    /**
     * All checks must pass. Example: status video on, remote stream receiving, an ordinary member,
     * the manager supports video and vmute is false gives true; the same case with vmute true
     * gives false. Feeds instead require an attached stream.
     */
    override val isVideoOn: Boolean get() {
        val remoteVideoEnabled = combinedStatus.isVideoOn
        if (!remoteVideoEnabled) {
            return false
        }

        if (!receiveRemoteStream) {
            return false
        }

        if (!isScreenShare && !isMcuFeed) {
            val manager = AMSDKInstanceHolder.getManager(managerHashCode)
            return (manager?.isSupportVideo() ?: false) && !(combinedStatus.vMuteStatus)
        } else {
            return mMediaStream != null
        }
    }

    /**
     * A talking flag is ignored while audio is muted, so a muted member never reports talking.
     */
    override val isTalking: Boolean get() {
        return if (isAudioOn) {
            combinedStatus.talkingStatus
        } else {
            false
        }
    }

    /**
     * For the publisher this follows isVideoOn, so it also reflects receiveRemoteStream and
     * manager video support; for others it is the raw vmute flag. getAttribute exposes it as a
     * string.
     */
    private fun isVideoMute(): Boolean {
        return if (isPublisher) {
            AMSDKLogger.debug(TAG, "publisher isVideoMute ${!isVideoOn}")
            !isVideoOn
        } else {
            combinedStatus.vMuteStatus
        }
    }

    override val isAudioOn: Boolean get() {
        return !combinedStatus.aMuteStatus
    }

    /**
     * Like isVideoOn, but it ignores the local isVideoOn flag and manager video support.
     */
    override val isVideoStreamEnabled: Boolean get() {
        if (!receiveRemoteStream) {
            return false
        }
        if (!isScreenShare && !isMcuFeed) {
            return !(combinedStatus.vMuteStatus)
        }
        return mMediaStream != null
    }

    /**
     * Feeds and the publisher are ready once a stream is attached; remote members rely on the flag
     * set by stream-ready device messages.
     */
    override val isStreamReady: Boolean get() {
        return if (isScreenShare || isMcuFeed || isPublisher) {
            mMediaStream != null
        } else {
            combinedStatus.streamReadyStatus
        }
    }

    override val isPSTNOnline: Boolean get() {
        return isPSTNOnlineInternal
    }

    override val isRTCOnline: Boolean get() {
        return isRTCOnlineInternal
    }

    override val roomType: String get() {
        return user?.roomType ?: "normal"
    }

    override val networkQuality: AMSDKNetworkQuality get() {
        return combinedStatus.networkQuality
    }

    /**
     * An offline client always reports DISCONNECT, whatever network status was last received.
     */
    override val networkStatus: AMSDKNetworkStatus get() {
        return if (!this.isOnline) {
            AMSDKNetworkStatus.DISCONNECT
        } else {
            combinedStatus.netStatus
        }
    }

    /**
     * The loop keeps overwriting the value, so the result is the type of the last device in the
     * list. An empty list or a missing user yields "UNKNOWN".
     */
    private fun getMeetingDeviceType(): String {
        var meetingDeviceType = AMSDKMeetingDevice.DEVICE_UNKNOWN
        user?.deviceList?.run {
            for (meetingDevice in this) {
                meetingDeviceType = meetingDevice.deviceType
            }
        }

        AMSDKLogger.debug(TAG, "getMeetingDeviceType ${this.name} ----" + meetingDeviceType)
        return when (meetingDeviceType) {
            AMSDKMeetingDevice.DEVICE_SATURN -> {
                "SATURN"
            }
            AMSDKMeetingDevice.DEVICE_MCU -> {
                "MCU"
            }
            AMSDKMeetingDevice.DEVICE_FREE_SWITCH -> {
                "FREESWITCH"
            }
            else -> {
                "UNKNOWN"
            }
        }
    }

    override val isMainSpeaker: Boolean get() {
        return this.combinedStatus.isMainSpeaker
    }

    override var mainSpeaker: Boolean
        get() = combinedStatus.isMainSpeaker
        set(mainSpeaker) {
        this.combinedStatus.isMainSpeaker = mainSpeaker
    }

    /**
     * The operation tag "user" is passed on to the manager.
     */
    override fun enableVideo(enable: Boolean, callback: AMSDKActionCallBack?) {
        enableVideoInternal(enable, "user", callback)
    }

    /**
     * Order matters. The local video flag is recorded, the manager is told, and decodingResumed is
     * set so later stream swaps honour it. Then the callback is delivered, and the current stream
     * is paused or resumed. With no manager nothing changes and the callback fails with
     * UNEXPECTED_STATUS.
     */
    override fun enableVideoInternal(enable: Boolean, operation: String, callback: AMSDKActionCallBack?) {
        val meetingManager = AMSDKInstanceHolder.getManager(managerHashCode)
        if (meetingManager != null) {
            AMSDKLogger.debug(TAG, "action enableVideo ${this.name} ${this.uuid}  $enable")
            combinedStatus.isVideoOn = enable
            meetingManager.enableVideo(this, operation, enable)
            combinedStatus.decodingResumed = enable
            if (isPublisher) {
                // For the publisher, enabling means unmuting, and the callback is passed on to the
                // manager's muteVideo rather than called here.
                muteVideoInternal(!enable, operation, callback)
            } else {
                // Remote clients need no server mute, so success is posted through
                // AMSDKSchedulerUtils.scheduleMain.
                AMSDKSchedulerUtils.scheduleMain({
                    callback?.onSuccess()
                })
            }
            if (enable) {
                mMediaStream?.resumeVideo()
            } else {
                mMediaStream?.pauseVideo()
            }
        } else {
            getMainThreadActionCallBack(callback)?.onFailed(AMSDKErrorCode.UNEXPECTED_STATUS.name, "get meeting manager failed")
        }
    }

    override fun muteAudio(mute: Boolean, callback: AMSDKActionCallBack?) {
        muteAudioInternal(mute, "user", callback)
    }

    /**
     * If the manager lookup fails, nothing happens and the callback is never invoked;
     * muteVideoInternal, call and hangup behave the same way.
     */
    override fun muteAudioInternal(mute: Boolean, operation: String, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG, "action muteAudio ${this.userId}  $mute")
        AMSDKInstanceHolder.getManager(managerHashCode)?.muteAudio(this, mute, operation, getMainThreadActionCallBack(callback))
    }

    /**
     * The publisher mutes itself directly, tagged "userAudioRequest". A request for a remote
     * member goes through the manager's requestAudioMute instead.
     */
    override fun requestAudioMute(mute: Boolean, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG, "action requestAudioMute ${this.userId}  $mute")
        if (isPublisher) {
            muteAudioInternal(mute, "userAudioRequest", callback)
        } else {
            AMSDKInstanceHolder.getManager(managerHashCode)?.requestAudioMute(this, mute, getMainThreadActionCallBack(callback))
        }
    }

    override fun muteVideo(mute: Boolean, callback: AMSDKActionCallBack?) {
        muteVideoInternal(mute, "user", callback)
    }


    override fun muteVideoInternal(mute: Boolean, operation: String, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG, "action muteVideo ${this.userId}  $mute")
        AMSDKInstanceHolder.getManager(managerHashCode)?.muteVideo(this, mute, operation, getMainThreadActionCallBack(callback))
    }



    override fun call(type: AMSDKCallType, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG, "action call ${this.userId} ")
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        manager?.call(this, type, getMainThreadActionCallBack(callback))
    }

    override fun hangup(callback: AMSDKActionCallBack?) {
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        manager?.hangUp(this, getMainThreadActionCallBack(callback))
    }

    /**
     * A null callback stays null; any other callback is wrapped in AMSDKActionMainThreadCallBack
     * before it reaches the manager.
     */
    private fun getMainThreadActionCallBack(actionCallBack: AMSDKActionCallBack?): AMSDKActionCallBack? {
        var finalCallBack: AMSDKActionCallBack? = actionCallBack
        actionCallBack?.let {
            finalCallBack = AMSDKActionMainThreadCallBack(it)
        }
        return finalCallBack
    }

    /**
     * A null canvas is ignored and the previous canvas is kept. A canvas given before any stream
     * exists is still remembered, so the mediaStream setter can attach it later.
     */
    override fun addRenderView(canvas: AMSDKVideoCanvas?) {
        AMSDKLogger.debug(TAG, "addRenderView ${this.name} canvas:${canvas != null}  released:${canvas?.isReleased} mediaStream:${this.mMediaStream != null}")
        canvas ?: return
        isVideoCanvasAttached = true
        videoCanvas = canvas
        mMediaStream?.playWithView(canvas)
    }

    /**
     * private:外部需要使用 removeRenderView(AMSDKVideoCanvas)
     */
    private fun removeRenderView() {
        AMSDKLogger.debug(TAG, "AMRTCMediaStream removeRenderView")
        // Does nothing when no canvas is remembered.
        val canvas = videoCanvas ?: return
        mMediaStream?.stopPlayWithView(canvas)
        videoCanvas = null
        isVideoCanvasAttached = false
    }

    /**
     * 移除视频画布
     * @param canvas 视频画布
     */
    override fun removeRenderView(canvas: AMSDKVideoCanvas?) {
        // Only the remembered canvas is forgotten. Any other canvas is just stopped on the current
        // stream, and the remembered canvas stays attached for future stream swaps.
        if (canvas == videoCanvas) {
            removeRenderView()
        } else {
            canvas?.run { mMediaStream?.stopPlayWithView(this) }
        }
    }

    override fun removeAllRenderView() {
        // The remembered canvas and the attached flag are left as they are, so assigning a new
        // stream later plays on that canvas again.
        mMediaStream?.stopAllPlayView()
    }


    override fun getAttribute(key: String): String? {
        // Known keys read local fields; "memberType" defaults to MEMBER_INNER and "roomType"
        // defaults to "normal".
        val value = when (key) {
            "memberType" -> (user?.memberType ?: AMSDKMemberType.MEMBER_INNER).innerCode.toString()
            "jobDesc" -> user?.jobDesc
            "deptName" -> user?.deptName
            "cellPhone" -> user?.cellPhone
            "deptNameSplit" -> user?.deptNameSplit
            "avatarUrl" -> user?.avatarUrl
            "roomId" -> user?.roomId
            "roomType" -> user?.roomType ?: "normal"
            "extensionPhone" -> user?.extensionPhone
            "userId" -> user?.userId
            "screenCode" -> user?.screenCode
            "streamUuid" -> this.mMediaStream?.streamId
            "deviceType" -> this.getMeetingDeviceType()
            "isVideoMute" -> this.isVideoMute().toString()
            else -> null
        }
        // A null or empty value, including every unknown key, falls back to the user's own
        // attribute lookup; with no user the result is null.
        if (TextUtils.isEmpty(value)) {
            return user?.getAttribute(key)
        }
        return value
    }

    override fun updateDeviceState(deviceMsg: AMSDKDeviceMsg) {
        // Message types not listed here change no device state, but the PSTN and RTC flags below
        // are still applied.
        when (deviceMsg.deviceMsgType) {
            AMSDKDeviceMsg.TYPE_ONLINE -> {
                addMeetingDevice(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_OFFLINE -> {
                removeMeetingDevice(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_MUTE -> {
                updateMeetingDeviceMuteStatus(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_VMUTE -> {
                updateMeetingDeviceVmuteStatus(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_TALKING -> {
                updateMeetingDeviceTalkingStatus(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_STREAM_READY -> {
                updateMeetingDeviceStreamStatus(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_NETWORK_QUALITY -> {
                updateDeviceNetworkQuality(deviceMsg)
            }
        }
        // The nullable flags overwrite state only when the message carries them; an absent value
        // keeps the previous one.
        if (deviceMsg.isPSTNOnline != null) {
            isPSTNOnlineInternal = deviceMsg.isPSTNOnline!!
        }
        if (deviceMsg.isRTCOnline != null) {
            isRTCOnlineInternal = deviceMsg.isRTCOnline!!
        }

        // stop ringing when a device is removed
        if (deviceMsg.deviceMsgType == AMSDKDeviceMsg.TYPE_OFFLINE) {
            combinedStatus.ringingStatus = false
        }
    }

    override fun updateDeviceState(userMsg: AMSDKUserMsg) {
        // Without a call state the status is left unchanged; otherwise six flags are overwritten
        // together.
        userMsg.callState?.let { combinedStatus.updateWithCallState(it) }
    }

    override fun kickFromConference() {
        // Clears ringing and the device list but leaves the online flag and joinTime untouched.
        combinedStatus.ringingStatus = false
        user?.deviceList?.clear()
    }

    override val name: String? get() {
        // MCU feeds have no user, so their stream id serves as the name.
        return if (isMcuFeed) {
            this.mMediaStream?.streamId
        } else {
            user?.name
        }
    }


    private fun updateDeviceNetworkQuality(deviceMsg: AMSDKDeviceMsg) {
        // Missing values fall back to NORMAL and DEFAULT_NETWORK_QUALITY rather than keeping the
        // previous reading.
        combinedStatus.updateNetWorkStatus(deviceMsg.netStatus ?: AMSDKNetworkStatus.NORMAL, deviceMsg.networkQuality ?: AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY)
    }


    private fun updateMeetingDeviceStreamStatus(deviceMsg: AMSDKDeviceMsg) {
        // The status flag is set first on every path, even when no device can be updated.
        combinedStatus.streamReadyStatus = deviceMsg.streamReady
        // A publisher message with an unknown device type registers the device through
        // addMeetingDevice. For a non-simulated message this also overwrites the mute, online and
        // talking status, and may set joinTime.
        if (isPublisher && deviceMsg.deviceType == AMSDKMeetingDevice.DEVICE_UNKNOWN) {
            val meetingDevice = addMeetingDevice(deviceMsg)
            meetingDevice?.streamReady = deviceMsg.streamReady
            return
        }
        if (user?.deviceList.isNullOrEmpty()) {
            return
        }
        // Only the first device in the list receives the stream-ready flag.
        val meetingDevice = user?.deviceList?.get(0)
        meetingDevice?.streamReady = deviceMsg.streamReady
    }

    private fun updateMeetingDeviceVmuteStatus(deviceMsg: AMSDKDeviceMsg) {
        val meetingDevice = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
        // The status is updated before the publisher check, so isVideoOn and isVideoMute reflect
        // the server value right away.
        combinedStatus.vMuteStatus = deviceMsg.vmute
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        if (isPublisher && manager != null && manager.isMeetingJoined()) {
            // Simulated messages do not come from the server, so they never trigger a correction.
            if (deviceMsg.simulateMsg) {
                return
            }
            // logic for fixing video status
            val localVideoStatus = combinedStatus.isVideoOn
            val serverVideoStatus = combinedStatus.vMuteStatus
            val now = System.currentTimeMillis()
            // isVideoOn equal to vMuteStatus means the two disagree. Example: local video on and
            // server vmute true gives true == true, so muteVideoInternal(false) unmutes, at most
            // once per 5 s.
            if (serverVideoStatus == localVideoStatus && (now - lastSyncVideoStatusTime) > SYNC_VIDEO_STATUS_MIN_INTERVAL) {
                lastSyncVideoStatusTime = now
                AMSDKMonitor.event("conference", "syncVideoStatus",
                        mapOf("level" to "info",
                                "reason" to "vmute status not match, server:${deviceMsg.vmute} local:$localVideoStatus"))
                muteVideoInternal(!localVideoStatus, "syncVideoStatus", null)
            }
            return
        }
        // Reached only for non-publishers, or before the meeting is joined; the publisher path
        // returns above without touching its device.
        meetingDevice?.let {
            it.vmute = deviceMsg.vmute
        } ?: run {
            AMSDKLogger.error(TAG, "update vmute status failed , can't find device $deviceMsg")
        }
    }

    private fun updateMeetingDeviceMuteStatus(deviceMsg: AMSDKDeviceMsg) {
        combinedStatus.aMuteStatus = deviceMsg.mute
        // Mute is applied to every device of the user, not only the one named in the message.
        user?.deviceList?.forEach { meetingDevice ->
            meetingDevice.mute = deviceMsg.mute
        }
    }

    private fun updateMeetingDeviceTalkingStatus(deviceMsg: AMSDKDeviceMsg) {
        val meetingDevice = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
        // The status flag is set even when no matching device is found.
        combinedStatus.talkingStatus = deviceMsg.isTalking
        meetingDevice?.let {
            it.talking = deviceMsg.isTalking
        } ?: run {
            AMSDKLogger.error(TAG, "update meeting device talking status failed , can't find device $deviceMsg")
        }
    }

    private fun removeMeetingDevice(deviceMsg: AMSDKDeviceMsg) {
        // MCU feeds keep no device list; only joinTime is reset.
        if (isMcuFeed) {
            joinTime = 0
            AMSDKLogger.debug(TAG, "remove mcu meeting device skipped ")
            return
        }
        // call state must be updated first , and then video or call can be got.
        combinedStatus.onlineStatus = deviceMsg.isOnline
        val meetingDevice = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
        meetingDevice?.let {
            val deviceSize = user?.deviceList?.size ?: 0
            // A message that still reports the member online keeps the last remaining device, so a
            // member with one device is not emptied.
            if (deviceMsg.isOnline && deviceSize == 1) {
                AMSDKLogger.debug(TAG, "skip remove meeting device as device message call state is online ${this.toString()}")
            } else {
                user?.deviceList?.remove(it)
            }
        }
        val deviceSize = user?.deviceList?.size ?: 0
        // Also true when there is no user, since the size then defaults to 0.
        if (deviceSize <= 0) {
            joinTime = 0
        }
        AMSDKLogger.debug(TAG, "remove meeting device completed ${this.toString()}")
    }

    private fun addMeetingDevice(deviceMsg: AMSDKDeviceMsg): AMSDKMeetingDevice? {
        // joinTime is set only on the first add, so repeated online messages keep the original
        // time.
        if (isMcuFeed) {
            if (joinTime == 0L) {
                joinTime = System.currentTimeMillis()
            }
            AMSDKLogger.debug(TAG, "add mcu meeting device skipped ")
            return null
        }
        // simulate msg is not from server
        if (deviceMsg.simulateMsg) {
            combinedStatus.onlineStatus = true
        } else {
            // update status only normal join device
            combinedStatus.updateWithDeviceMsg(deviceMsg)
        }
        // Devices are matched by type and phone number. A new device takes its state from the
        // message; an existing one is updated only when updateOtherState is set.
        var resultDevice = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
        if (resultDevice == null) {
            AMSDKLogger.debug(TAG, "no matched user for add new device, create new, request deviceType: ${deviceMsg.deviceType} existDeviceList:${user?.deviceList}")
            resultDevice = AMSDKMeetingDevice(deviceMsg.deviceType, deviceMsg.hasVideo, deviceMsg.phoneNum)
            resultDevice.talking = deviceMsg.isTalking
            resultDevice.mute = deviceMsg.mute
            resultDevice.vmute = deviceMsg.vmute
            // With no user the new device is stored nowhere but is still returned.
            user?.deviceList?.add(resultDevice)
        } else if (deviceMsg.updateOtherState){
            resultDevice.talking = deviceMsg.isTalking
            resultDevice.hasVideo = deviceMsg.hasVideo
            resultDevice.phoneNum = deviceMsg.phoneNum
            resultDevice.mute = deviceMsg.mute
            resultDevice.vmute = deviceMsg.vmute
        }

        val deviceSize = user?.deviceList?.size ?: 0
        // joinTime is refreshed on each add that leaves exactly one device, including repeated
        // adds of the same device.
        if (deviceSize == 1) {
            joinTime = System.currentTimeMillis()
            // Mark the only device's stream as ready when a media stream already exists.
            if (user?.deviceList?.get(0)?.streamReady == false) {
                user?.deviceList?.get(0)?.streamReady = mMediaStream != null
            }
        }
        AMSDKLogger.debug(TAG, "add meeting device completed ${this.toString()}")
        return resultDevice
    }

    override fun toString(): String {
        return "MeetingClient{uuid:$uuid, name:${user?.name} userId:${this.userId} publisher:$isPublisher status:$combinedStatus share:$isScreenShare mcu:$isMcuFeed canvasAttach:$isVideoCanvasAttached stream:$mMediaStream}"
    }

    /**
     * Internal status shared by every derived property. isVideoOn starts true. isVideoOn,
     * decodingResumed, isCreator, isMainSpeaker and the network fields are never touched by the
     * bulk update methods.
     */
    private class AMSDKClientStatus {
        var vMuteStatus: Boolean = false
        var aMuteStatus: Boolean = false
        var ringingStatus: Boolean = false
        var onlineStatus: Boolean = false
        var talkingStatus: Boolean = false
        var streamReadyStatus: Boolean = false
        var isVideoOn: Boolean = true
        var decodingResumed: Boolean = false
        var isCreator: Boolean = false
        var hasVideo: Boolean = false
        var isMainSpeaker: Boolean = false
        var netStatus: AMSDKNetworkStatus = AMSDKNetworkStatus.NORMAL
        var networkQuality: AMSDKNetworkQuality = AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY

        fun updateWithDeviceMsg(deviceMsg: AMSDKDeviceMsg) {
            vMuteStatus = deviceMsg.vmute
            aMuteStatus = deviceMsg.mute
            ringingStatus = deviceMsg.ringing
            onlineStatus = deviceMsg.isOnline
            talkingStatus = deviceMsg.isTalking
            hasVideo = deviceMsg.hasVideo
        }

        fun updateWithCallState(callState: AMSDKCallState) {
            // Call-state fields are integers; only 1 means true, and any other value becomes
            // false.
            vMuteStatus = callState.vmute == 1
            aMuteStatus = callState.mute == 1
            ringingStatus = callState.ringing == 1
            onlineStatus = callState.online == 1
            talkingStatus = callState.talking == 1
            hasVideo = callState.hasVideo == 1
        }

        fun updateNetWorkStatus(status: AMSDKNetworkStatus, quality: AMSDKNetworkQuality) {
            netStatus = status
            networkQuality = quality
        }

        override fun toString(): String {
            return "rS:$ringingStatus aMS:$aMuteStatus vMs:$vMuteStatus oS:$onlineStatus tS:$talkingStatus sRS:$streamReadyStatus v:$hasVideo nS:$netStatus nQ:$networkQuality"
        }
    }

    /**
     * All public construction goes through here. A publisher starts online, since no device
     * message ever marks the local client online.
     */
    private constructor(managerHashCode: Int, user: AMSDKUser?, isPublisher: Boolean = false, isMcuFeed: Boolean = false, isScreenShare: Boolean = false) {
        this.managerHashCode = managerHashCode
        this.user = user
        this.isPublisher = isPublisher
        this.isScreenShare = isScreenShare
        this.isMcuFeed = isMcuFeed
        if (this.isPublisher) {
            combinedStatus.onlineStatus = true
        }
    }

}
