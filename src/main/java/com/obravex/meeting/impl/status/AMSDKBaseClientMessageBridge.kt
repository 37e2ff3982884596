/*
 * Connects a meeting message channel to a client observer: it registers itself as a channel
 * observer, sorts each incoming message by topic, and turns it into typed user and device
 * callbacks. Messages on the "meeting_control" topic go to the host manager held in
 * AMSDKInstanceHolder. "custom_command" messages are forwarded by message id. Everything else is
 * parsed as a status event, and its numeric eventId picks a handler. Status payloads carry member
 * and room lists as JSON strings, which mapperStatusMessage parses into AMSDKUserState items;
 * handlers then turn these into AMSDKUserMsg lists or per-member AMSDKDeviceMsg updates.
 */
package com.obravex.meeting.impl.status

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKMeetingDevice
import com.obravex.meeting.impl.member.AMSDKUserMsg
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.json

/**
 * The channel and the observer are mutable properties. The observer may be null or replaced
 * through updateMessageObserver, and every observer callback in this class is skipped while it is
 * null.
 */
abstract class AMSDKBaseClientMessageBridge(
    var msgChannel: AMSDKInternalMessageChannel,
    protected var appointmentId: Long,
    var msgObserver: AMSDKClientMessageObserver?,
) :
    AMSDKChannelObserver,
    AMSDKClientMessageBridge {

    companion object {
        const val LOG_TAG = "AMSDKWSMessage"
    }

    init {
        // observe channel events from construction on
        msgChannel.addChannelObserver(this)
    }

    override fun connect() {
        msgChannel.connect()
        // Registers again after connecting, so a bridge that disconnect() unregistered receives
        // events once more; how a repeated add is handled while already registered is up to the
        // channel.
        msgChannel.addChannelObserver(this)
    }

    override fun msgChannel(): AMSDKInternalMessageChannel {
        return msgChannel
    }

    override fun updateMessageObserver(observer: AMSDKClientMessageObserver?) {
        this.msgObserver = observer
    }

    override fun disconnect() {
        AMSDKLogger.debug(logTag(), "disconnect")
        // The observer is removed before the channel disconnects; a later connect() adds it back.
        msgChannel.removeChannelObserver(this)
        msgChannel.disconnect()

    }

    override fun isConnected(): Boolean {
        return msgChannel.isConnected()
    }

    override fun onReconnecting() {
        AMSDKLogger.debug(logTag(), "onReconnecting")
        msgObserver?.onReconnecting()
    }

    override fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String) {

        // Here data is preferred over body, while onMeetingControlMessage and
        // reportControlMsgToMonitor prefer body over data.
        var msgBody = message.data ?:message.body
        // Covers all three branches, so a parse error or an exception thrown inside an observer or
        // host-manager callback is logged with the raw body and swallowed; later messages are
        // still handled.
        try {
            AMSDKLogger.debug(logTag(), "receive raw from:$from  message:$msgBody")
            if (TextUtils.equals(message.topic, "meeting_control")) {
                onMeetingControlMessage(type, message)
            } else if (message.topic == "custom_command") {
                AMSDKLogger.debug(logTag(), "MeetingCommand handle custom command: " + JSON.toJSONString(message))
                handleCustomCommand(message)
            } else {
                // A status body that parses to null, or whose envelope has no inner body, is
                // dropped without a log line.
                var response = mapperStatusMessage(msgBody) ?: return
                onStatusEvent(response, message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AMSDKLogger.error(logTag(), "Wrong format msg:" + msgBody, e)
        }
    }

    private fun handleCustomCommand(message: AMSDKWSMessageResponse) {
        // Custom commands without a messageId are dropped; only body is forwarded, never data.
        val messageId = message.messageId ?: return
        msgObserver?.onCustomCommand(messageId, message.body)
    }

    /**
     * Parses the StatusEventBody envelope and takes its inner body as the state response. It then
     * parses each JSON string in memberList and roomList into an AMSDKUserState and keeps the
     * source string on it. Items that parse to null are skipped, so three member strings with one
     * null result give two memberListItems. A null list leaves its items property unset. Malformed
     * JSON makes fastjson throw, and the exception goes to the caller.
     */
    private fun mapperStatusMessage(msgBody: String?): AMSDKStateResponse? {
        val body = JSON.parseObject(msgBody, StatusEventBody::class.java) ?: return null
        val stateResponse = body.body ?: return null
        stateResponse.memberList?.let { items ->
            val convertItems = mutableListOf<AMSDKUserState>()
            items.forEach {
                val newItem = JSON.parseObject(it, AMSDKUserState::class.java)
                if (newItem != null) {
                    newItem.originalJsonStr = it
                    convertItems.add(newItem)
                }
            }
            stateResponse.memberListItems = convertItems
        }
        stateResponse.roomList?.let { items ->
            val convertItems = mutableListOf<AMSDKUserState>()
            items.forEach {
                val newItem = JSON.parseObject(it, AMSDKUserState::class.java)
                if (newItem != null) {
                    newItem.originalJsonStr = it
                    convertItems.add(newItem)
                }
            }
            stateResponse.roomListItems = convertItems
        }
        return stateResponse
    }

    /**
     * Every control message is reported to the monitor before dispatch. Types not listed below are
     * ignored without a log line, and each call is skipped when meetingManager or hostManager is
     * null.
     */
    private fun onMeetingControlMessage(type: String, message: AMSDKWSMessageResponse) {
        val msgBody = message.body ?: message.data
        AMSDKLogger.debug(logTag(), "onMeetingControl ${message.messageType} ${JSON.toJSONString(message)}")
        reportControlMsgToMonitor(message)
        // Matching is exact and case-sensitive. The apply and confirm types also pass the whole
        // message, while notify and broadcast types pass only the body.
        when (message.messageType) {
            "permissionapplymasternotify" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.onReceivePermissionApply(msgBody, message)
            }
            "masteronlinebroadcast" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.notifyHostOnlineEvent(msgBody)
            }
            "appointmentmasterrecycleconfirm" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.confirmHostRecycled(msgBody, message)
            }
            "appointmentprivilegenotify" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.notifyMeetingPermissionChanged(msgBody)
            }
            "appointmentmastersetnotify" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.notifyHostSet(msgBody)
            }
            "appointmentmastersetconfirm" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.confirmSetAsCoHost(msgBody, message)
            }
            "appointmentmasterrecyclenotify" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.notifyHostRecycled(msgBody)
            }
            "appointmentprivilegebroadcast" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.notifyMeetingPermissionChanged(msgBody)
            }
            "memberprivilegenotify" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.notifyClientPermissionChanged(msgBody)
            }
            "appointmentlocknotify" -> {
                AMSDKInstanceHolder.meetingManager?.hostManager?.notifyMeetingLockStatusChanged(msgBody)
            }
        }
    }

    // status
    private fun onStatusEvent(response: AMSDKStateResponse, message: AMSDKWSMessageResponse) {
        AMSDKLogger.debug(logTag(), "onStatusEvent ${response.eventId} $response")
        // 22 is the member-list snapshot, 20/21 add or remove whole lists, 0/7/10 report a single
        // member through genUserMsgs, and the rest turn into device messages. 200 and 201 parse
        // the raw message again rather than using the state response.
        when (response.eventId) {
            22 -> {
                handleInitEvent(response)
            }
            1 -> {
                handleOnlineEvent(response)
            }

            2 -> {
                handleOfflineEvent(response)
            }
            3 -> {
                handleAudioMuteEvent(response)
            }

            4 -> {
                handleAudioUnmuteEvent(response)
            }
            8 -> {
                handleVideoMuteEvent(response)
            }

            9 -> {
                handleVideoUmuteEvent(response)
            }

            5 -> {
                handleStartTalkEvent(response)
            }
            6 -> {
                handleStopTalkEvent(response)
            }

            0 -> {
                handleNormalUserEvent(AMSDKUserMsg.RINGING, response)
            }

            7 -> {
                handleNormalUserEvent(AMSDKUserMsg.MAIN_SPEAKER_CHANGE, response)
            }

            10 -> {
                handleNormalUserEvent(AMSDKUserMsg.KICK, response)
            }

            25 -> {
                msgObserver?.onQuit()
            }
            20 -> {
                msgObserver?.onUserMsg(
                    AMSDKUserMsg.ADD_MEMBER,
                    convertResponseToUsers(response)
                )
            }

            21 -> {
                msgObserver?.onUserMsg(AMSDKUserMsg.REMOVE_MEMBER, convertResponseToUsers(response))
            }

            200 -> {
                try {
                    // Each branch tries data before body and has its own catch, so a bad chat or
                    // mute-request payload only prints a stack trace and does not reach the error
                    // log in onReceived.
                    var msgBody = message.data ?: message.body
                    JSON.parseObject(msgBody, AMSDKChatMsgEventBody::class.java)?.body?.run {
                        msgObserver?.onChatMessage(this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            201 -> {
                try {
                    var msgBody = message.data ?: message.body
                    JSON.parseObject(msgBody, AMSDKMuteRequestEventBody::class.java)?.body?.run {
                        msgObserver?.onMuteRequest(this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {
                AMSDKLogger.warn(logTag(), "unhandle event id")
            }

        }

    }

    /**
     * Stores the member uuid (empty string when null) and the whole response serialized as JSON
     * under "status".
     */
    private fun reportStatusMsgToMonitor(statusInfo: AMSDKStateResponse) {
        val eventInfo = HashMap<String, String>()
        eventInfo.put("member", statusInfo.memberUUID ?: "")
        eventInfo.put("status", JSON.toJSONString(statusInfo))
        eventInfo.put("level", "info")
        AMSDKMonitor.event("conference", "receiveMemberStatus", eventInfo)
    }

    private fun reportControlMsgToMonitor(message: AMSDKWSMessageResponse) {
        val eventInfo = HashMap<String, String>()
        eventInfo.put("msgType", message.messageType ?: "")
        // Prefers body over data and sends an empty string when both are null, because the map
        // holds non-null values.
        eventInfo.put("msgContent", (message.body ?: message.data) ?: "")
        eventInfo.put("level", "info")
        AMSDKMonitor.event("conference", "receiveMeetingControl", eventInfo)
    }

    /**
     * Set only once, in handleInitEvent, and nothing in this class resets it. Every later init
     * event on the same bridge, for example after a reconnect, is therefore reported as
     * CHECK_MEMBER_LIST.
     */
    private var isInitEventSended = false

    /**
     * The user list is built once and shared by both calls. The first time, the order is INIT,
     * then online-only device messages marked as init, then INIT_NOTIFY. Later calls send
     * CHECK_MEMBER_LIST and device messages for both online and offline members.
     */
    private fun handleInitEvent(response: AMSDKStateResponse) {
        val users = convertResponseToUsers(response)
        if (isInitEventSended) {
            msgObserver?.onUserMsg(AMSDKUserMsg.CHECK_MEMBER_LIST, users)
            addDevice(response.memberListItems, false)
            addDevice(response.roomListItems, false)
        } else {
            isInitEventSended = true
            msgObserver?.onUserMsg(AMSDKUserMsg.INIT, users)
            addDevice(response.memberListItems, true)
            addDevice(response.roomListItems, true)
            msgObserver?.onUserMsg(AMSDKUserMsg.INIT_NOTIFY, users)
        }

    }

    /**
     * Mute and unmute build the same message type; the actual on/off values come from callState
     * through updateUserStatus, so the event id only selects TYPE_VMUTE.
     */
    private fun handleVideoUmuteEvent(response: AMSDKStateResponse) {
        var deviceMsg = newDeviceMsg(AMSDKDeviceMsg.TYPE_VMUTE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)

    }

    private fun handleVideoMuteEvent(response: AMSDKStateResponse) {
        var deviceMsg = newDeviceMsg(AMSDKDeviceMsg.TYPE_VMUTE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)

    }

    /**
     * genUserMsgs gives at most one message, always with MEMBER_INNER and roomType "normal". Both
     * the log line and the callback are skipped when no observer is set.
     */
    private fun handleNormalUserEvent(eventType: Int, response: AMSDKStateResponse) {

        msgObserver?.run {
            AMSDKLogger.debug(logTag(), "normal event " + AMSDKUserMsg.msgToString(eventType))
            this.onUserMsg(
                eventType,
                genUserMsgs(response)
            )
        }

    }

    private fun handleStopTalkEvent(response: AMSDKStateResponse) {
        var deviceMsg = newDeviceMsg(AMSDKDeviceMsg.TYPE_TALKING, response)
        // Talk events do not call updateUserStatus, so isTalking comes from the event id alone and
        // the other flags keep their defaults.
        deviceMsg.isTalking = false
        msgObserver?.onDeviceMsg(deviceMsg, false)
    }

    private fun handleStartTalkEvent(response: AMSDKStateResponse) {
        var deviceMsg = newDeviceMsg(AMSDKDeviceMsg.TYPE_TALKING, response)
        deviceMsg.isTalking = true
        msgObserver?.onDeviceMsg(deviceMsg, false)

    }

    /**
     * As with video, the TYPE_MUTE message takes its mute value from callState and not from which
     * of events 3 or 4 arrived.
     */
    private fun handleAudioUnmuteEvent(response: AMSDKStateResponse) {
        var deviceMsg = newDeviceMsg(AMSDKDeviceMsg.TYPE_MUTE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)

    }

    private fun handleAudioMuteEvent(response: AMSDKStateResponse) {
        var deviceMsg = newDeviceMsg(AMSDKDeviceMsg.TYPE_MUTE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)

    }

    override fun invokeFunction(function: String) {
        // Only this exact name is acted on; any other function name is ignored.
        if (function == "updateMemberListInternal") {
            updateMemberListStatus()
        }
    }

    /**
     * Asks the channel for the member list (eventId 10001 with this appointmentId) and parses the
     * reply the same way as a pushed status. It reports CHECK_MEMBER_LIST, then device messages
     * marked as init, so only online members produce TYPE_ONLINE messages. Failures are ignored,
     * and a parse exception inside onSuccess is not caught here.
     */
    private fun updateMemberListStatus() {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_status", "memberlist",
                json {
                    to("eventId", 10001)
                    to("appointmentId", appointmentId)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    val statusResponse = mapperStatusMessage(responseBody) ?: return
                    msgObserver?.onUserMsg(AMSDKUserMsg.CHECK_MEMBER_LIST, convertResponseToUsers(statusResponse))
                    addDevice(statusResponse.memberListItems, true)
                    addDevice(statusResponse.roomListItems, true)
                }

                override fun onFailed(errCode: String, errMsg: String) {
                }

            },
        )
    }

    /**
     * Only memberSource, callNumber and memberUUID are read from the response; state flags are
     * filled in afterwards by the caller.
     */
    private fun newDeviceMsg(type: Int, response: AMSDKStateResponse) = AMSDKDeviceMsg(
        deviceMsgType = type,
        deviceType = getDeviceType(response.memberSource),
        phoneNum = response.callNumber, uuid = response.memberUUID)

    private fun handleOfflineEvent(response: AMSDKStateResponse) {
        var deviceMsg = newDeviceMsg(AMSDKDeviceMsg.TYPE_OFFLINE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)

    }

    private fun handleOnlineEvent(response: AMSDKStateResponse) {
        var deviceMsg = newDeviceMsg(AMSDKDeviceMsg.TYPE_ONLINE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)

    }

    private fun updateUserStatus(
        callState: AMSDKCallState?,
        deviceMsg: AMSDKDeviceMsg
    ) {
        // Each flag is true only when its field equals exactly 1, for example mute=0 or null gives
        // false. A null callState leaves every flag at its default. cellphone sets isPSTNOnline
        // and extension sets isRTCOnline.
        callState?.run {
            deviceMsg.hasVideo = 1 == this.hasVideo
            deviceMsg.isTalking = 1 == this.talking
            deviceMsg.mute = 1 == this.mute
            deviceMsg.vmute = 1 == this.vmute
            deviceMsg.isOnline = this.online == 1
            deviceMsg.ringing = this.ringing == 1
            deviceMsg.isPSTNOnline = this.cellphone == 1
            deviceMsg.isRTCOnline = this.extension == 1
        }
    }

    private fun genUserMsgs(response: AMSDKStateResponse): List<AMSDKUserMsg> {

        val collectUserMsgs = ArrayList<AMSDKUserMsg>()

        // Without a memberUUID the returned list is empty and no user message is sent.
        response.memberUUID?.run {
            val msg = AMSDKUserMsg(
                uuid = this,
                memberType = AMSDKMemberType.MEMBER_INNER,
                roomType = "normal",
                newUUID = response.newUUID,
                ringing = (response.callState?.ringing == 1)
            )
            AMSDKLogger.debug(logTag(), "user msg is $msg")
            collectUserMsgs.add(msg)
            null
        }
        return collectUserMsgs
    }

    /**
     * Entries with a null callState are always dropped. In init mode, entries whose online value
     * is not 1 are also dropped, so every init message is TYPE_ONLINE. Otherwise online=1 gives
     * TYPE_ONLINE and any other value gives TYPE_OFFLINE; for example, online=0 gives TYPE_OFFLINE
     * when isInit is false but is dropped when isInit is true.
     */
    private fun addDevice(userInfos: List<AMSDKUserState>?, isInit: Boolean) {
        userInfos?.run {
            // Inside run the list is already non-null, so this only returns early for an empty
            // list, and the return leaves addDevice.
            if (userInfos.isNullOrEmpty()) {
                return
            }
            for (userInfo in userInfos) {
                if (userInfo.callState == null || (userInfo.callState?.online != 1 && isInit)) {
                    AMSDKLogger.debug(logTag(), "add device and  drop userInfo: $userInfo")
                    continue
                }
                // The first branch is only reached with online equal to 1, so both online branches
                // give the same type.
                var deviceMsgType = if (isInit) {
                    AMSDKDeviceMsg.TYPE_ONLINE
                } else if (userInfo.callState?.online == 1) {
                    AMSDKDeviceMsg.TYPE_ONLINE
                } else {
                    AMSDKDeviceMsg.TYPE_OFFLINE
                }
                AMSDKLogger.debug(logTag(), "add device, deviceMsgType:$deviceMsgType userInfo:$userInfo")

                // The device type is always unknown here and updateOtherState is set; isInit is
                // passed on to the observer with the message.
                val deviceMsg = AMSDKDeviceMsg(
                    deviceMsgType = deviceMsgType,
                    uuid = userInfo.memberUUID,
                    updateOtherState = true,
                    deviceType = AMSDKMeetingDevice.DEVICE_UNKNOWN,
                    phoneNum = userInfo.extensionPhone,
                )
                updateUserStatus(userInfo.callState, deviceMsg)
                msgObserver?.run {
                    onDeviceMsg(deviceMsg, isInit)
                }
            }
        }
    }

    /**
     * Null or empty gives unknown. "FreeSWITCH" and "MCU" match case-insensitively, and any other
     * non-empty source maps to DEVICE_SATURN.
     */
    private fun getDeviceType(memberSource: String?) = if (TextUtils.isEmpty(memberSource)) {
        AMSDKMeetingDevice.DEVICE_UNKNOWN
    } else if ("FreeSWITCH".equals(memberSource, ignoreCase = true)) {
        AMSDKMeetingDevice.DEVICE_FREE_SWITCH
    } else if ("MCU".equals(memberSource, ignoreCase = true)) {
        AMSDKMeetingDevice.DEVICE_MCU
    } else {
        AMSDKMeetingDevice.DEVICE_SATURN
    }

    /**
     * Members from memberListItems come first, then rooms from roomListItems, in their original
     * order.
     */
    private fun convertResponseToUsers(response: AMSDKStateResponse):List<AMSDKUserMsg> {
        var users = ArrayList<AMSDKUserMsg>()
        collectUserMsgFromUserInfo(response.memberListItems, users)
        collectUserMsgFromUserInfo(response.roomListItems, users)
        return users
    }

    /**
     * Entries without a memberUUID are skipped. memberType 1 is inner, 2 is a meeting room, and
     * anything else, including null, is outer. For example, type 2 with roomType 1 and an empty
     * roomId gives MEMBER_MEETING_ROOM, accountType "mcu" and the empId as roomId. Missing phones
     * become empty strings.
     */
    private fun collectUserMsgFromUserInfo(
        userInfos: List<AMSDKUserState>?,
        collectUserMsgs: MutableList<AMSDKUserMsg>?
    ) {
        if (userInfos == null || collectUserMsgs == null) {
            return
        }
        for (userInfo in userInfos) {
            val memberUUID = userInfo.memberUUID ?: continue
            var roomId: String? = userInfo.roomId
            var accountType = "normal"
            val type = when (userInfo.memberType) {
                1 -> AMSDKMemberType.MEMBER_INNER
                2 -> {
                    // meeting rooms without a room id fall back to the employee id
                    if (TextUtils.isEmpty(roomId)) {
                        roomId = userInfo.empId
                    }
                    if (userInfo.roomType == 1) {
                        accountType = "mcu"
                    }
                    AMSDKMemberType.MEMBER_MEETING_ROOM
                }
                else -> AMSDKMemberType.MEMBER_OUTER
            }
            val userMsg = AMSDKUserMsg(
                uuid = memberUUID,
                displayName = userInfo.displayName,
                memberType = type,
                roomType = accountType,
                screenCode = userInfo.screenCode,
                empId = userInfo.empId,
                extensionPhone = userInfo.extensionPhone ?: "",
                cellPhone = userInfo.cellphone ?: "",
                email = userInfo.email,
                roomId = roomId,
                deptName = userInfo.deptName,
                deptNameSplit = userInfo.deptNameSplit,
                avatarUrl = userInfo.userAvatarUrl,
                jobDesc = userInfo.jobDesc,
                originalJsonStr = userInfo.originalJsonStr,
                masterFlag = userInfo.masterFlag,
                createFlag = userInfo.creatorFlag,
                privilege = userInfo.memberPrivilege,
                callState = userInfo.callState,
            )
            collectUserMsgs.add(userMsg)
        }
    }

    override fun onConnected() {
        AMSDKLogger.debug(logTag(), "transport on connected")
        msgObserver?.onBridgeConnected()
    }

    override fun onDisconnect(errorMsg: String) {
        // The close is reported to the monitor before the observer is told.
        AMSDKMonitor.event("conference", "ConferenceWssClosed", mapOf("level" to "info"))
        AMSDKLogger.debug(logTag(), "transport on on disconnect $errorMsg")
        msgObserver?.onDisconnect(errorMsg)
    }

    /**
     * Every log line in this class uses this tag, so a subclass that overrides it changes the tag
     * for all of them.
     */
    open fun logTag(): String {
        return "AMSDKWSMessage_Base"
    }


}
