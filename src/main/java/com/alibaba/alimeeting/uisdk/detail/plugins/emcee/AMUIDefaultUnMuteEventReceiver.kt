/*
 * Answers an unmute request for a meeting client by showing a confirm dialog on the top activity.
 * It reuses the dialog tracked in currentShowingDialog, so repeated events don't stack new
 * dialogs.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emcee

import androidx.lifecycle.Observer
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.utils.getDisplayName
import com.obravex.meeting.api.member.AMSDKMeetingClient

class AMUIDefaultUnMuteEventReceiver : Observer<AMSDKMeetingClient> {

    override fun onChanged(client: AMSDKMeetingClient?) {
        client ?: return
        val userName = getDisplayName(client) ?: ""

        val activity = AMUISessionManager.getTopFragmentActivity() ?: return
        // When a dialog is already tracked, the new userName is not applied and the existing
        // dialog is shown again.
        val dialog = AMUIUnMuteRequestConfirmFragment.currentShowingDialog
            ?: AMUIUnMuteRequestConfirmFragment.create(activity, userName).apply {
                AMUIUnMuteRequestConfirmFragment.currentShowingDialog = this
            }
        dialog.safeShow(activity, "unmute_confirm")
    }

    fun release() {
    }
}
