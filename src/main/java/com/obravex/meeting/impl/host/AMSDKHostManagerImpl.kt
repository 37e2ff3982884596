/*
 * Keeps the host-side state of a meeting and carries host actions over the status channel. State
 * is four parts: host UUIDs, the subset known online, per-member permission overrides, and the
 * meeting-wide permission that members without an override fall back to. initHostInfo seeds hosts
 * and the meeting permission, the notify methods update the state from pushes and report changes
 * to the AMSDKHostCallBack on the main thread, and release clears all but the meeting permission.
 * Requests go out through send, or directly in checkClientPermission, each adding the
 * appointmentId; lock, host and permission requests leave local state alone, which changes when
 * the matching push arrives.
 */
package com.obravex.meeting.impl.host

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.host.AMSDKClientPermission
import com.obravex.meeting.api.host.AMSDKClientPermissionCallBack
import com.obravex.meeting.api.host.AMSDKHostCallBack
import com.obravex.meeting.api.host.AMSDKHostManager
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.host.AMSDKMeetingPermissionCallBack
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.host.AMSDKPermissionCheckCallBack
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKMessageCallBack
import com.obravex.meeting.impl.status.AMSDKWSMessageResponse
import com.obravex.meeting.impl.utils.AMSDKActionMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils
import com.obravex.meeting.impl.utils.json
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Host functions over the status channel, topic meeting_control, message types from
 * AMSDKHostEvent. Requests (each answered by requestId, responseCode 200 for success):
 * - appointmentlockupdate {appointmentId, lockFlag}
 * - appointmentmasterset / appointmentmasterrecycle {appointmentId, memberUUID}
 * - permissionapply {appointmentId, memberUUID (self), permission (an AMSDKPermission name)}
 * - appointmentprivilegeupdate {appointmentId, privilege}
 * - memberprivilegeupdate {appointmentId, memberUUID, privilege}
 * - permissioncheck {appointmentId, memberUUID (self), permission}, reply data {granted}
 * - masteronlinenotify {appointmentId, memberUUID, online}, sent by a host once joined
 * privilege is {unAudioMute, unVideoMute, shareScreen, chat} (AMSDKPermissionEntity).
 * Pushes handled (body): appointmentlocknotify {lockFlag}; appointmentprivilegenotify and
 * appointmentprivilegebroadcast {privilege}; memberprivilegenotify {memberUUID, privilege};
 * appointmentmastersetnotify and appointmentmasterrecyclenotify {memberUUID};
 * masteronlinebroadcast {memberUUID, online}; permissionapplymasternotify {memberUUID,
 * permission, timestamp}; appointmentmastersetconfirm and appointmentmasterrecycleconfirm
 * {memberUUID}, which are agreed to with a response {confirm: true} under the push's requestId.
 */
internal class AMSDKHostManagerImpl(private val manager: AMSDKMeetingManagerImpl) : AMSDKHostManager {

    companion object {
        private const val TAG = "AMSDKHostManager"
    }

    private val hostUuids = CopyOnWriteArraySet<String>()
    /**
     * Hosts marked online by a push or by this client's own join.
     */
    private val onlineHostUuids = CopyOnWriteArraySet<String>()
    /**
     * Per-member overrides keyed by memberUUID; a member without one uses meetingPermission.
     */
    private val clientPermissions = ConcurrentHashMap<String, AMSDKPermissionEntity>()
    /**
     * Only ever replaced, never changed in place here, so a reference taken earlier stays a stable
     * snapshot.
     */
    private var meetingPermission = AMSDKPermissionEntity()
    /**
     * Null until setHostCallBack and again after release.
     */
    private var hostCallBack: AMSDKHostCallBack? = null

    fun initHostInfo(appointmentPermission: AMSDKPermissionEntity?, hostMemberInfoList: List<AMSDKMeetingInfo.AMSDKHostInfo>?) {
        meetingPermission = appointmentPermission ?: AMSDKPermissionEntity()
        // Hosts are replaced, while online marks and member overrides are kept.
        hostUuids.clear()
        // Hosts without a memberUUID are skipped.
        hostMemberInfoList?.forEach { host -> host.memberUUID?.let { hostUuids.add(it) } }
    }

    /**
     * A host tells the others that it is in the meeting.
     */
    fun onMeetingJoined() {
        // Nothing is announced before this client's member id is known.
        val selfUuid = manager.memberManager.getMyId() ?: return
        if (isHostClient(selfUuid)) {
            // Marked locally so hasHostJoined is true at once, without waiting for a push.
            onlineHostUuids.add(selfUuid)
            send(AMSDKHostEvent.BROADCAST_HOST_ONLINE, null) {
                to("memberUUID", selfUuid)
                to("online", true)
            }
        }
    }

    fun release() {
        // meetingPermission is left as is; the next initHostInfo replaces it.
        hostCallBack = null
        hostUuids.clear()
        onlineHostUuids.clear()
        clientPermissions.clear()
    }

    /**
     * A null uuid, such as an unknown self id, counts as not a host.
     */
    fun isHostClient(uuid: String?): Boolean = uuid != null && hostUuids.contains(uuid)

    fun updateClientPermission(uuid: String, privilege: AMSDKPermissionEntity) {
        clientPermissions[uuid] = privilege
    }

    override fun lockMeeting(callBack: AMSDKActionCallBack) {
        updateLockStatus(true, callBack)
    }

    override fun unlockMeeting(callBack: AMSDKActionCallBack) {
        updateLockStatus(false, callBack)
    }

    private fun updateLockStatus(lock: Boolean, callBack: AMSDKActionCallBack) {
        AMSDKMonitor.event("conference", if (lock) "lockMeeting" else "unlockMeeting", mapOf("level" to "info"))
        // meetingLocked is not set here; it follows the lock push in
        // notifyMeetingLockStatusChanged.
        send(AMSDKHostEvent.ACTION_LOCK_MEETING_STATUS, callBack) {
            to("lockFlag", lock)
        }
    }

    override fun makeCoHost(memberUuid: String, callBack: AMSDKActionCallBack) {
        // hostUuids is not updated on success; the set push does that.
        send(AMSDKHostEvent.REQUEST_SET_MEETING_HOST, callBack) {
            to("memberUUID", memberUuid)
        }
    }

    override fun removeCoHost(clientUuid: String, callBack: AMSDKActionCallBack) {
        send(AMSDKHostEvent.REQUEST_CANCEL_MEETING_HOST, callBack) {
            to("memberUUID", clientUuid)
        }
    }

    override fun setHostCallBack(callBack: AMSDKHostCallBack) {
        hostCallBack = callBack
    }

    override fun requestPermission(permission: AMSDKPermission, callBack: AMSDKActionCallBack?) {
        send(AMSDKHostEvent.REQUEST_APPLY_PERMISSION, callBack) {
            // Unlike onMeetingJoined, a null self id does not stop the request.
            to("memberUUID", manager.memberManager.getMyId())
            to("permission", permission.name)
        }
    }

    override fun hasHostJoined(): Boolean = hostUuids.any {
        // == true treats a member the meeting manager does not know as offline, so only the online
        // set can count it.
        onlineHostUuids.contains(it) || manager.getClient(it)?.isOnline == true
    }

    override fun getMeetingPermission(callBack: AMSDKMeetingPermissionCallBack) {
        // Taken now, so the callback reports the permission as of this call even if a push
        // replaces it before the main thread runs.
        val permission = meetingPermission
        AMSDKSchedulerUtils.scheduleMain {
            callBack.onSuccess(AMSDKMeetingPermission(permission.unAudioMute, permission.unVideoMute, permission.shareScreen, permission.chat))
        }
    }

    override fun setMeetingPermission(permission: AMSDKPermission, granted: Boolean, callBack: AMSDKActionCallBack) {
        // The full privilege is sent with one item changed, e.g. revoking Chat keeps the other
        // three as the meeting has them.
        val privilege = copyWith(meetingPermission, permission, granted)
        send(AMSDKHostEvent.ACTION_UPDATE_MEETING_PERMISSION, callBack) {
            to("privilege", privilege)
        }
    }

    override fun getClientPermission(clientUuid: String, callBack: AMSDKClientPermissionCallBack) {
        // Resolved now: the member's override, or the meeting permission when there is none.
        val permission = permissionOf(clientUuid)
        AMSDKSchedulerUtils.scheduleMain {
            callBack.onSuccess(AMSDKClientPermission(permission.unAudioMute, permission.unVideoMute, permission.shareScreen, permission.chat))
        }
    }

    override fun setClientPermission(clientUuid: String, permission: AMSDKClientPermission, callBack: AMSDKActionCallBack) {
        // All four items are sent, so the member's whole privilege is replaced.
        val privilege = AMSDKPermissionEntity().apply {
            unAudioMute = permission.unMuteAudio
            unVideoMute = permission.unMuteVideo
            shareScreen = permission.share
            chat = permission.chat
        }
        sendClientPermission(clientUuid, privilege, callBack)
    }

    override fun setClientPermission(clientUuid: String, permission: AMSDKPermission, granted: Boolean, callBack: AMSDKActionCallBack) {
        // One item changes on top of what the member has now, as resolved by permissionOf.
        sendClientPermission(clientUuid, copyWith(permissionOf(clientUuid), permission, granted), callBack)
    }

    private fun sendClientPermission(clientUuid: String, privilege: AMSDKPermissionEntity, callBack: AMSDKActionCallBack) {
        send(AMSDKHostEvent.ACTION_UPDATE_MEMBER_PERMISSION, callBack) {
            to("memberUUID", clientUuid)
            to("privilege", privilege)
        }
    }

    /**
     * A host always has every permission; others ask the server.
     */
    override fun checkClientPermission(permission: AMSDKPermission, callBack: AMSDKPermissionCheckCallBack) {
        val selfUuid = manager.memberManager.getMyId()
        if (isHostClient(selfUuid)) {
            AMSDKSchedulerUtils.scheduleMain { callBack.onSuccess(permission, true) }
            return
        }
        // The channel is looked up per call; before the status channel exists the check fails with
        // UNEXPECTED_STATUS.
        val channel = manager.clientMessageBridge?.msgChannel()
        if (channel == null) {
            AMSDKSchedulerUtils.scheduleMain {
                callBack.onFailed(permission, AMSDKErrorCode.UNEXPECTED_STATUS.name, "message channel is null")
            }
            return
        }
        // Sent directly rather than through send, because the reply body carries the answer.
        channel.sendMessage(AMSDKChannelMsgBody(AMSDKChannelMsgBody.MSG_TOPIC_CONTROL, AMSDKHostEvent.ACTION_CHECK_PERMISSION, json {
            to("appointmentId", manager.meetingConfigs.appointmentId)
            to("memberUUID", selfUuid)
            to("permission", permission.name)
        }), object : AMSDKMessageCallBack {
            override fun onSuccess(responseBody: String?) {
                // An empty or unparsable body, or a missing "granted", counts as not granted.
                val granted = parse(responseBody)?.getBoolean("granted") ?: false
                AMSDKSchedulerUtils.scheduleMain { callBack.onSuccess(permission, granted) }
            }

            override fun onFailed(errCode: String, errMsg: String) {
                AMSDKSchedulerUtils.scheduleMain { callBack.onFailed(permission, errCode, errMsg) }
            }
        })
    }

    // ---------------- meeting_control pushes ----------------

    fun onReceivePermissionApply(msgBody: String?, message: AMSDKWSMessageResponse) {
        // A push without a body, with an unknown permission name, or for a member the meeting
        // manager does not know is dropped without notice.
        val body = parse(msgBody) ?: return
        val permission = toPermission(body.getString("permission")) ?: return
        val client = manager.getClient(body.getString("memberUUID")) ?: return
        // Without a timestamp the local receive time is used.
        val timeStamp = body.getLong("timestamp") ?: System.currentTimeMillis()
        notifyHost { it.onPermissionRequested(client, permission, timeStamp) }
    }

    fun notifyHostOnlineEvent(msgBody: String?) {
        val body = parse(msgBody) ?: return
        val uuid = body.getString("memberUUID") ?: return
        // getBooleanValue reads a missing "online" as false, so such a push counts as going
        // offline.
        if (body.getBooleanValue("online")) {
            onlineHostUuids.add(uuid)
            // Going online also makes the member a host, even if initHostInfo did not list it.
            hostUuids.add(uuid)
            // The sets change either way; the callback fires only for a member the meeting manager
            // knows.
            manager.getClient(uuid)?.let { client -> notifyHost { it.onHostJoined(client) } }
        } else {
            // Going offline keeps the member in hostUuids and is reported as onHostChanged, not as
            // a leave.
            onlineHostUuids.remove(uuid)
            manager.getClient(uuid)?.let { client -> notifyHost { it.onHostChanged(client) } }
        }
    }

    fun notifyHostSet(msgBody: String?) {
        val uuid = parse(msgBody)?.getString("memberUUID") ?: return
        hostUuids.add(uuid)
        manager.getClient(uuid)?.let { client -> notifyHost { it.onHostChanged(client) } }
    }

    fun notifyHostRecycled(msgBody: String?) {
        val uuid = parse(msgBody)?.getString("memberUUID") ?: return
        // Both the host mark and the online mark are removed.
        hostUuids.remove(uuid)
        onlineHostUuids.remove(uuid)
        manager.getClient(uuid)?.let { client -> notifyHost { it.onHostChanged(client) } }
    }

    fun confirmSetAsCoHost(msgBody: String?, message: AMSDKWSMessageResponse) {
        // The body is not read; every such request is agreed to.
        confirm(message)
    }

    fun confirmHostRecycled(msgBody: String?, message: AMSDKWSMessageResponse) {
        confirm(message)
    }

    fun notifyMeetingPermissionChanged(msgBody: String?) {
        // A push without a "privilege" object is ignored.
        val privilege = parsePrivilege(parse(msgBody)) ?: return
        val old = meetingPermission
        meetingPermission = privilege
        // Items whose grant differs, e.g. old {audio, chat} granted and new {audio} only gives
        // [Chat].
        val changed = AMSDKPermission.values().filter { granted(old, it) != granted(privilege, it) }
        // Each member's permissions follow the items the meeting's change touched.
        clientPermissions.replaceAll { _, entity -> changed.fold(entity) { e, p -> copyWith(e, p, granted(privilege, p)) } }
        // The callback fires even when nothing changed, with an empty list.
        val permission = AMSDKMeetingPermission(privilege.unAudioMute, privilege.unVideoMute, privilege.shareScreen, privilege.chat)
        notifyHost { it.onMeetingPermissionChanged(permission, changed) }
    }

    fun notifyClientPermissionChanged(msgBody: String?) {
        val body = parse(msgBody) ?: return
        val uuid = body.getString("memberUUID") ?: return
        val privilege = parsePrivilege(body) ?: return
        // The old value falls back to the meeting permission, so a first override reports only
        // items that differ from the meeting's.
        val old = permissionOf(uuid)
        // Stored before the member lookup, so an override is kept even for a member the meeting
        // manager does not know.
        clientPermissions[uuid] = privilege
        val client = manager.getClient(uuid) ?: return
        // One callback per changed item; none if the push changes nothing.
        AMSDKPermission.values().filter { granted(old, it) != granted(privilege, it) }.forEach { permission ->
            notifyHost { it.onClientPermissionChanged(client, permission, granted(privilege, permission)) }
        }
    }

    fun notifyMeetingLockStatusChanged(msgBody: String?) {
        // A body without lockFlag reads as unlocked; only a missing or unparsable body is ignored.
        val locked = parse(msgBody)?.getBooleanValue("lockFlag") ?: return
        manager.meetingLocked = locked
        notifyHost { it.onMeetingLockStatusChanged(locked) }
    }

    // ---------------- helpers ----------------

    private fun permissionOf(uuid: String): AMSDKPermissionEntity = clientPermissions[uuid] ?: meetingPermission

    /**
     * An exhaustive when over the four items, so a new AMSDKPermission value will not compile here
     * until mapped.
     */
    private fun granted(entity: AMSDKPermissionEntity, permission: AMSDKPermission): Boolean = when (permission) {
        AMSDKPermission.UnMuteAudio -> entity.unAudioMute
        AMSDKPermission.UnMuteVideo -> entity.unVideoMute
        AMSDKPermission.ShareScreen -> entity.shareScreen
        AMSDKPermission.Chat -> entity.chat
    }

    /**
     * Builds a new entity and leaves the input untouched, so stored permissions change only by
     * replacement.
     */
    private fun copyWith(entity: AMSDKPermissionEntity, permission: AMSDKPermission, granted: Boolean) =
        AMSDKPermissionEntity().apply {
            unAudioMute = if (permission == AMSDKPermission.UnMuteAudio) granted else entity.unAudioMute
            unVideoMute = if (permission == AMSDKPermission.UnMuteVideo) granted else entity.unVideoMute
            shareScreen = if (permission == AMSDKPermission.ShareScreen) granted else entity.shareScreen
            chat = if (permission == AMSDKPermission.Chat) granted else entity.chat
        }

    /**
     * Matches the exact enum name, e.g. "ShareScreen"; any other spelling gives null.
     */
    private fun toPermission(name: String?) = AMSDKPermission.values().firstOrNull { it.name == name }

    private fun parse(msgBody: String?): JSONObject? = try {
        // Null or empty bodies give null silently; bodies that fail to parse are logged and give
        // null.
        if (msgBody.isNullOrEmpty()) null else JSON.parseObject(msgBody)
    } catch (e: Exception) {
        AMSDKLogger.error(TAG, "wrong meeting control body: $msgBody", e)
        null
    }

    /**
     * Null when the body or its "privilege" object is absent.
     */
    private fun parsePrivilege(body: JSONObject?): AMSDKPermissionEntity? =
        body?.getJSONObject("privilege")?.toJavaObject(AMSDKPermissionEntity::class.java)

    private fun notifyHost(action: (AMSDKHostCallBack) -> Unit) {
        // hostCallBack is read when the task runs, so notifications queued before release are
        // dropped.
        AMSDKSchedulerUtils.scheduleMain { hostCallBack?.let(action) }
    }

    private fun confirm(message: AMSDKWSMessageResponse) {
        // The agreement reuses the push's message type and requestId, and no callback watches its
        // outcome.
        manager.clientMessageBridge?.msgChannel()?.sendMessage(AMSDKChannelMsgBody(
            AMSDKChannelMsgBody.MSG_TOPIC_CONTROL, message.messageType,
            json {
                to("messageId", message.messageId)
                to("confirm", true)
            }, message.requestId, true), null)
    }

    private fun send(type: String, callBack: AMSDKActionCallBack?, content: com.obravex.meeting.impl.utils.AMSDKJsonObjectBuilder.() -> Unit) {
        val mainCallBack = AMSDKActionMainThreadCallBack(callBack)
        val channel = manager.clientMessageBridge?.msgChannel()
        // Without a status channel the request fails at once with UNEXPECTED_STATUS.
        if (channel == null) {
            mainCallBack.onFailed(AMSDKErrorCode.UNEXPECTED_STATUS.name, "message channel is null")
            return
        }
        channel.sendMessage(AMSDKChannelMsgBody(AMSDKChannelMsgBody.MSG_TOPIC_CONTROL, type, json {
            // appointmentId goes in first, then the caller's fields.
            to("appointmentId", manager.meetingConfigs.appointmentId)
            content()
        }), object : AMSDKMessageCallBack {
            override fun onSuccess(responseBody: String?) {
                // The response body is ignored; these requests report only success.
                mainCallBack.onSuccess()
            }

            override fun onFailed(errCode: String, errMsg: String) {
                mainCallBack.onFailed(errCode, errMsg)
            }
        })
    }
}
