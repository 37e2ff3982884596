/*
 * Builds the confirm dialog for an unmute request. It keeps the dialog now on screen in a
 * companion property, which the event receiver checks before creating another.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emcee

import android.content.Context
import android.view.View
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment

class AMUIUnMuteRequestConfirmFragment {
    companion object {
        /**
         * Stays set from creation until the user taps either button or cancels. Each of the three
         * listeners clears it, so the next request builds a fresh dialog.
         */
        @JvmStatic
        var currentShowingDialog: AMUIConfirmDialogFragment? = null

        @JvmStatic
        fun create(context: Context, userName: String): AMUIConfirmDialogFragment =
                AMUIConfirmDialogFragment()
                    .setMessage(context.getString(R.string.cloud_meeting_ask_unmute_alert_content, userName))
                    .setLeftBtnText(context.getString(R.string.cloud_meeting_ask_unmute_alert_cancel))
                    .setRightBtnText(context.getString(R.string.cloud_meeting_ask_unmute_alert_confirm))
                    .setLeftClickListener(View.OnClickListener {
                        // Declining only clears the tracked dialog and leaves the audio state
                        // unchanged.
                        currentShowingDialog = null
                    })
                    .setRightClickListener(View.OnClickListener {
                        // Unmute the local publisher once the request is accepted
                        AMUISessionManager.curManager?.publisherClient?.muteAudio(false, null)
                        currentShowingDialog = null
                    })
                    .setOnCancelListener(View.OnClickListener {
                        currentShowingDialog = null
                    })
    }
}
