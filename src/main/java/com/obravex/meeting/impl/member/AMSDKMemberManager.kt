/*
 * Keeps one meeting's member list as a map of client objects. It turns member messages, device
 * messages and media-stream callbacks into changes on those clients and callbacks to registered
 * status listeners. onUsersMsg handles list-level actions such as init, add, remove, kick, main
 * speaker and ringing, while onDeviceMsg handles per-device state such as online, mute and stream
 * readiness. Most changes and dispatches run under userLock over a concurrent map and a
 * copy-on-write listener list. Ringing members are timestamped and checked again on the main
 * looper after 60 seconds.
 */
package com.obravex.meeting.impl.member

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.InternalLeaveCode
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Owns the member state for one meeting; selfMemberUuid identifies the local participant and
 * decides which clients are created as publisher.
 */
internal class AMSDKMemberManager(
    private val meetingManager: AMSDKMeetingManagerImpl,
    private var selfMemberUuid: String?
) {

    /**
     * Keyed by member uuid for ordinary members, and by stream id for clients created in
     * onMcuComing and onScreenShareStart, so one person can have several entries.
     */
    private val clientList: ConcurrentHashMap<String, AMSDKInternalMeetingClient> = ConcurrentHashMap()

    /**
     * setCreatorMemberUuid seeds all three; addMemberToList can later move creatorMemberUuid to
     * whichever member passes isMaster.
     */
    private var creatorMemberUuid: String? =null//会议创建者
    private var masterUserId: String? = null//主控者userId
    private var masterMemberUuid:String? =null//主控者memberUuid

    /**
     * Dispatch follows registration order, so the online-count delegate added in init sees each
     * event before outside listeners; copy-on-write iteration is not disturbed by adds or removes
     * during a dispatch.
     */
    private val clientStatusChangeListeners: CopyOnWriteArrayList<AMSDKClientStatusChangeListener> = CopyOnWriteArrayList()

    /**
     * Set after the first INIT batch is added; isInited() also requires clientList to be
     * non-empty.
     */
    @Volatile
    private var isInited = false
    private val userLock = Object()
    /**
     * Remembers only the client last marked as main speaker, so the next MAIN_SPEAKER_CHANGE can
     * clear its flag.
     */
    private var lastMainSpeaker: AMSDKInternalMeetingClient? = null

    private val onlineStatusDelegate = OnlineStatusDelegate()

    /**
     * Member uuid to ringing start time in milliseconds; an entry stays until a non-ringing
     * message for that member reaches changeMemberStateToRing or cancelRingingStatus runs.
     */
    private val checkRingingItems by lazy { HashMap<String, Long>() }
    /**
     * Bound to the main looper, so every delayed ringing check runs on the main thread, whatever
     * thread started the ring.
     */
    private val checkHandler by lazy {
        Handler(Looper.getMainLooper(), object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                if (MSG_CHECK_RINGING == msg.what) {
                    val time = System.currentTimeMillis()
                    var usersMsg: ArrayList<AMSDKUserMsg>? = null
                    // Example: a ring started at 1000 ms and checked at 61000 ms gives 61000 -
                    // 1000 = 60000, which meets RINGING_TIME_OUT, so the entry counts as expired.
                    checkRingingItems.entries.forEach {
                        if (time - it.value >= RINGING_TIME_OUT) {
                            if (usersMsg == null) {
                                usersMsg = ArrayList()
                            }
                            // Only expired members that still exist and are offline get a
                            // ringing=false message; online or unknown members stay in the map.
                            val client = getClient(it.key)
                            if (client?.isOnline==false) usersMsg?.add(AMSDKUserMsg(it.key, null, AMSDKMemberType.MEMBER_INNER, "normal", ringing = false))
                        }
                    }
                    // 响铃超时且未上线的成员，取消响铃状态
                    usersMsg?.also {
                        // Runs after the iteration has finished, because handling these messages
                        // removes entries from checkRingingItems. A non-null but empty list
                        // changes nothing.
                        onUsersMsg(AMSDKUserMsg.RINGING, it)
                    }
                }
                // Every message is reported as handled, including ones with another what value.
                return true
            }
        })
    }

    private var curScreenShareId: String? = null

    init {
        // Registered before any other listener so the online count follows every event from the
        // start.
        addStateChangeListener(onlineStatusDelegate)
        selfMemberUuid?.also {
            // 对于自己，我们可以在实例化之后立即添加
            val client = AMSDKMeetingClientImpl(meetingManager.hashCode(), null, true)
            client.uuid = it
            clientList[it] = client
        }
    }

    companion object {
        const val TAG = "AMSDKMemberManager"
        private const val MSG_CHECK_RINGING = 101
        /**
         * 60000 ms, used both as the delay of each check message and as the age at which a ringing
         * entry expires.
         */
        private const val RINGING_TIME_OUT = (60 * 1000).toLong()
        }

    /**
     * Master and creator are taken from the same uuid; isMaster later compares against
     * masterMemberUuid and masterUserId.
     */
    fun setCreatorMemberUuid(userId: String?, uuid: String?) {
        masterUserId= userId
        masterMemberUuid =uuid
        creatorMemberUuid = uuid
    }

    fun addStateChangeListener(userStateChangeListener: AMSDKClientStatusChangeListener) {
        clientStatusChangeListeners.add(userStateChangeListener)
    }

    fun removeStateChangeListener(userStateChangeListener: AMSDKClientStatusChangeListener) {
        clientStatusChangeListeners.remove(userStateChangeListener)
    }

    /**
     * The delegate reports the current count at once when it is non-zero.
     */
    internal fun setOnlineUserChangeListener(listener: OnlineUserChangeListener?) {
        onlineStatusDelegate.updateOnlineUserChangeListener(listener)
    }

    /**
     * 释放成员数据、渲染视图和回调
     */
    fun release() {
        selfMemberUuid = ""
        // Render views are detached from every client before the map is cleared, since the clients
        // can no longer be reached afterwards.
        for ((_, value) in clientList) {
            value.removeAllRenderView()
        }
        clientList.clear()
        // Drops pending ringing checks so none of them fires after release.
        checkHandler.removeCallbacksAndMessages(null)
        // This also removes the online-count delegate, so counting stops after release.
        clientStatusChangeListeners.clear()
    }

    /**
     * 判断是否为主控者，外部会议只按memberUuid判断
     */
    private fun isMaster(userId: String?, uuid: String?): Boolean {
        // Example: in an internal meeting with no masterMemberUuid, masterUserId u1 and userId u1,
        // the second when branch returns true; an outside meeting returns false for the same
        // input.
        return if (meetingManager.isOutSide) {
            !TextUtils.isEmpty(masterMemberUuid)&&!TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, masterMemberUuid)
        }else {
            when {
                // A non-empty member uuid on both sides takes precedence; the userId check is
                // reached only when one of them is empty.
                !TextUtils.isEmpty(masterMemberUuid)&&!TextUtils.isEmpty(uuid) -> TextUtils.equals(uuid, masterMemberUuid)
                !TextUtils.isEmpty(masterUserId)&&!TextUtils.isEmpty(userId) -> TextUtils.equals(userId, masterUserId)
                else -> false
            }
        }
    }

    /**
     * Sends STATUS_VIDEO without changing any client state.
     */
    internal fun dispatchVideoEvent(client: AMSDKMeetingClient) {
        synchronized(userLock) {
            clientStatusChangeListeners.forEach { item ->
                item.onClientStatusChange(client, AMSDKStatusEvent.STATUS_VIDEO)
            }
        }
    }

    /**
     * Handles TYPE_ONLINE. The client is looked up before userLock is taken; a missing client only
     * logs a warning and sends nothing.
     */
    private fun addUserDevice(deviceMsg: AMSDKDeviceMsg, postEvent: Boolean = true) {
        val internalClient = getClient(deviceMsg.uuid)
        AMSDKLogger.debug(TAG, "add user device ${internalClient?.name} device msg $deviceMsg")
        synchronized(userLock) {
            if (null != internalClient) {
                val lastOnlineState = internalClient.isOnline
                internalClient.updateDeviceState(deviceMsg)
                AMSDKLogger.debug(TAG, "add user device ${internalClient.name} $lastOnlineState ${internalClient.isOnline} ")
                // The ringing state is read before the ring flag is cleared, because going online
                // ends any ring.
                val lastRingState = internalClient.isRinging
                internalClient.isRing = false
                // With postEvent true, STATUS_ONLINE is sent even when the online state did not
                // change; with postEvent false, only a member that was ringing gets
                // STATUS_RINGING.
                if (postEvent) {
                        clientStatusChangeListeners.forEach { item ->
                            item.onClientStatusChange(internalClient, AMSDKStatusEvent.STATUS_ONLINE)
                        }
                } else {
                    val isRinging = lastRingState
                    if (isRinging) {
                        clientStatusChangeListeners.forEach { item ->
                            item.onClientStatusChange(internalClient, AMSDKStatusEvent.STATUS_RINGING)
                        }
                    }
                }
            }else{
                AMSDKLogger.warn(TAG,"add user device but user can't find uuid is ${deviceMsg.uuid}")
            }
        }
    }

    /**
     * Handles the TYPE_OFFLINE messages that are neither from the publisher nor from a
     * screen-share stream, and sends at most one event.
     */
    private fun removeUserDevice(deviceMsg: AMSDKDeviceMsg) {
        AMSDKLogger.debug(TAG, "remove user device ${deviceMsg.uuid} device msg $deviceMsg")
        synchronized(userLock) {
            val internalClient = clientList[deviceMsg.uuid] ?: return
            AMSDKLogger.debug(TAG,"current use state is $internalClient")
            val lastOnlineState = internalClient.isOnline
            val isRinging = internalClient.isRinging
            internalClient.updateDeviceState(deviceMsg)
            internalClient.isRing = false
            // STATUS_ONLINE goes out only when the update really changed the online state;
            // otherwise STATUS_RINGING goes out if the member was ringing, and otherwise only a
            // log line is written.
            if (lastOnlineState != internalClient.isOnline) {
                clientStatusChangeListeners.forEach { item ->
                    item.onClientStatusChange(internalClient, AMSDKStatusEvent.STATUS_ONLINE)
                }
            }else if(isRinging) {
                clientStatusChangeListeners.forEach { item ->
                    item.onClientStatusChange(internalClient, AMSDKStatusEvent.STATUS_RINGING)
                }
            }else{
                AMSDKLogger.warn(TAG,"skip online event while remove user device, last:$lastOnlineState online:${internalClient.isOnline} lastRing:$isRinging")
            }
        }
    }

    /**
     * Applies one device update, clears the ring flag and, when asked, sends the given event;
     * unknown uuids are ignored. TYPE_RINGING also comes through here and clears the ring flag
     * like the other updates.
     */
    private fun updateUserState(deviceMsg: AMSDKDeviceMsg, statusEvent: AMSDKStatusEvent, postEvent: Boolean) {
        AMSDKLogger.debug(TAG, "update user device msg $deviceMsg")
        synchronized(userLock) {
            val client = getClient(deviceMsg.uuid) ?: return
            client.updateDeviceState(deviceMsg)
            client.isRing = false
            AMSDKLogger.debug(TAG, "update user device $client")

            // 发送事件
            if (postEvent) {
                clientStatusChangeListeners.forEach { item ->
                    item.onClientStatusChange(client, statusEvent)
                }
            }
        }
    }

    // 踢出成员，可能是自己，可能是别人
    private fun kickMember(memberUUID: String?) {
        // A kicked client keeps its entry in clientList; for the local user the meeting is left
        // instead.
        synchronized(userLock) {
            val client = getClient(memberUUID)
            client?.let {
                client.kickFromConference()

                // isPublisher marks the local participant, so kicking it calls dispatcherLeaveRoom
                // with the master hang-up code.
                if (client.isPublisher) {
                    // 自己被踢，调用退会
                    meetingManager.dispatcherLeaveRoom(InternalLeaveCode.CODE_HANGUP_BY_MASTER, null, "user has been removed")
                } else {
                    // 踢出了别人刷新列表
                    clientStatusChangeListeners.forEach { item ->
                        item.onClientStatusChange(client, AMSDKStatusEvent.STATUS_ONLINE)
                    }
                }
            }
        }
    }

    /**
     * Removes clients by uuid under userLock and skips empty or unknown uuids; leaving the room or
     * notifying happens outside the lock.
     */
    private fun removeMember(userMsgs: List<AMSDKUserMsg>) {
        if (isListEmpty(userMsgs)) {
            AMSDKLogger.debug(TAG, "remove member failed , user msg list is null")
            return
        }

        val removeItems = ArrayList<AMSDKInternalMeetingClient>()
        var selfRemoved = false
        synchronized(userLock) {
            for (userMsg in userMsgs) {
                if (TextUtils.isEmpty(userMsg.uuid)) {
                    AMSDKLogger.error(TAG, "add member failed, user msg is null")
                } else {
                    val client = clientList.remove(userMsg.uuid) ?: continue
                    removeItems.add(client)
                    // Once the local participant is removed the loop stops and later uuids in the
                    // batch are left alone; the meeting is then left, and no EVENT_REMOVE is sent
                    // for clients already removed.
                    if (client.isPublisher) {
                        selfRemoved = true
                        break
                    }
                }
            }
        }
        if (selfRemoved) {
            meetingManager.dispatcherLeaveRoom(InternalLeaveCode.CODE_REMOVED_FROM_MEETING, null, "user has been removed")
        } else {
            // EVENT_REMOVE is sent even when removeItems is empty, for example when no uuid
            // matched.
            clientStatusChangeListeners.forEach { item ->
                item.onClientListChange(removeItems, AMSDKClientListEvent.EVENT_REMOVE)
            }
        }
    }

    /**
     * Returns every client created or updated for a non-empty uuid, so the result can include
     * members that were already listed.
     */
    private fun addMember(userMsgs: List<AMSDKUserMsg>): List<AMSDKMeetingClient> {
        val addList = ArrayList<AMSDKMeetingClient>()
        if (isListEmpty(userMsgs)) {
            AMSDKLogger.debug(TAG, "add member failed , user msg list is null")
            return addList
        }
        synchronized(userLock) {
            for (userMsg in userMsgs) {
                if (TextUtils.isEmpty(userMsg.uuid)) {
                    AMSDKLogger.error(TAG, "add member failed, user msg is null")
                } else {
                    val client = addMemberToList(userMsg)
                    addList.add(client)

                    // changeMemberStateToRing takes userLock again; Java monitors are reentrant,
                    // so this nested lock on the same thread does not block.
                    if (userMsg.ringing) {
                        changeMemberStateToRing(userMsg)
                    }
                }
            }
        }
        return addList
    }

    /**
     * Locks the manager instance, not userLock, so it does not wait for member updates.
     */
    @Synchronized
    fun isInited(): Boolean {
        AMSDKLogger.debug(TAG, "check is init userNum:${clientList.size}")
        // Init already adds the self client when selfMemberUuid is given, so the size check may
        // pass early; the flag then decides.
        return clientList.size > 0 && isInited
    }

    private fun isListEmpty(collection: List<*>?): Boolean {
        return collection == null || collection.isEmpty()
    }

    /**
     * Creates or updates the client for one message. In both paths a present privilege is
     * forwarded to hostManager, and creatorMemberUuid follows isMaster.
     */
    private fun addMemberToList(userMsg: AMSDKUserMsg): AMSDKMeetingClient {
        val user = AMSDKUser(userMsg.uuid, userMsg.displayName, userMsg.empId, userMsg.memberType, userMsg.roomType, userMsg.screenCode, userMsg.roomId,
            userMsg.extensionPhone, userMsg.cellPhone, userMsg.deptName, userMsg.deptNameSplit, userMsg.jobDesc, userMsg.avatarUrl, userMsg.originalJsonStr, userMsg.email)
        val client = getClient(userMsg.uuid)
        // Computed before the branch so updated and new clients both get isCreator, and a false
        // result overwrites an earlier true.
        val isMaster=isMaster(user.userId,userMsg.uuid)
        if (null != client) {
            client.updateUser(user)
            userMsg.privilege?.let { privilege -> meetingManager.hostManager.updateClientPermission(userMsg.uuid, privilege) }
            return client.apply {
                // creatorMemberUuid moves only when this member is master; a non-master leaves it
                // unchanged while its own isCreator becomes false.
                if (isMaster) creatorMemberUuid = uuid
                isCreator = isMaster
                updateDeviceState(userMsg)
                }
        }

        // The publisher flag is fixed when the client is built, from selfMemberUuid; an existing
        // client keeps the flag it was built with.
        val isPublisher = TextUtils.equals(selfMemberUuid, userMsg.uuid)
        val newClient = AMSDKMeetingClientImpl(meetingManager.hashCode(), user, isPublisher).apply {
            isCreator = isMaster
            updateDeviceState(userMsg)
            if (isMaster) creatorMemberUuid = uuid}
        AMSDKLogger.debug(TAG, "add member $user")
        // The entry is stored only after isCreator and the device state are set, so map readers
        // never see the client without them.
        clientList[userMsg.uuid] = newClient
        userMsg.privilege?.let { privilege -> meetingManager.hostManager.updateClientPermission(userMsg.uuid, privilege) }
        return newClient
    }

    fun hasMember(memberUUID: String): Boolean {
        return clientList.containsKey(memberUUID)
    }

    /**
     * 通过分享ID获取用户
     * @param feedId （屏幕分享ID，由7位前缀加用户ID组成）
     * @return 返回分享的用户
     */
    internal fun getShareUser(feedId: String): AMSDKInternalMeetingClient? {
        // feedId must have at least 7 characters, because substring throws on a shorter one.
        // Example: a 10-character feedId leaves its last 3 characters as the uuid.
        val userId = feedId.substring(7)
        return getClient(userId)
    }

    fun getShareId(feedId: String): String {
        // An empty feedId gives an empty string instead of throwing; any other string under 7
        // characters still throws.
        return if (TextUtils.isEmpty(feedId)) "" else feedId.substring(7)
    }

    /**
     * True only when a client exists under feedId and its roomType is exactly mcu; a null or empty
     * id returns false.
     */
    fun isCiscoDevice(feedId: String?): Boolean {
        if (TextUtils.isEmpty(feedId)) {
            return false
        }
        val client = getClient(feedId)
        return client?.let {
            "mcu" == client.roomType
        } ?: false
    }

    fun isPublisher(uuid: String?): Boolean {
        return TextUtils.equals(selfMemberUuid, uuid)
    }

    fun getMyId(): String? = selfMemberUuid

    /**
     * Returns a new list copied from the map values, so callers can iterate it while the map
     * changes.
     */
    fun getAllClients(): List<AMSDKMeetingClient> {
        return clientList.values.toList()
    }

    fun getOnlineClients(): List<AMSDKMeetingClient> {
        return clientList.values.filter { it.isOnline }
    }

    /**
     * The null check is needed because ConcurrentHashMap throws on a null key.
     */
    internal fun getClient(uuid: String?): AMSDKInternalMeetingClient? = if (uuid == null) null else clientList[uuid]

    /**
     * 去掉streamId的最后一位得到用户id，再取对应的客户端
     */
    internal fun getClientByStreamId(streamId: String?, isVideo: Boolean): AMSDKInternalMeetingClient? =
        if(streamId.isNullOrEmpty()) null else clientList[streamId.substring(0,streamId.length-1)]

    /**
     * 根据类型获取客户端
     */
    fun getClient(type: AMSDKClientType): AMSDKMeetingClient? {
        // Returns the first match in map iteration order, which ConcurrentHashMap does not define,
        // so with several matches any one of them may come back.
        for (client in clientList.values) {
            if (client.clientType == type) {
                return client
            }
        }
        return null
    }

    /**
     * The client is looked up once here and reused for the stream updates. When no client exists,
     * every branch below ends without effect apart from logging and the weak-network monitor
     * event.
     */
    fun onDeviceMsg(message: AMSDKDeviceMsg, mediaStream: AMRTCMediaStream?, postEvent: Boolean = true) {
        val client = getClient(message.uuid)
        AMSDKLogger.debug(TAG, "onDeviceMsg ${AMSDKDeviceMsg.msgToString(message.deviceMsgType)} ${client?.name} uuid:${message.uuid} mediaStream null(${mediaStream==null})")

        when (message.deviceMsgType) {

            // 加入房间
            AMSDKDeviceMsg.TYPE_ONLINE -> {
                addUserDevice(message, postEvent)
                mediaStream?.also {
                    updateClientStream(client, it)
                }
            }

            // 离开房间
            AMSDKDeviceMsg.TYPE_OFFLINE -> {

                if(client?.isPublisher == true) {
                    AMSDKLogger.warn(TAG,"skip publisher offline event")
                } else if(AMSDKMeetingDevice.isSharingScreen(mediaStream?.streamId)) {
                    // An offline message on a screen-share stream keeps the client and only
                    // refreshes its state, sending STATUS_ONLINE.
                    updateUserState(message, AMSDKStatusEvent.STATUS_ONLINE,postEvent)
                } else {
                    // Other offline messages update the device state and drop the client's stream
                    // reference.
                    removeUserDevice(message)
                    client?.mediaStream = null
                }
            }
            AMSDKDeviceMsg.TYPE_MUTE -> {
                // 语音状态变化
                updateUserState(message, AMSDKStatusEvent.STATUS_AUDIO, postEvent)
            }
            AMSDKDeviceMsg.TYPE_VMUTE -> {
                // 视频状态变化
                updateUserState(message, AMSDKStatusEvent.STATUS_VIDEO, postEvent)
            }
            AMSDKDeviceMsg.TYPE_TALKING -> {
                // 音量变化
                updateUserState(message, AMSDKStatusEvent.STATUS_TALKING, postEvent)
            }
            // State is updated before the stream is attached, so listeners told about
            // STATUS_STREAM_READY run before mediaStream is set.
            AMSDKDeviceMsg.TYPE_STREAM_READY -> {
                // 流准备好
                updateUserState(message, AMSDKStatusEvent.STATUS_STREAM_READY, postEvent)
                AMSDKLogger.debug(TAG, "setMediaStream: ${message.uuid}")
                updateClientStream(client,mediaStream)
            }
            AMSDKDeviceMsg.TYPE_RINGING -> {
                // 状态变化
                updateUserState(message, AMSDKStatusEvent.STATUS_RINGING, postEvent)
            }
            AMSDKDeviceMsg.TYPE_NETWORK_QUALITY -> {
                // 网络状态变化
                if (message.netStatus == AMSDKNetworkStatus.WEAK) {
                    AMSDKMonitor.event(
                        "conference",
                        "weakNet",
                        mapOf(
                            "level" to "info",
                            "eventUserName" to client?.name,
                            "eventUserUuid" to client?.uuid,
                            "netStatus" to "${message.netStatus}",
                            "networkQuality" to "${message.networkQuality?.ordinal}"
                        )
                    )
                }
                updateUserState(message, AMSDKStatusEvent.STATUS_NETWORK_QUALITY, postEvent)
            }
        }

    }

    /**
     * The local client keeps its current stream when given null, while other clients take the new
     * value, null included.
     */
    private fun updateClientStream(client: AMSDKInternalMeetingClient?, mediaStream: AMRTCMediaStream?) {
        if (client?.isPublisher == true) {
            mediaStream?.also { client.mediaStream = it }
        } else {
            client?.mediaStream = mediaStream
        }
    }

    /**
     * 会议中新加入的是以一个视频流的形式加入(自己可能加入两端)
     */
    internal fun onMcuComing(mediaStream: AMRTCMediaStream): AMSDKInternalMeetingClient {
        // The stream id is the clientList key, so repeated calls for the same stream reuse one
        // client.
        var client = getClient(mediaStream.streamId)
        if (null == client) {
            client = AMSDKMeetingClientImpl(meetingManager.hashCode(), mediaStream, isPublisher(mediaStream.streamId),
                true,
                false).apply { clientList[mediaStream.streamId] = this }
        }
        // Both built messages pass postEvent false. The online one sends only STATUS_RINGING if
        // the client was ringing, and the stream-ready one sends nothing, so listeners get no
        // online event from this path.
        onDeviceMsg(
            AMSDKDeviceMsg(AMSDKDeviceMsg.TYPE_ONLINE, AMSDKMeetingDevice.DEVICE_MCU, true, null, mediaStream.streamId, false, false, false, false, false), mediaStream, false)
        onDeviceMsg(
            AMSDKDeviceMsg(
                AMSDKDeviceMsg.TYPE_STREAM_READY,
                AMSDKMeetingDevice.DEVICE_MCU,
                true,
                null,
                mediaStream.streamId,
                false,
                false,
                true,
                false,
                false
            ), mediaStream, false)
        return client
    }

    /**
     * 使用mcu来取消分享
     */
    internal fun onMcuUnSubscribe(mediaStream: AMRTCMediaStream): AMSDKInternalMeetingClient? {
        // Removes the stream-keyed client and sends STATUS_ONLINE for it; an unknown stream
        // returns null and sends no event.
        return clientList.remove(mediaStream.streamId)?.also { client ->
            clientStatusChangeListeners.forEach {
                it.onClientStatusChange(client, AMSDKStatusEvent.STATUS_ONLINE)
            }
        }
    }

    /**
     * Listeners are told before the entry is removed, so the client is still in the map during
     * their callbacks; the removal is keyed by client.uuid.
     */
    internal fun onScreenShareStop(mediaStream: AMRTCMediaStream): AMSDKInternalMeetingClient? {
        val client = getClient(mediaStream.streamId)
        if (client != null) {
            AMSDKLogger.debug(TAG, "AMRTCMediaStream onScreenShareStop removeRenderView")
            // Cleared whenever a client is found for the stream, which makes getScreenShareClient
            // return null.
            curScreenShareId = null
            client.mediaStream=null
            clientStatusChangeListeners.forEach {
                it.onClientStatusChange(client, AMSDKStatusEvent.STATUS_ONLINE)
            }
            clientList.remove(client.uuid)
        }
        return client
    }

    internal fun getScreenShareClient(): AMSDKInternalMeetingClient? {
        return getClient(curScreenShareId)
    }

    /**
     * Records the stream as the current share first, then builds a new share client or reuses the
     * existing one; both paths send STATUS_ONLINE.
     */
    internal fun onScreenShareStart(mediaStream: AMRTCMediaStream): AMSDKInternalMeetingClient {
        // The sharer is found by cutting the 7-character prefix off the stream id; with no sharer
        // found, the new client is not treated as the publisher.
        val shareUser = getShareUser(mediaStream.streamId)
        val isPublish = shareUser?.isPublisher ?: false
        var client = getClient(mediaStream.streamId)
        curScreenShareId = mediaStream.streamId
        if (null == client) {
            // A new share client copies the sharer's user data, and isCreator is refreshed on the
            // sharer rather than on the share client.
            client = AMSDKMeetingClientImpl(meetingManager.hashCode(), mediaStream, isPublish, false, true)
            shareUser?.user?.also { client.updateUser(it) }
            shareUser?.isCreator =isMaster(shareUser?.user?.userId,shareUser?.uuid)

            clientList[mediaStream.streamId] = client
            clientStatusChangeListeners.forEach {
                it.onClientStatusChange(client, AMSDKStatusEvent.STATUS_ONLINE)
            }
            client.isScreenShare = true
        }else{
            client.isScreenShare = true
            client.mediaStream = mediaStream
            clientStatusChangeListeners.forEach {
                it.onClientStatusChange(client, AMSDKStatusEvent.STATUS_ONLINE)
            }
        }
        return client
    }

    /**
     * Handles one user-message action; unknown action values are ignored.
     */
    fun onUsersMsg(action: Int, userMsgs: List<AMSDKUserMsg>) {
        when (action) {
            // 初始化成员
            AMSDKUserMsg.INIT -> {
                // INIT is applied only once and later INIT messages are dropped; it sends no list
                // event, which is left to INIT_NOTIFY.
                if (!isInited()) {
                    addMember(userMsgs)
                    isInited = true
                    AMSDKLogger.debug(TAG, "membermanager init")
                }
            }
            // 踢出成员
            AMSDKUserMsg.KICK -> {
                for (msg in userMsgs) {
                    kickMember(msg.uuid)
                }
            }
            // 新增成员
            AMSDKUserMsg.ADD_MEMBER -> {
                AMSDKLogger.debug(TAG, "ADD_MEMBER $userMsgs")
                // EVENT_ADD is sent only when at least one message had a uuid.
                val addItems = addMember(userMsgs)
                if (addItems.isNotEmpty()) {
                    clientStatusChangeListeners.forEach {
                        it.onClientListChange(addItems, AMSDKClientListEvent.EVENT_ADD)
                    }
                }
            }
            // 移除成员
            AMSDKUserMsg.REMOVE_MEMBER -> removeMember(userMsgs)
            // 主讲人变化
            AMSDKUserMsg.MAIN_SPEAKER_CHANGE -> {
                if(userMsgs.isNotEmpty()) {
                    // Only the first message's newUUID counts. The previous speaker's flag is
                    // cleared before the new one is set; an unknown uuid changes nothing and sends
                    // no event.
                    val client=getClient(userMsgs.first().newUUID)
                    client?.also { lastMainSpeaker?.mainSpeaker = false; it.mainSpeaker = true; lastMainSpeaker = it }
                        ?.also {
                        clientStatusChangeListeners.forEach { item ->
                            item.onClientStatusChange(it, AMSDKStatusEvent.STATUS_MAIN_SPEAKER)
                        }
                    }
                }
            }
            // 响铃状态变化
            AMSDKUserMsg.RINGING -> {
                for (userMsg in userMsgs) {
                    changeMemberStateToRing(userMsg)
                }
            }
            AMSDKUserMsg.INIT_NOTIFY -> {
                // 通知外部已经初始化完成
                clientStatusChangeListeners.forEach {
                    // getAllClients is called once per listener, so each listener gets its own
                    // snapshot; the online delegate counts the online clients in it without
                    // notifying.
                    it.onClientListChange(getAllClients(), AMSDKClientListEvent.EVENT_INIT)
                }
            }
            // 检查并补充缺失的成员，已有成员只更新权限
            AMSDKUserMsg.CHECK_MEMBER_LIST -> {
                // Messages for uuids already present only forward their privileges; missing ones
                // are added through addMember, and no list event is sent for them.
                val list = ArrayList<AMSDKUserMsg>()
                for (msg in userMsgs) {
                    if (!clientList.containsKey(msg.uuid)) {
                        list.add(msg)
                    } else {
                        msg.privilege?.let { meetingManager.hostManager.updateClientPermission(msg.uuid, it) }
                    }
                }
                if (list.isNotEmpty()) {
                    AMSDKLogger.debug(TAG, "check and add member list, $list")
                    addMember(list)
                }
            }
        }
    }

    /**
     * A ringing message goes through onStartCallRinging, which records the time and schedules a
     * check; a non-ringing one stops tracking the member. STATUS_RINGING follows in both cases,
     * and unknown uuids are ignored.
     */
    private fun changeMemberStateToRing(userMsg: AMSDKUserMsg) {
        synchronized(userLock) {
            val client = getClient(userMsg.uuid)
            client?.also {
                if (userMsg.ringing) {
                    // Only a member not already tracked and ringing starts ringing, so a repeated
                    // ringing message keeps the first timestamp instead of restarting the 60 s window.
                    if (!client.isRinging || !checkRingingItems.containsKey(userMsg.uuid)) {
                        onStartCallRinging(client)
                    }
                }else{
                    checkRingingItems.remove(client.uuid)
                }
                client.isRing = userMsg.ringing
                clientStatusChangeListeners.forEach { item -> item.onClientStatusChange(client, AMSDKStatusEvent.STATUS_RINGING) }
            }
        }
    }

    fun getPublisherClient(): AMSDKMeetingClient? {
        val id = getMyId()
        return getClient(id)
    }

    fun getCreator(): AMSDKMeetingClient? {
        return getClient(creatorMemberUuid)
    }
    
    /**
     * 开始响铃，超时后检查是否已上线
     */
    internal fun onStartCallRinging(client: AMSDKInternalMeetingClient) {
        // The flag is set before listeners run, so they see the member as ringing.
        client.isRing = true
        synchronized(userLock) {
            clientStatusChangeListeners.forEach { item ->
                item.onClientStatusChange(client, AMSDKStatusEvent.STATUS_RINGING)
            }
        }
        // Each call posts its own delayed check instead of replacing a pending one. Example: rings
        // started at 0 and 30000 ms give checks at 60000 and 90000 ms, and the first check expires
        // only the first member.
        checkRingingItems[client.uuid] = System.currentTimeMillis()
        checkHandler.sendEmptyMessageDelayed(MSG_CHECK_RINGING, RINGING_TIME_OUT)
    }

    internal fun cancelRingingStatus(client: AMSDKInternalMeetingClient) {
        // A member that is not ringing is left alone and no event is sent.
        if (!client.isRinging) return
        client.isRing = false
        synchronized(userLock) {
            clientStatusChangeListeners.forEach { item ->
                item.onClientStatusChange(client, AMSDKStatusEvent.STATUS_RINGING)
            }
        }
        checkRingingItems.remove(client.uuid)
    }

    /**
     * 统计在线用户数，并回调给OnlineUserChangeListener
     */
    private class OnlineStatusDelegate: AMSDKClientStatusChangeListener {
        /**
         * Always equal to clientIds.size, because the two change together.
         */
        private var onlineUserSize = 0
        private var delegateListener: OnlineUserChangeListener? = null
        /**
         * Stops one uuid from being counted twice when repeated STATUS_ONLINE events arrive for
         * it.
         */
        private val clientIds = ArrayList<String>()

        fun updateOnlineUserChangeListener(listener: OnlineUserChangeListener?) {
            delegateListener = listener
            // A listener set after members came online learns the count at once; a count of zero
            // is not reported.
            if (0 != onlineUserSize) delegateListener?.onOnlineUserChanged(onlineUserSize)
        }

        override fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {
            if (event == AMSDKClientListEvent.EVENT_INIT) {
                // The first online clients are counted without notifying; the listener hears the
                // count on the next online change or when it is set.
                clients.forEach { if(it.isOnline) checkClientStatusAndNotify(it, false) }
            }
        }

        override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
            when (event) {
                // Only STATUS_ONLINE can change the count. Kicks, share stops and offline messages
                // send it too, so each one rechecks the client's online flag.
                AMSDKStatusEvent.STATUS_ONLINE -> {
                    checkClientStatusAndNotify(client, true)
                }
                else -> {}
            }
        }

        private fun checkClientStatusAndNotify(client: AMSDKMeetingClient, shouldNotify:Boolean=true) {
            // Only meeting-room and user clients count, and together-participant entries are left
            // out. Example: A and B online give 2; A going offline gives 1; a repeated offline for
            // A changes nothing because remove returns false.
            if (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM || client.clientType == AMSDKClientType.TYPE_USER ) {
                if (client.isTogetherItem()) return
                if (client.isOnline) {
                    if (!clientIds.contains(client.uuid)) {
                        clientIds.add(client.uuid)
                        onlineUserSize++
                    }
                } else {
                    if (clientIds.remove(client.uuid)) {
                        onlineUserSize--
                    }
                }

                // A notification goes out for every event on a counted client, even when the count
                // did not change.
                if (shouldNotify) delegateListener?.onOnlineUserChanged(onlineUserSize)
            }
        }
    }
}

/**
 * True when the uuid contains the marker substring; a null client or null uuid gives false.
 */
internal fun AMSDKMeetingClient?.isTogetherItem(): Boolean =
    this?.uuid?.contains("participant-for-together") ?: false
