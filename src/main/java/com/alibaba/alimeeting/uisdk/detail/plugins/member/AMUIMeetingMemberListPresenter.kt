/*
 * Loads the current meeting's clients, splits them into people and meeting rooms, and hands both
 * lists to the attached view; it also carries out member actions for the list: muting or unmuting,
 * hanging up and calling. Every action goes straight to the client object, with a null completion
 * callback. The meeting manager is fetched again on each read until a session provides one, so
 * calls made before a meeting exists do nothing.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.mvp.AMUIRxPresenter
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.detail.utils.isTogetherItem
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient

internal class AMUIMeetingMemberListPresenter : AMUIRxPresenter<IAMUIMemberListView>() {

    /**
     * Backing field stays null until AMUISessionManager returns a manager; the getter retries on
     * every read, so a null result from init is not final.
     */
    private var meetingManager: AMSDKMeetingManager? = null
        get() {
            if (field == null) {
                field = AMUISessionManager.getCurManager()
            }
            return field
        }

    init {
        meetingManager = AMUISessionManager.getCurManager()
    }

    /**
     * Together items and any client type other than room or user are dropped; for example, three
     * clients (user, room, together item) give one user and one room.
     */
    fun fetchMeetingData() {
        val meetingManager = meetingManager ?: return
        val allClients: List<AMSDKMeetingClient> = meetingManager.allClients.orEmpty()
        val userItems = mutableListOf<AMSDKMeetingClient>()
        val roomItems = mutableListOf<AMSDKMeetingClient>()
        allClients.forEach {
            if (!it.isTogetherItem()) {
                when (it.clientType) {
                    AMSDKClientType.TYPE_MEETING_ROOM -> roomItems.add(it)
                    AMSDKClientType.TYPE_USER -> userItems.add(it)
                    else -> {}
                }
            }
        }
        // If no view is attached, the split lists are discarded without error.
        getView()?.onMeetingClientsReady(userItems, roomItems)
    }

    /**
     * isNowMute is the client's current state, so true means the user asked to unmute and false
     * means to mute.
     */
    fun muteHim(client: AMSDKMeetingClient, isNowMute: Boolean) {
        // A publisher is toggled directly, with no host-configuration checks.
        if (client.isPublisher) {
            client.muteAudio(!isNowMute, null)
            return
        }

        if (isNowMute) {
            // Direct unmute needs host permission and canHostUnMuteClientDirectly exactly true; a
            // null join config or a null flag falls through to sending a request.
            if (!AMUIConfigCenter.isHostEnabled()) {
                // 假如没有配置主持功能，直接unmute
                client.muteAudio(false, null)
            } else {
                // 配置了主持功能
                if (AMUIConfigCenter.hasHostPermission() &&
                    AMUISessionManager.getCurJoinConfig()?.canHostUnMuteClientDirectly == true
                ) {
                    // 配置为直接unmute所有人
                    client.muteAudio(false, null)
                } else {
                    // 不允许直接unmute，所以向对方发送unmute邀请
                    client.requestAudioMute(false, null)
                    // The toast is shown only on the request path, because the client is not yet
                    // unmuted there.
                    showMeetingToast(R.string.cloud_meeting_unmute_request_sended)
                }
            }
        } else {
            // 主动静音
            client.muteAudio(true, null)
        }
    }

    /**
     * Always toggles the client's own audio, with no host checks.
     */
    fun muteSelf(client: AMSDKMeetingClient, isNowMute: Boolean) {
        client.muteAudio(!isNowMute, null)
    }

    fun hangupClient(client: AMSDKMeetingClient) {
        client.hangup(null)
    }

    fun callClient(client: AMSDKMeetingClient, callType: AMSDKCallType) {
        client.call(callType, null)
    }
}
