/*
 * Answers UI permission and setting questions for the current meeting from the session manager,
 * its join config and the UI controller, returning a fixed default when any of them is missing.
 * The checkCould*Directly methods all pass through checkCouldAction, which asks hasHostPermission
 * only when host mode is on and a host has joined. The rate-meeting switch lives in the
 * "cloud_meeting" shared preferences, written by changeRateMeetingConfig and read back by
 * isRateMeetingEnabled.
 */
package com.alibaba.alimeeting.uisdk.detail.utils

import android.content.Context

import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient

object AMUIConfigCenter {

    /**
     * Shared by isRateMeetingEnabled and changeRateMeetingConfig; both must use it for a stored
     * choice to be read back.
     */
    private const val KEY_RATE_MEETING_ENABLE = "cloudMeetingRateEnable"

    /**
     * Returns false when no UI controller is available.
     */
    @JvmStatic
    fun canShowProfileMenu(client: AMSDKMeetingClient): Boolean =
        AliMeetingUIManager.getUiController()?.hasClientProfileDetail(client) ?: false

    @JvmStatic
    fun isHostEnabled(): Boolean = AMUISessionManager.getCurManager()?.isHostEnabled ?: false

    fun hasHostJoined(): Boolean =
        AMUISessionManager.getCurManager()?.hostManager?.hasHostJoined() == true

    fun checkCouldUnMuteAudioDirectly(): Boolean {
        return checkCouldAction(AMSDKPermission.UnMuteAudio)
    }

    fun checkCouldOpenCameraDirectly(): Boolean {
        return checkCouldAction(AMSDKPermission.UnMuteVideo)
    }

    fun checkCouldShareScreenDirectly(): Boolean {
        return checkCouldAction(AMSDKPermission.ShareScreen)
    }

    fun checkCouldChatDirectly(): Boolean {
        return checkCouldAction(AMSDKPermission.Chat)
    }

    /**
     * Grants the action unless host mode is on and the host has joined; in that case
     * hasHostPermission takes its host-mode branch, so only a publisher marked as host passes.
     */
    private fun checkCouldAction(permission: AMSDKPermission): Boolean {
        if (isHostEnabled() && hasHostJoined()) {
            return hasHostPermission()
        }
        return true
    }

    @JvmStatic
    fun hasHostPermission(): Boolean {
        // In host mode a missing publisher means no permission; outside it the creator flag
        // decides, and a missing manager or publisher grants permission.
        val curManager = AMUISessionManager.getCurManager()
        if (curManager?.isHostEnabled == true) {
            return curManager.publisherClient?.isHost ?: false
        } else {
            return curManager?.publisherClient?.isCreator ?: true
        }
    }

    /**
     * True when any client other than the local publisher is a host; an empty list gives false.
     */
    @JvmStatic
    fun hasOtherHost(onlineClients: List<AMSDKMeetingClient>): Boolean {
        for (client in onlineClients) {
            if (client.isHost && !client.isPublisher) {
                return true
            }
        }
        return false
    }

    /**
     * This and onlyHostCanMuteAudio read the current join config and give false when there is
     * none.
     */
    @JvmStatic
    fun onlyHostCanHangUpClient(): Boolean {
        val meetingConfig = AMUISessionManager.getCurJoinConfig()
        return meetingConfig?.onlyHostCanHangUpClient ?: false
    }

    @JvmStatic
    fun onlyHostCanMuteAudio(): Boolean {
        val meetingConfig = AMUISessionManager.getCurJoinConfig()
        return meetingConfig?.onlyHostCanMuteAudio ?: false
    }

    /**
     * True with no manager, no client list or no counted client; the publisher, together-items and
     * types other than TYPE_USER and TYPE_MEETING_ROOM are not counted. Example: the publisher
     * plus one TYPE_USER client that is not a together item gives false.
     */
    fun onlyPublisherInMeeting(): Boolean {
        val onlineClients = AMUISessionManager.getCurManager()?.onlineClients ?: return true
        val onlyPublisherExist = onlineClients.isEmpty()

        val listOtherClients = onlineClients.filter { !it.isPublisher }
        val filterRoomClients = listOtherClients.filter { !it.isTogetherItem() }
        val others = filterRoomClients.filter {
            it.clientType == AMSDKClientType.TYPE_USER
                    || it.clientType == AMSDKClientType.TYPE_MEETING_ROOM
        }

        return onlyPublisherExist || others.firstOrNull() == null
    }

    /**
     * 会议中存在其他未静音的用户或会议室终端时返回 true
     */
    fun shouldMuteAllClient(): Boolean {
        val meetingManager = AMUISessionManager.getCurManager()
        val allClients = meetingManager?.allClients ?: return false

        val otherClients = allClients.filter { !it.isPublisher }

        // 未静音的人
        val unmuteClients = otherClients.filter { it.isAudioOn }
        //过滤掉一家人的终端
        val filterRoomClients = unmuteClients.filter { !it.isTogetherItem() }

        val others = filterRoomClients.filter {
            it.clientType == AMSDKClientType.TYPE_USER
                    || it.clientType == AMSDKClientType.TYPE_MEETING_ROOM
        }

        return others.firstOrNull() != null
    }

    /**
     * 手动改变评价开关的meeting config
     */
    fun manualChangeRateMeetingConfigEnabled(): Boolean {
        val meetingConfig = AMUISessionManager.getCurJoinConfig()
        // The elvis binds tighter than &&, so this needs a non-empty rate link and the
        // manual-disable flag; a missing config gives false.
        return !meetingConfig?.meetingDetail?.rateLink.isNullOrEmpty()
                && meetingConfig?.enableManualDisableRateMeeting ?: false
    }

    fun isRateMeetingEnabled(context: Context): Boolean {
        // Gives true both when nothing was stored and when reading throws.
        try {
            return context.getSharedPreferences("cloud_meeting", Context.MODE_PRIVATE)
                .getBoolean(KEY_RATE_MEETING_ENABLE, true)
        } catch (e: Exception) {

        }
        return true
    }

    fun changeRateMeetingConfig(context: Context, enableRateConfig: Boolean) {
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // an immediate isRateMeetingEnabled sees the new value.
        context.getSharedPreferences("cloud_meeting", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_RATE_MEETING_ENABLE, enableRateConfig).apply()
    }
}
