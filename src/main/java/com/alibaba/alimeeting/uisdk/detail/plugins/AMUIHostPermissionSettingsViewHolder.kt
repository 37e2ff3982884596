/*
 * Binds the host's meeting-control row in a RecyclerView: a mute-all action, a lock/unlock toggle
 * and four permission switches (audio, video, screen share, chat). The init block wires the click
 * and check listeners once per holder. setUp then reads the lock state from the current session
 * manager and fetches the meeting permission asynchronously to set the switches. Switch changes go
 * back out through hostManager.setMeetingPermission, and a successful lock toggle calls setUp
 * again to refresh the row. The holder keeps no fields of its own; all state is read from
 * AMUISessionManager and AMUIConfigCenter.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.handleMuteAllAction
import com.alibaba.alimeeting.uisdk.detail.handleMuteAllClient
import com.alibaba.alimeeting.uisdk.detail.handleMuteAllViewStatus
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.widget.MeetingConfigSwitchView
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.host.AMSDKMeetingPermissionCallBack
import com.obravex.meeting.api.host.AMSDKPermission

internal class AMUIHostPermissionSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * The default argument is read from the config center on each call. The mute-all click handler
     * passes an explicit value instead, so the row shows the state that follows the action it just
     * took.
     */
    fun validateMuteAllAction(shouldMuteAll: Boolean = AMUIConfigCenter.shouldMuteAllClient()) {
        itemView.findViewById<TextView>(R.id.txtMuteAllActionTitle).let {
            handleMuteAllViewStatus(it, itemView.findViewById<LinearLayout>(R.id.actionMuteAll), false, shouldMuteAll)
        }

    }

    fun setUp() {
        validateMuteAllAction()

        // With no current manager, the meeting counts as unlocked, so the row offers the "lock
        // meeting" label.
        val isMeetingLock = AMUISessionManager.getCurManager()?.isMeetingLocked
                ?: false
        // The selected state mirrors the lock, and the label offers the opposite action: a locked
        // meeting shows "unlock".
        itemView.findViewById<LinearLayout>(R.id.actionChangLockStatus).isSelected = isMeetingLock
        if (isMeetingLock) {
            itemView.findViewById<TextView>(R.id.txtChangeLockStatus)
                    .setText(R.string.cloud_meeting_action_unlock_meeting)
        } else {
            itemView.findViewById<TextView>(R.id.txtChangeLockStatus)
                    .setText(R.string.cloud_meeting_action_lock_meeting)
        }
        // The result arrives through a callback. If the manager or hostManager is null, no request
        // is made and the switches keep whatever they showed before.
        AMUISessionManager.getCurManager()?.hostManager?.getMeetingPermission(object : AMSDKMeetingPermissionCallBack {
            override fun onSuccess(permission: AMSDKMeetingPermission) {
                itemView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAudio)
                        .setConfigChecked(permission.unMuteAudio)
                itemView.findViewById<MeetingConfigSwitchView>(R.id.configEnableVideo)
                        .setConfigChecked(permission.unMuteVideo)
                itemView.findViewById<MeetingConfigSwitchView>(R.id.configEnableScreenShare)
                        .setConfigChecked(permission.share)
                itemView.findViewById<MeetingConfigSwitchView>(R.id.configEnableChat)
                        .setConfigChecked(permission.chat)
            }

            // A failure is only logged, so the switches are not reset.
            override fun onFailed(code: String, errMsg: String?) {
                AMUISDKLogger.w(this, "AMUIMeetingMoreAction", "get meeting permission failed, $code $errMsg")
            }
        })

    }

    /**
     * Only the mute-all action is refreshed here; the lock state and the permission switches are
     * left as they are.
     */
    fun notifyClientStatusChanged() {
        validateMuteAllAction()
    }

    private class ConfigCheckChangeListener(
        val permission: AMSDKPermission,
        val eventName: String
    ) : CompoundButton.OnCheckedChangeListener {
        /**
         * The page event records the target status before the request is sent. On failure the
         * switch is not reverted, so it can differ from the server state until setUp runs again.
         */
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            onModulePageEvent("Page_MeetingMoreAction", eventName, "targetStatus", isChecked.toString())
            AMUISessionManager.getCurManager()?.hostManager?.setMeetingPermission(permission, isChecked, object : AMSDKActionCallBack {
                override fun onSuccess() {
                }

                override fun onFailed(errCode: String, errorMsg: String?) {
                    AMUISDKLogger.w(this, "AMUIMeetingMoreAction", "set meeting permission failed, $errCode $errorMsg")
                }
            })
        }

    }

    /**
     * Listeners are attached once, when the holder is created, while setUp may run many times for
     * the same holder.
     */
    init {
        itemView.findViewById<LinearLayout>(R.id.actionMuteAll)
                .setOnClickListener {
                    // The callback reads the flag again rather than reusing the value passed in.
                    // For example, if the flag is true, all clients are muted and the view is
                    // drawn with false, so the action now offers to unmute.
                    AMUISessionManager.getTopFragmentActivity(it.context)?.let { activity -> handleMuteAllAction(activity, AMUIConfigCenter.shouldMuteAllClient()) {
                        if (AMUIConfigCenter.shouldMuteAllClient()) {
                            handleMuteAllClient("Page_MeetingMoreAction", true)
                            validateMuteAllAction(false)
                        } else {
                            // Unmuting all clients is only done when the join config allows the host to do it directly
                            val curJoinConfig = AMUISessionManager.getCurJoinConfig()
                            // If the join config is missing or does not allow this, nothing
                            // happens and the view is left unchanged.
                            if (curJoinConfig?.canHostUnMuteClientDirectly == true) {
                                handleMuteAllClient("Page_MeetingMoreAction", false)
                                validateMuteAllAction(true)
                            }
                        }
                    } }
                }
        itemView.findViewById<LinearLayout>(R.id.actionChangLockStatus)
                .setOnClickListener {
                    // Only a successful switch refreshes the row, through setUp, which re-reads
                    // the lock state and fetches the permissions again.
                    AMUISessionManager.getCurDetailPresenter()?.switchMeetingLockStatus(
                        "Page_MeetingMoreAction",
                        object : AMSDKActionCallBack {
                            override fun onSuccess() {
                                setUp()
                            }

                            override fun onFailed(errCode: String, errorMsg: String?) {
                                AMUISDKLogger.w(this, "AMUIMeetingMoreAction", "checkMeetingLockStatus failed, $errCode, $errorMsg")
                            }
                        }
                    )
                }
        itemView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAudio)
                .setCheckedChangeListener(ConfigCheckChangeListener(AMSDKPermission.UnMuteAudio, "SwitchMeetingPermissionAudio"))
        itemView.findViewById<MeetingConfigSwitchView>(R.id.configEnableVideo)
                .setCheckedChangeListener(ConfigCheckChangeListener(AMSDKPermission.UnMuteVideo, "SwitchMeetingPermissionVideo"))
        itemView.findViewById<MeetingConfigSwitchView>(R.id.configEnableScreenShare)
                .setCheckedChangeListener(ConfigCheckChangeListener(AMSDKPermission.ShareScreen, "SwitchMeetingPermissionScreenShare"))
        itemView.findViewById<MeetingConfigSwitchView>(R.id.configEnableChat)
                .setCheckedChangeListener(ConfigCheckChangeListener(AMSDKPermission.Chat, "SwitchMeetingPermissionChat"))
    }
}
