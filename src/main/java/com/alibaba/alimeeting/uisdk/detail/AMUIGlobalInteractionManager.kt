/*
 * Handles the user actions on the meeting detail screen: leaving or ending the meeting, turning
 * the local microphone and camera on or off, muting or unmuting everyone, opening the invite and
 * detail pages, and the grid animations. One manager per session comes from AMUISessionManager.
 * Its only state is the peak online member count, which onMeetingJoined and onUserEndMeeting raise
 * and release sets back to 0. That peak goes to the rate hook when the user leaves. Each invite,
 * detail and rate action first offers the host app's UI controller the chance to handle it, and
 * falls back to the built-in page only when the controller returns false or is absent. Mic and
 * camera actions that cannot run directly go through an asynchronous host permission check before
 * the change is applied.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetail
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIMeetingInviteFragment
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.detail.utils.disableActionAnim
import com.alibaba.alimeeting.uisdk.detail.utils.enableActionAnim
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPageRecyclerView
import com.alibaba.alimeeting.uisdk.impl.rate.AMUIMeetingDefaultWebActivity
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.host.AMSDKPermissionCheckCallBack

/**
 * 当次会议的全局交互：会议结束后通知业务方并打开评价页
 */
class AMUIGlobalInteractionManager {

    /**
     * Shared helpers: the per-session manager lookup and the threshold used by
     * checkRenderListAnim.
     */
    companion object {
        /**
         * Meetings with more online members than this turn off grid item animations.
         */
        private const val SUPER_LARGE_MEETING_COUNT = 9

        /**
         * Fetched from AMUISessionManager by class, so every caller in a session gets the same
         * instance and the same peak count.
         */
        fun instance() = AMUISessionManager.getManager(AMUIGlobalInteractionManager::class.java)

        /**
         * Strictly greater than the threshold: 9 online members still counts as a normal meeting,
         * and 10 counts as super large.
         */
        fun isSuperLargeMeeting(count: Int): Boolean = count > SUPER_LARGE_MEETING_COUNT
    }

    /**
     * Peak online member count seen in this session. It only grows, through coerceAtLeast, until
     * release sets it to 0, and it is passed to startRateMeeting as the meeting size.
     */
    private var maxOnlineClients = 0

    /**
     * Raises the peak to the current presenter count. With no presenter the count is read as 0,
     * which never lowers the peak (for example, a peak of 5 with 3 now online stays 5).
     */
    fun onMeetingJoined() {
        maxOnlineClients = maxOnlineClients.coerceAtLeast(AMUISessionManager.curDetailPresenter?.onlineMemberCount ?: 0)
    }

    /**
     * Clears the peak so that a later session starts counting from 0 and does not inherit the
     * previous meeting's size.
     */
    fun release() {
        maxOnlineClients = 0
    }

    /**
     * The host app hears of the leave or finish first; then the rate page opens when the meeting
     * has a rate link, the user left it enabled and the host app did not take it over.
     */
    fun onUserEndMeeting(view: View, finishMeeting: Boolean) {
        // Without a join config nothing happens: no callback to the host app and no rate page.
        val joinConfig = AMUISessionManager.curJoinConfig ?: return
        val callBack = joinConfig.meetingCallBack
        // The host app's callback fires before the uuid checks below, so it is told about the
        // leave or finish even when no rate page can be shown.
        if (finishMeeting) callBack?.onUserFinishMeeting() else callBack?.onUserLeaveMeeting()
        val online = AMUISessionManager.curDetailPresenter?.onlineMemberCount ?: 0
        // Samples the count once more at exit, so members who are still present when the user
        // leaves are included in the peak.
        maxOnlineClients = maxOnlineClients.coerceAtLeast(online)
        val rateLink = joinConfig.meetingDetail?.rateLink
        // A missing meeting or member uuid ends the flow here, and neither the controller hook nor
        // the default page runs.
        val meetingUuid = joinConfig.meetingDetailConfig?.meetingUUID ?: return
        val memberUuid = joinConfig.meetingDetailConfig?.memberUUID ?: return
        // A null uiController counts as "not handled". The controller is offered the rate link
        // even when that link is null or empty.
        val userHandled = AliMeetingUIManager.uiController
            ?.startRateMeeting(meetingUuid, memberUuid, rateLink, maxOnlineClients) ?: false
        // The default page needs all three conditions: the controller declined, the link is
        // non-empty, and the user setting allows rating.
        if (!userHandled && !rateLink.isNullOrEmpty() && AMUIConfigCenter.isRateMeetingEnabled(view.context)) {
            handleRatePageInternal(meetingUuid, memberUuid, rateLink)
        }
    }
}

/**
 * Opens the built-in web page with the rate link plus two appended query parameters. For example,
 * "rate?a=1" becomes "rate?a=1&meetingUuid=M&memberUuid=U" for meeting M and member U.
 */
internal fun handleRatePageInternal(meetingUuid: String, memberUuid: String, rateLink: String) {
    val context = AliMeetingUIManager.getAppContext()
    // Without an application context no page is opened.
    context?.run {
        val intent = Intent(this, AMUIMeetingDefaultWebActivity::class.java)
        try {
            val uri = Uri.parse(rateLink)
            // The elvis return leaves the whole function, because run is inline. A null parse
            // result therefore starts no activity.
            val resultUrl = uri?.run {
                buildUpon().appendQueryParameter(
                    "meetingUuid",
                    meetingUuid
                ).appendQueryParameter("memberUuid", memberUuid).build().toString()
            } ?: return
            // The web activity receives the finished address under the extra key "url".
            intent.putExtra("url", resultUrl)
            // Android requires NEW_TASK to start an activity from a non-activity context such as
            // the application context used here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        } catch (e: Exception) {
        }
        startActivity(intent)
    }
}

/**
 * Logs the page event before acting. Muting is one bulk call to muteAllClients. Unmuting goes
 * client by client and skips the client flagged isPublisher. With no current manager, only the
 * event is logged.
 */
internal fun handleMuteAllClient(pageName: String, mute: Boolean) {
    if (mute) {
        onModulePageEvent(pageName, "MuteAll")
    } else {
        onModulePageEvent(pageName, "UnMuteAll")
    }
    if (mute) {
        AMUISessionManager.getCurManager()?.muteAllClients(null)
    } else {
        AMUISessionManager.getCurManager()?.onlineClients?.forEach {
            if (!it.isPublisher) {
                it.muteAudio(false, null)
            }
        }
    }
}

/**
 * The flag is the current state: true means the mic is on, so it is muted directly, which needs no
 * permission. False goes through the unmute path, which may need host permission.
 */
internal fun handleLocalAudioAction(
    pageName: String,
    isCurAudioEnabled: Boolean,
    activity: FragmentActivity
) {
    if (isCurAudioEnabled) {
        triggerAudioAction(pageName, isCurAudioEnabled, activity)
    } else {
        triggerUnMuteAudio(pageName, activity)
    }
}

/**
 * Same split as for audio: turning the camera off is immediate, while turning it on may need host
 * permission first.
 */
internal fun handleOpenCameraAction(
    pageName: String,
    isCurVideoEnabled: Boolean,
    activity: FragmentActivity
) {
    if (isCurVideoEnabled) {
        triggerVideoAction(pageName, isCurVideoEnabled)
    } else {
        triggerUnMuteVideo(pageName, activity)
    }
}

/**
 * Returns false when no UI controller is set, which tells the caller that the host app did not
 * load the chat.
 */
internal fun loadMeetingChat(view: View, activity: FragmentActivity, chatPermission: Boolean) =
    AliMeetingUIManager.getUiController()?.loadMeetingChat(view, activity, chatPermission) ?: false

/**
 * The controller receives the join config's meetingDetail, while the built-in fallback uses the
 * detail argument. The event records userHandled before any fallback runs.
 */
internal fun handleInviteAction(
    pageName: String,
    view: View,
    activity: FragmentActivity,
    detail: AMUIMeetingDetail?
) {
    val userHandled = AliMeetingUIManager.getUiController()
        ?.onInviteAction(view, activity, AMUISessionManager.getCurJoinConfig()?.meetingDetail)
        ?: false
    onModulePageEvent(pageName, "EnterMeetingInvite", "userHandled", userHandled.toString())
    if (userHandled) {
        return
    }
    showMeetingDetailInternal(activity, detail)
}

/**
 * suggestMuteAll only picks the title and message texts. action runs only when the user taps the
 * right (confirm) button; the left button has no listener here.
 */
internal fun handleMuteAllAction(
    activity: FragmentActivity,
    suggestMuteAll: Boolean,
    action: () -> Unit
) {
    val confirmDialog = AMUIConfirmDialogFragment()
    if (suggestMuteAll) {
        confirmDialog.setTitle(activity.getString(R.string.cloud_meeting_member_mute_all_title))
            .setMessage(activity.getString(R.string.cloud_meeting_member_mute_all_tip))
    } else {
        confirmDialog.setTitle(activity.getString(R.string.cloud_meeting_member_unmute_all_title))
            .setMessage(activity.getString(R.string.cloud_meeting_member_unmute_all_tip))
    }
    confirmDialog
        .setRightBtnText(activity.getString(R.string.cloud_meeting_common_confirm))
        .setLeftBtnText(activity.getString(R.string.cloud_meeting_common_cancel))
        .setRightClickListener {
            action()
        }.safeShow(activity, "confirm_dialog")
}

/**
 * Same hand-off as handleInviteAction, but the event is always logged under the fixed page name
 * "Page_MeetingDetail" instead of a caller-supplied one.
 */
internal fun handleShowMeetingDetailAction(
    view: View,
    activity: FragmentActivity,
    detail: AMUIMeetingDetail?
) {
    val userHandled = AliMeetingUIManager.getUiController()
        ?.showMeetingDetail(view, activity, AMUISessionManager.getCurJoinConfig()?.meetingDetail)
        ?: false
    onModulePageEvent(
        "Page_MeetingDetail",
        "EnterMeetingBrief", "userHandled", userHandled.toString()
    )
    if (userHandled) {
        return
    }
    showMeetingDetailInternal(activity, detail)
}

/**
 * Sets the title, the enabled state and the selected state of the mute-all control. When
 * shouldMuteAll is true, the control offers "mute all" and is selected. When it is false, it
 * offers "unmute all", is not selected, and in host mode is enabled only if the host may unmute
 * clients directly. needChangeVisibility guards every visibility change except the one in the
 * only-publisher second pass.
 */
internal fun handleMuteAllViewStatus(
    muteTitle: TextView,
    muteAllParent: ViewGroup,
    needChangeVisibility: Boolean,
    shouldMuteAll: Boolean = AMUIConfigCenter.shouldMuteAllClient()
) {
    // Host mode: whether the control is shown and usable depends on the local user holding host
    // permission.
    if (AMUIConfigCenter.isHostEnabled()) {
        if (AMUIConfigCenter.hasHostPermission()) {
            if (needChangeVisibility) {
                muteAllParent.visibility = View.VISIBLE
            }
            // With only the publisher present, the control is disabled and this branch returns
            // early. That skips both the title update and the second pass, so the title keeps its
            // previous text.
            if (AMUIConfigCenter.onlyPublisherInMeeting()) {
                muteAllParent.enableViewGroup(false)
                muteAllParent.selectViewGroup(shouldMuteAll)
                return
            }
            if (shouldMuteAll) {
                muteTitle.setText(R.string.cloud_meeting_action_mute_all)
                if (AMUIConfigCenter.onlyPublisherInMeeting()) {
                    muteAllParent.enableViewGroup(false)
                } else {
                    muteAllParent.enableViewGroup(true)
                }
                muteAllParent.selectViewGroup(true)
            } else {
                // With no join config this defaults to false, which leaves "unmute all" disabled.
                val canUnMuteDirectly = AMUISessionManager.getCurJoinConfig()?.canHostUnMuteClientDirectly
                    ?: false
                if (AMUIConfigCenter.onlyPublisherInMeeting()) {
                    muteAllParent.enableViewGroup(false)
                } else {
                    muteAllParent.enableViewGroup(canUnMuteDirectly)
                }
                muteAllParent.selectViewGroup(false)
                muteTitle.setText(R.string.cloud_meeting_action_unmute_all)
            }
        } else {
            // In host mode, a user without host permission gets the control hidden (when
            // visibility may change), disabled, and selected according to shouldMuteAll.
            if (needChangeVisibility) {
                muteAllParent.visibility = View.GONE
            }
            muteAllParent.enableViewGroup(false)
            muteAllParent.selectViewGroup(shouldMuteAll)
        }
    } else if (AMUIConfigCenter.onlyHostCanMuteAudio()) {
        // The user counts as a guest when there is no manager or the publisher client is not the
        // creator. The creator sees an enabled, visible control; everyone else sees it hidden and
        // disabled.
        val isGuest = !(AMUISessionManager.getCurManager()?.publisherClient?.isCreator ?: false)
        if (needChangeVisibility) {
            muteAllParent.visibility = if (isGuest) View.GONE else View.VISIBLE
        }
        muteAllParent.enableViewGroup(!isGuest)
        muteAllParent.selectViewGroup(shouldMuteAll)
        if (shouldMuteAll) {
            muteTitle.setText(R.string.cloud_meeting_action_mute_all)
        } else {
            muteTitle.setText(R.string.cloud_meeting_action_unmute_all)
        }
    } else {
        // Neither host mode nor creator-only muting: anyone may use the control, unless they are
        // the only publisher in the meeting.
        if (shouldMuteAll) {
            muteTitle.setText(R.string.cloud_meeting_action_mute_all)
            if (AMUIConfigCenter.onlyPublisherInMeeting()) {
                muteAllParent.enableViewGroup(false)
            } else {
                muteAllParent.enableViewGroup(true)
            }
            muteAllParent.selectViewGroup(true)
        } else {
            muteTitle.setText(R.string.cloud_meeting_action_unmute_all)
            muteAllParent.enableViewGroup(!AMUIConfigCenter.onlyPublisherInMeeting())
            muteAllParent.selectViewGroup(false)
        }
    }

    // This second pass runs after the branches above (except the early return above), so whatever
    // it sets wins. With only the publisher present, the control is always visible and disabled,
    // and its selection follows shouldMuteAll.
    if (AMUIConfigCenter.onlyPublisherInMeeting()) {
        muteAllParent.visibility = View.VISIBLE
        muteAllParent.enableViewGroup(false)
        muteAllParent.selectViewGroup(shouldMuteAll)
    } else if (AMUIConfigCenter.hasHostPermission() && AMUIConfigCenter.isHostEnabled()) {
        // host with permission: state was already applied above
    } else if (AMUIConfigCenter.isHostEnabled()) {
        // Reached in host mode without host permission. It applies the same hide, disable and
        // select values that the first pass already set.
        if (needChangeVisibility) {
            muteAllParent.visibility = View.GONE
        }
        muteAllParent.enableViewGroup(false)
        muteAllParent.selectViewGroup(shouldMuteAll)
    } else if (AMUIConfigCenter.onlyHostCanMuteAudio()) {
        // only the creator may mute: state was already applied above
    } else if (shouldMuteAll) {
        muteTitle.setText(R.string.cloud_meeting_action_mute_all)
        if (AMUIConfigCenter.onlyPublisherInMeeting()) {
            muteAllParent.enableViewGroup(false)
        } else {
            muteAllParent.enableViewGroup(true)
        }
        muteAllParent.selectViewGroup(true)
    } else {
        // Only reached when host mode is off and creator-only muting is off, so the join config
        // flag decides whether "unmute all" is enabled.
        val canUnMuteDirectly = AMUISessionManager.getCurJoinConfig()?.canHostUnMuteClientDirectly ?: false
        if (AMUIConfigCenter.onlyPublisherInMeeting()) {
            muteAllParent.enableViewGroup(false)
        } else {
            muteAllParent.enableViewGroup(canUnMuteDirectly)
        }
        muteAllParent.selectViewGroup(false)
        muteTitle.setText(R.string.cloud_meeting_action_unmute_all)
    }
}

/**
 * Sets the selected state on the group and its direct children only; grandchildren keep their own
 * state.
 */
private fun ViewGroup.selectViewGroup(select: Boolean) {
    this@selectViewGroup.isSelected = select
    for (index in 0 until childCount) {
        val childAt = getChildAt(index)
        childAt.isSelected = select
    }
}

/**
 * Like selectViewGroup, this covers the group and one level of children, so nested views inside a
 * child are not disabled.
 */
private fun ViewGroup.enableViewGroup(enable: Boolean) {
    this@enableViewGroup.isEnabled = enable
    for (index in 0 until childCount) {
        val childAt = getChildAt(index)
        childAt.isEnabled = enable
    }
}

/**
 * A null detail shows no UI and only logs a warning.
 */
private fun showMeetingDetailInternal(
    activity: FragmentActivity,
    meetingDetail: AMUIMeetingDetail?
) {
    meetingDetail
        ?.run {
            AMUIMeetingInviteFragment.create(this)
                .safeShow(activity, "meeting_detail")
        } ?: AMUISDKLogger.w(
        AMUIGlobalInteractionManager::class.java,
        "AMUIGlobalInteraction",
        "can't show default invite fragment, meetingDetail is null, please set meetingDetail via AMUIMeetingJoinConfig.Builder#setMeetingDetail"
    )
}

/**
 * Decision order: if the config allows a direct unmute, unmute now. Otherwise, if a host manager
 * exists and either host mode is off or the host has joined, ask it for permission asynchronously.
 * In every other case, including when there is no host manager, show the "host not joined" alert.
 */
private fun triggerUnMuteAudio(pageName: String, activity: FragmentActivity) {
    if (AMUIConfigCenter.checkCouldUnMuteAudioDirectly()) {
        triggerAudioAction(pageName, false, activity)
    } else {
        AMUISessionManager.getCurManager()?.hostManager?.let { hostManager ->
            if (!AMUIConfigCenter.isHostEnabled() || AMUIConfigCenter.hasHostJoined()) {
                AMUISDKLogger.d(
                    AMUIGlobalInteractionManager,
                    "AMUIGlobalInteraction",
                    "triggerUnMuteAudio by ack permission"
                )
                // The unmute happens later, in the callback. The return below skips the alert
                // while the check is pending.
                hostManager.checkClientPermission(AMSDKPermission.UnMuteAudio,
                    object : AMSDKPermissionCheckCallBack {
                        override fun onSuccess(
                            permission: AMSDKPermission,
                            hasPermission: Boolean
                        ) {
                            // On a denial, the user is offered a request button. The request
                            // passes a null callback, so no reply is handled here; only the page
                            // event is logged.
                            if (hasPermission) {
                                triggerAudioAction(pageName, false, activity)
                            } else {
                                AMUIConfirmDialogFragment()
                                    .setTitle(activity.getString(R.string.cloud_meeting_permission_alert_no_unmute_audio_title))
                                    .setMessage(activity.getString(R.string.cloud_meeting_permission_alert_no_unmute_audio_summary))
                                    .setRightBtnText(activity.getString(R.string.cloud_meeting_permission_alert_apply_for))
                                    .setLeftBtnText(activity.getString(R.string.cloud_meeting_permission_alert_ignore))
                                    .setRightClickListener {
                                        AMUISessionManager.getCurManager()?.hostManager?.requestPermission(
                                            AMSDKPermission.UnMuteAudio,
                                            null
                                        )
                                        onModulePageEvent(pageName, "RequestUnMuteAudio")
                                    }.safeShow(activity, "unmute_confirm")
                            }
                        }

                        override fun onFailed(
                            permission: AMSDKPermission,
                            code: String,
                            errMsg: String?
                        ) {
                        }
                    })
                return
            }
        }
        // Shown when a direct unmute is not allowed and no permission check was started.
        AMUIAlertDialogFragment()
            .setInfo(activity.getString(R.string.cloud_meeting_error_tips_unmute_audio_host_not_joined))
            .setButtonText(activity.getString(R.string.cloud_meeting_common_confirm))
            .safeShow(activity, "unmute_alert")
    }
}

/**
 * isCurAudioEnabled is the state before the tap, so the presenter receives its negation. The toast
 * text and the event name follow that same prior state, and the toast string is formatted with the
 * localized "you" text.
 */
private fun triggerAudioAction(
    pageName: String,
    isCurAudioEnabled: Boolean,
    activity: FragmentActivity
) {
    AMUISessionManager.getCurDetailPresenter()?.enableAudio(!isCurAudioEnabled)
    showMeetingToast(
        activity,
        activity.getString(
            if (isCurAudioEnabled) R.string.cloud_meeting_microphone_mute_tip else R.string.cloud_meeting_microphone_unmute_tip,
            activity.getString(R.string.cloud_meeting_you)
        )
    )
    if (isCurAudioEnabled) {
        onModulePageEvent(pageName, "LocalAudioClose")
    } else {
        onModulePageEvent(pageName, "LocalAudioOpen")
    }
}

/**
 * Mirrors triggerUnMuteAudio for the camera. Here a failed permission check is also logged.
 */
private fun triggerUnMuteVideo(pageName: String, activity: FragmentActivity) {
    if (AMUIConfigCenter.checkCouldOpenCameraDirectly()) {
        triggerVideoAction(pageName, false)
    } else {
        AMUISessionManager.getCurManager()?.hostManager?.let { hostManager ->
            if (!AMUIConfigCenter.isHostEnabled() || AMUIConfigCenter.hasHostJoined()) {
                AMUISDKLogger.d(
                    AMUIGlobalInteractionManager,
                    "AMUIGlobalInteraction",
                    "triggerUnMuteVideo by ack permission"
                )
                hostManager.checkClientPermission(AMSDKPermission.UnMuteVideo,
                    object : AMSDKPermissionCheckCallBack {
                        override fun onSuccess(
                            permission: AMSDKPermission,
                            hasPermission: Boolean
                        ) {
                            if (hasPermission) {
                                triggerVideoAction(pageName, false)
                            } else {
                                AMUIConfirmDialogFragment()
                                    .setTitle(activity.getString(R.string.cloud_meeting_permission_alert_no_unmute_video_title))
                                    .setMessage(activity.getString(R.string.cloud_meeting_permission_alert_no_unmute_video_summary))
                                    .setRightBtnText(activity.getString(R.string.cloud_meeting_permission_alert_apply_for))
                                    .setLeftBtnText(activity.getString(R.string.cloud_meeting_permission_alert_ignore))
                                    .setRightClickListener {
                                        AMUISessionManager.getCurManager()?.hostManager?.requestPermission(
                                            AMSDKPermission.UnMuteVideo,
                                            null
                                        )
                                        onModulePageEvent(pageName, "RequestUnMuteVideo")
                                    }.safeShow(activity, "unmute_confirm")
                            }
                        }

                        override fun onFailed(
                            permission: AMSDKPermission,
                            code: String,
                            errMsg: String?
                        ) {
                            AMUISDKLogger.d(
                                AMUIGlobalInteractionManager,
                                "AMUIGlobalInteraction",
                                "ack permission for UnMuteVideo failed, $code $errMsg"
                            )
                        }
                    })
                return
            }
        }
        AMUIAlertDialogFragment()
            .setInfo(activity.getString(R.string.cloud_meeting_error_tips_unmute_video_host_not_joined))
            .setButtonText(activity.getString(R.string.cloud_meeting_common_confirm))
            .safeShow(activity, "unmute_alert")
    }
}

/**
 * Flips the camera relative to its prior state. Unlike the audio path, no toast is shown.
 */
private fun triggerVideoAction(pageName: String, isCurVideoEnabled: Boolean) {
    AMUISessionManager.getCurDetailPresenter()?.enableCamera(!isCurVideoEnabled)
    if (isCurVideoEnabled) {
        onModulePageEvent(pageName, "LocalVideoClose")
    } else {
        onModulePageEvent(pageName, "LocalVideoOpen")
    }
}

/**
 * Turns grid item animations off above 9 online members and back on otherwise. For example, 10
 * members disables them and 9 enables them; a null list does nothing.
 */
internal fun checkRenderListAnim(renderList: AMUIPageRecyclerView?, onlineMemberCount: Int) {
    if (AMUIGlobalInteractionManager.isSuperLargeMeeting(onlineMemberCount)) {
        renderList?.disableActionAnim()
    } else {
        renderList?.enableActionAnim()
    }
}
