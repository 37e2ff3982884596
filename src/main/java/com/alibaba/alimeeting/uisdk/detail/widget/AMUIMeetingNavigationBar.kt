/*
 * Bottom bar of the meeting screen, with buttons for microphone, camera, invite, members, more
 * actions and leaving. Callers push state in through the update methods, which set each button's
 * selected, enabled or text state. onClick reads that state back, e.g. it passes the button's
 * isSelected to the audio and camera handlers. While attached, the bar observes the chat-remind
 * and permission-apply live data; these drive the badge on More and the chat alert popup. Leaving
 * or ending the meeting goes through a confirmation fragment and then the current detail
 * presenter.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.handleInviteAction
import com.alibaba.alimeeting.uisdk.detail.handleLocalAudioAction
import com.alibaba.alimeeting.uisdk.detail.handleOpenCameraAction
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIMeetingMoreActionFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMessageAlertWindow
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.HostGrantedPopUpWindow
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.AMSDKShareScreenStatus

/**
 * 会中底部导航栏：麦克风、摄像头、邀请、成员、更多、离开
 */
class AMUIMeetingNavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    companion object {
        private const val PAGE_NAME = "Page_MeetingDetail"
    }

    /**
     * When this is null, onClick falls back to the top fragment activity.
     */
    private var containerActivity: FragmentActivity? = null
    /**
     * Read only by the camera click, and true until updateCameraPermission says otherwise.
     */
    private var hasCameraPermission = true

    /**
     * Every remind change refreshes the badge; only a true value also shows the chat alert.
     */
    private val remindMonitor = Observer<Boolean> { hasRemind ->
        updateMoreBadge()
        if (hasRemind == true) {
            showChatAlert()
        }
    }

    /**
     * Any permission-apply change, whatever its value, only refreshes the badge.
     */
    private val applyMonitor = Observer<Any?> { updateMoreBadge() }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_navigation_bar, this, true)
        listOf(R.id.navBarAudio, R.id.navBarCamera, R.id.navBarInvite, R.id.navBarMembers, R.id.navBarMore, R.id.navBarHangUp)
            .forEach { findViewById<View>(it).setOnClickListener(this) }
        // Gives the members label a count of 1 until real counts arrive.
        updateMemberCount(1, 1)
    }

    fun setContainerActivity(activity: Activity) {
        // An activity that is not a FragmentActivity is stored as null, so onClick uses the
        // fallback lookup.
        containerActivity = activity as? FragmentActivity
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // observeForever is not tied to a lifecycle, so each registration here is paired with a
        // removal on detach; when a manager is missing, its source is not observed.
        AMUINavigationBarManager.instance()?.hasRemindLiveData?.observeForever(remindMonitor)
        AMUIClientPermissionManager.instance()?.permissionApplyLiveData?.observeForever(applyMonitor)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AMUINavigationBarManager.instance()?.hasRemindLiveData?.removeObserver(remindMonitor)
        AMUIClientPermissionManager.instance()?.permissionApplyLiveData?.removeObserver(applyMonitor)
    }

    fun updateCameraPermission(hasPermission: Boolean) {
        hasCameraPermission = hasPermission
        // Camera visibility follows the join config's enableVideo and defaults to shown when there
        // is no config.
        val enableVideo = AMUISessionManager.curJoinConfig?.enableVideo ?: true
        findViewById<View>(R.id.navBarCamera).visibility = if (enableVideo) View.VISIBLE else View.GONE
    }

    fun updateScreenShareStatus(status: AMSDKShareScreenStatus) {
        // The camera cannot be used while the screen is shared.
        findViewById<View>(R.id.navBarCamera).isEnabled = status != AMSDKShareScreenStatus.STARTED
    }

    fun updateMemberCount(online: Int, all: Int) {
        // Only the online count goes into the label.
        findViewById<TextView>(R.id.navBarMembers).text =
            context.getString(R.string.cloud_meeting_nav_members, online)
    }

    fun updateAudioStatus(audioOn: Boolean) {
        findViewById<TextView>(R.id.navBarAudio).apply {
            // isSelected mirrors the microphone state and is what onClick passes on; the label
            // names the action the next tap performs.
            isSelected = audioOn
            setText(if (audioOn) R.string.cloud_meeting_member_menu_mute_self else R.string.cloud_meeting_member_menu_unmute_self)
        }
    }

    fun updateCameraStatus(videoOn: Boolean) {
        findViewById<TextView>(R.id.navBarCamera).apply {
            isSelected = videoOn
            setText(if (videoOn) R.string.cloud_meeting_nav_camera_close else R.string.cloud_meeting_nav_camera_open)
        }
    }

    fun updateInviteMenuStatus(locked: Boolean) {
        findViewById<View>(R.id.navBarInvite).isEnabled = !locked
    }

    /**
     * 成为主持人时，在“更多”上方提示
     */
    fun showCoHostAlert() {
        // A null window token means the bar is not attached, so no popup is shown.
        if (windowToken == null) return
        val more = findViewById<View>(R.id.navBarMore)
        HostGrantedPopUpWindow(context).apply {
            // Distance from the bar's right edge to the centre of More, e.g. width 1080,
            // more.right 900 and more.width 180 give 1080 - 900 + 90 = 270 px.
            adjustArrowLocation(this@AMUIMeetingNavigationBar.width - more.right + more.width / 2)
            // Anchored at the bottom-end corner and offset by the bar's height, so the popup sits
            // above the bar.
            showAtLocation(this@AMUIMeetingNavigationBar, Gravity.BOTTOM or Gravity.END, 0, this@AMUIMeetingNavigationBar.height)
            scheduleHide()
        }
    }

    private fun showChatAlert() {
        if (windowToken == null) return
        // Takes the newest message not flagged isPublisher; when there is no such message or no
        // chat manager, nothing is shown.
        val last = AMUIChatMsgManager.instance()?.getChatMessages()?.lastOrNull { !it.isPublisher } ?: return
        AMUIChatMessageAlertWindow(context).apply {
            // A null name or text prints as empty, e.g. name A with text hi gives "A: hi".
            updateContent("${last.userName ?: ""}: ${last.msg.text ?: ""}")
            showAtLocation(this@AMUIMeetingNavigationBar, Gravity.BOTTOM or Gravity.END, 0, this@AMUIMeetingNavigationBar.height)
            scheduleHide()
        }
    }

    private fun updateMoreBadge() {
        // The badge shows when either source has something new; a missing manager counts as
        // nothing new.
        val hasRemind = AMUINavigationBarManager.instance()?.hasRemindLiveData?.value == true
                || AMUIClientPermissionManager.instance()?.hasNewPermissionApply() == true
        findViewById<View>(R.id.navBarMoreBadge).visibility = if (hasRemind) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        // With neither a container activity nor a top activity, the click is ignored.
        val activity = containerActivity ?: AMUISessionManager.getTopFragmentActivity(context) ?: return
        when (v.id) {
            R.id.navBarAudio -> handleLocalAudioAction(PAGE_NAME, v.isSelected, activity)
            R.id.navBarCamera -> {
                // Without camera permission the tap only shows a toast and leaves the camera state
                // unchanged.
                if (!hasCameraPermission) {
                    context.showMeetingToast(R.string.meeting_permission_video_not_allow_tip)
                    return
                }
                handleOpenCameraAction(PAGE_NAME, v.isSelected, activity)
            }
            R.id.navBarInvite -> handleInviteAction(PAGE_NAME, v, activity, AMUISessionManager.curJoinConfig?.meetingDetail)
            R.id.navBarMembers -> {
                activity.startActivity(Intent(activity, AMUIMeetingMemberListActivity::class.java))
                onModulePageEvent(PAGE_NAME, "EnterParticipants")
            }
            R.id.navBarMore -> {
                // Clears both reminder flags and hides the badge before the sheet appears.
                AMUINavigationBarManager.instance()?.setRemindFlag(false)
                AMUIClientPermissionManager.instance()?.cleanNewAppFlag()
                updateMoreBadge()
                AMUIMeetingMoreActionFragment.create().safeShow(activity, "more_action")
                onModulePageEvent(PAGE_NAME, "EnterMoreAction")
            }
            R.id.navBarHangUp -> showLeaveDialog(activity)
        }
    }

    private fun showLeaveDialog(activity: FragmentActivity) {
        val leaveFragment = AMUILeaveMeetingFragment()
        leaveFragment.setLeaveListener(object : AMUILeaveMeetingFragment.IAMUILeaveMeetingListener {
            override fun onLeaveMeetingClick(view: View) {
                onModulePageEvent(PAGE_NAME, "UserLeaveMeeting")
                endMeeting(activity, view, false)
            }

            override fun onFinishMeetingClick(view: View) {
                onModulePageEvent(PAGE_NAME, "UserFinishMeeting")
                endMeeting(activity, view, true)
            }

            override fun onLeaveFragmentDismiss(userAction: Boolean) {
            }
        })
        leaveFragment.safeShow(activity, "leave_fragment")
    }

    private fun endMeeting(activity: FragmentActivity, view: View, finishMeeting: Boolean) {
        // With no detail presenter nothing happens and the activity stays open.
        val presenter = AMUISessionManager.curDetailPresenter ?: return
        // The presenter acts first, then the session manager is told, and then the screen closes.
        if (finishMeeting) presenter.finishMeeting() else presenter.leaveMeeting()
        AMUISessionManager.onUserEndMeeting(view, finishMeeting)
        activity.finish()
    }
}
