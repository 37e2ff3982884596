/*
 * A top bar for the in-meeting screen that holds a floating-window button, a camera switch, an
 * audio output indicator, and a meeting info label with a duration counter. It stays current in
 * two ways: observers on the shared event manager's local video and lock LiveData call back into
 * it, and the owning screen pushes changes through the public update methods. The full-screen flag
 * set by updateFullScreenStatus decides how hide and show treat the floating button, and whether
 * the whole bar or only its children leave the screen. setUpActions must be called before taps
 * reach onClick, which routes each control to the current session's presenter or managers.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.AMUIAudioDeviceType
import com.alibaba.alimeeting.uisdk.detail.handleShowMeetingDetailAction
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.plugins.screenshare.AMUIScreenShareActionPlugin
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.detail.utils.getDisplayName
import com.alibaba.alimeeting.uisdk.detail.utils.slideMultiTopOut
import com.alibaba.alimeeting.uisdk.detail.utils.slideTopIn
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.AMSDKShareScreenStatus
import com.obravex.meeting.api.member.AMSDKMeetingClient

class AMUIMeetingToolBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Set only by updateFullScreenStatus. In full-screen mode, hide slides the individual controls
     * out instead of removing the bar, and show keeps the floating button hidden.
     */
    private var fullScreenMode = false

    /**
     * The observers are kept in fields so the same instances can be removed on detach and
     * registered again on a later attach.
     */
    private var localVideoStatusMonitor: Observer<Boolean>? = null
    private var meetingLockStatusMonitor: Observer<Boolean>? = null

    /**
     * Set to true at construction and later by updateCameraPermission. It picks between the video
     * and voice-only info text, and decides whether a stopped screen share re-enables the camera
     * switch.
     */
    private var hasCameraPermission = false

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_toolbar, this, true)

        // The elvis keeps an existing observer instance, so the one registered here is the same
        // one that onDetachedFromWindow later removes.
        localVideoStatusMonitor = localVideoStatusMonitor ?: Observer {
            updateLocalVideoStatus()
        }
        // If the event manager or its LiveData is null, nothing is registered here;
        // onAttachedToWindow tries again with the same instance.
        AMUIEventManager.instance()?.localVideoStatus?.observeForever(localVideoStatusMonitor!!)

        meetingLockStatusMonitor = meetingLockStatusMonitor ?: Observer {
            updateMeetingInfo()
        }
        AMUIEventManager.instance()?.meetingLockStatus?.observeForever(meetingLockStatusMonitor!!)

        hasCameraPermission = true
    }

    /**
     * Registers again after the view returns to a window, because onDetachedFromWindow removed
     * both forever observers so they stop calling into a detached view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        localVideoStatusMonitor?.let { AMUIEventManager.instance()?.localVideoStatus?.observeForever(it) }
        meetingLockStatusMonitor?.let { AMUIEventManager.instance()?.meetingLockStatus?.observeForever(it) }
    }

    override fun onDetachedFromWindow() {
        localVideoStatusMonitor?.let { AMUIEventManager.instance()?.localVideoStatus?.removeObserver(it) }
        meetingLockStatusMonitor?.let { AMUIEventManager.instance()?.meetingLockStatus?.removeObserver(it) }
        super.onDetachedFromWindow()
    }

    /**
     * Entering full screen only hides the floating button; leaving it makes all four controls
     * visible again. In both cases the info label is refreshed from the current join config.
     */
    fun updateFullScreenStatus(fullScreen: Boolean, client: AMSDKMeetingClient?) {
        fullScreenMode = fullScreen
        if (fullScreen) {
            findViewById<View>(R.id.btnStartFloating).visibility = View.GONE
        } else {
            findViewById<View>(R.id.btnStartFloating).visibility = View.VISIBLE

            findViewById<View>(R.id.icCameraSwitch).visibility = View.VISIBLE
            findViewById<View>(R.id.icAudioOutputStatus).visibility = View.VISIBLE
            findViewById<View>(R.id.layoutMeetingDetail).visibility = View.VISIBLE
        }
        updateMeetingInfo(client.getDisplayName())
    }

    /**
     * Registers this view as the one click listener for every control; onClick tells them apart by
     * view id.
     */
    fun setUpActions() {
        findViewById<View>(R.id.btnStartFloating).setOnClickListener(this)
        findViewById<View>(R.id.layoutMeetingDetail).setOnClickListener(this)
        findViewById<View>(R.id.icCameraSwitch).setOnClickListener(this)
        findViewById<View>(R.id.icAudioOutputStatus).setOnClickListener(this)
        findViewById<View>(R.id.layoutMeetingDetail).setOnClickListener(this)
    }

    /**
     * In full-screen mode the bar stays in place and its four controls slide out upward; otherwise
     * the whole bar is simply set to GONE.
     */
    fun hide() {
        if (fullScreenMode) {
            slideMultiTopOut(
                findViewById<View>(R.id.btnStartFloating),
                findViewById<View>(R.id.icCameraSwitch),
                findViewById<View>(R.id.icAudioOutputStatus),
                findViewById<View>(R.id.layoutMeetingDetail)
            )
        } else {
            visibility = View.GONE
        }
    }

    /**
     * The floating button appears only outside full-screen mode and only when the caller allows
     * floating. The other three controls are always made visible before the bar slides in from the
     * top.
     */
    fun show(enableFloating: Boolean) {
        if (!fullScreenMode && enableFloating) {
            findViewById<View>(R.id.btnStartFloating).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.btnStartFloating).visibility = View.GONE
        }

        findViewById<View>(R.id.layoutMeetingDetail).visibility = View.VISIBLE
        findViewById<View>(R.id.icCameraSwitch).visibility = View.VISIBLE
        findViewById<View>(R.id.icAudioOutputStatus).visibility = View.VISIBLE

        slideTopIn()
    }

    fun updateMeetingLockStatus() {
        updateMeetingInfo()
    }

    /**
     * Runs only when the current session has a publisher client. A null join config counts as
     * video enabled, so the camera switch then follows the publisher's video state; when the
     * config disables video, the switch stays disabled.
     */
    fun updateLocalVideoStatus() {
        AMUISessionManager.getCurManager()?.publisherClient?.let {
            if (AMUISessionManager.getCurJoinConfig()?.enableVideo != false) {
                findViewById<View>(R.id.icCameraSwitch).isEnabled = it.isVideoOn
            } else {
                findViewById<View>(R.id.icCameraSwitch).isEnabled = false
            }
        }
    }

    /**
     * When sharing starts, the camera switch is disabled. When sharing stops, the switch follows
     * the local video state again unless camera permission is missing. Any other status leaves the
     * switch as it is.
     */
    fun updateScreenShareStatus(status: AMSDKShareScreenStatus) {
        when (status) {
            AMSDKShareScreenStatus.STOPPED -> {
                if (hasCameraPermission) {
                    updateLocalVideoStatus()
                } else {
                    findViewById<View>(R.id.icCameraSwitch).isEnabled = false
                }
            }
            AMSDKShareScreenStatus.STARTED -> {
                findViewById<View>(R.id.icCameraSwitch).isEnabled = false
            }
            else -> {
            }
        }
    }

    /**
     * res becomes the end drawable of the info label; passing 0 for the other positions clears
     * them.
     */
    fun updateMeetingInfoDrawable(res: Int) {
        findViewById<TextView>(R.id.txtMeetingInfo).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, res, 0)
    }

    /**
     * Restores the default end flag icon that updateMeetingInfoDrawable can replace.
     */
    fun resetMeetingInfoDrawable() {
        findViewById<TextView>(R.id.txtMeetingInfo).setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, R.drawable.ic_cloud_meeting_detail_subject_flag, 0
        )
    }

    /**
     * Only the info text is refreshed here; the camera switch changes on the next screen share
     * stop or local video event.
     */
    fun updateCameraPermission(hasPermission: Boolean) {
        hasCameraPermission = hasPermission
        updateMeetingInfo()
    }

    /**
     * The value is split as a count of seconds: 3725 gives hour 1, min 2 and sec 5, shown as
     * 01:02:05. Hours are not wrapped at 24, so 360000 shows as 100:00:00.
     */
    fun updateMeetingTime(timeInMills: Long) {
        val hour = timeInMills / 3600
        val min = timeInMills % 3600 / 60
        val sec = timeInMills % 60

        // HH:mm:ss, each part zero-padded to two digits
        val stringBuilder = StringBuilder()
        if (hour < 10) stringBuilder.append("0")
        stringBuilder.append(hour).append(":")
        if (min < 10) stringBuilder.append("0")
        stringBuilder.append(min).append(":")
        if (sec < 10) stringBuilder.append("0")
        stringBuilder.append(sec)

        findViewById<TextView>(R.id.txtMeetingDuration).text = stringBuilder
    }

    /**
     * Does nothing while there is no join config. A locked meeting shows the locked title in place
     * of the meeting code. The video template is used only when the config enables video and
     * camera permission is held; otherwise the voice-only template is used.
     */
    private fun updateMeetingInfo(suggestTitle: String? = null) {
        val joinConfig = AMUISessionManager.getCurJoinConfig()
        if (joinConfig != null) {
            val info = if (AMUISessionManager.getCurManager()?.isMeetingLocked == true) {
                context.getString(R.string.cloud_meeting_title_meeting_locked)
            } else {
                joinConfig.meetingCode
            }
            if (joinConfig.enableVideo && hasCameraPermission) {
                findViewById<TextView>(R.id.txtMeetingInfo)?.text =
                    context.getString(R.string.cloud_meeting_in_meeting, info)
            } else {
                findViewById<TextView>(R.id.txtMeetingInfo)?.text =
                    context.getString(R.string.cloud_meeting_in_meeting_voice, info)
            }
        }
    }

    /**
     * Earpiece and wired headset share the same icon, so only the toast text tells them apart. If
     * no branch matches, notifyRes stays -1 and nothing is announced.
     */
    fun onAudioOutputChanged(audioDeviceType: AMUIAudioDeviceType, firstTime: Boolean, meetingJoined: Boolean) {
        var notifyRes = -1
        when (audioDeviceType) {
            AMUIAudioDeviceType.BLUETOOTH -> {
                findViewById<ImageView>(R.id.icAudioOutputStatus).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_cloud_meeting_speaker_status_bluetooth
                    )
                )
                notifyRes = R.string.cloud_meeting_switch_to_bluetooth
            }
            AMUIAudioDeviceType.EARPIECE -> {
                findViewById<ImageView>(R.id.icAudioOutputStatus).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_cloud_meeting_speaker_status_mute
                    )
                )
                notifyRes = R.string.cloud_meeting_switch_to_receiver
            }
            AMUIAudioDeviceType.SPEAKER_PHONE -> {
                findViewById<ImageView>(R.id.icAudioOutputStatus).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_cloud_meeting_speaker_status_on
                    )
                )
                notifyRes = R.string.cloud_meeting_switch_to_speaker
            }
            AMUIAudioDeviceType.WIRED_HEADSET -> {
                findViewById<ImageView>(R.id.icAudioOutputStatus).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_cloud_meeting_speaker_status_mute
                    )
                )
                notifyRes = R.string.cloud_meeting_switch_to_headphones
            }
        }
        // No toast is shown on the first report or before the meeting is joined, so the initial
        // route is applied silently.
        if (notifyRes != -1 && !firstTime && meetingJoined) {
            context.showMeetingToast(notifyRes)
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.btnStartFloating -> {
                val presenter = AMUISessionManager.getCurDetailPresenter()
                val mainClient = presenter?.mainSpeaker
                val parentActivity = AMUISessionManager.getTopFragmentActivity(context)
                // Both are required because the floating window is attached to the top activity
                // and is given the presenter's main speaker and EGL base.
                if (presenter == null || parentActivity == null) {
                    AMUISDKLogger.w(this, TAG, "drop start floating action as one of presenter(${presenter == null}), " +
                        " or parentActivity(${parentActivity == null}) is null")
                    return
                }

                val sharingScreen = presenter.isSharingScreen()

                onModulePageEvent("Page_MeetingDetail", "TapFloatingWindow",
                    mapOf<String, String>("screenSharing" to sharingScreen.toString()))

                val screenShareActionPlugin =
                    (AMUINavigationBarManager.instance()?.getPlugin("plugin_screen_share") as? AMUIScreenShareActionPlugin)
                // The screen share plugin gets the first chance to show its own floating window.
                // If the plugin is missing or does not return true, the generic meeting floating
                // window is shown for the main speaker.
                if (screenShareActionPlugin?.checkShowScreenShareFloating(parentActivity, sharingScreen) != true) {
                    AMUIFloatingWindowManager.showMeetingAliveFloating(parentActivity, mainClient, presenter.getEglBase())
                }
            }
            R.id.layoutMeetingDetail -> {
                // In a locked meeting where host control is enabled, a user without host
                // permission gets no detail view, and the tap is ignored without logging.
                if (AMUISessionManager.getCurManager()?.isMeetingLocked == true
                    && AMUIConfigCenter.isHostEnabled()
                    && !AMUIConfigCenter.hasHostPermission()
                ) {
                    return
                }

                val parentActivity = AMUISessionManager.getTopFragmentActivity(context)
                val joinConfig = AMUISessionManager.getCurJoinConfig()
                if (parentActivity == null || joinConfig == null) {
                    AMUISDKLogger.w(this, TAG, "drop show meeting brief action as one of parentActivity" +
                        "(${parentActivity == null}) or joinConfig(${joinConfig == null}) is null")
                    return
                }

                handleShowMeetingDetailAction(v, parentActivity, joinConfig.meetingDetail)
            }
            // The event is reported even when there is no presenter and no camera was switched.
            R.id.icCameraSwitch -> {
                AMUISessionManager.getCurDetailPresenter()?.switchCamera(context)

                onModulePageEvent("Page_MeetingDetail", "SwitchCamera")
            }
            R.id.icAudioOutputStatus -> {
                val presenter = AMUISessionManager.getCurDetailPresenter()
                if (presenter == null) {
                    AMUISDKLogger.w(this, TAG, "drop switch speaker action as presenter is null")
                    return
                }

                // Toggles from the current state. The reported event names the new state, so a
                // speaker that was on logs LocalSpeakerClose.
                val speakerOn = presenter.isSpeakerOn(context)
                presenter.enableSpeaker(context, !speakerOn)

                onModulePageEvent("Page_MeetingDetail",
                    if (speakerOn) "LocalSpeakerClose" else "LocalSpeakerOpen")
            }
        }
    }

    companion object {
        private const val TAG = "AMUIMeetingToolBar"
    }
}
