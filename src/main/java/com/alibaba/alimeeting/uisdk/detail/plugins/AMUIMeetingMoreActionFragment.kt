/*
 * Shows the in-meeting "more actions" bottom sheet as a vertical RecyclerView list. The adapter
 * gets this fragment as its click listener, so picking a plugin runs it and then closes the sheet.
 * LiveData observers, registered when the list is set up, refresh single view holders by adapter
 * position: the plugins cell at 0, the host permission settings at 1 and the config settings at
 * the last position. The sheet closes itself if the published host status no longer matches the
 * permission seen at creation. The companion opens the feedback page through the UI controller, or
 * falls back to a built-in web activity.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIFixedHeightHCenterBottomSheetFragment
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.detail.widget.AMUINavigationBarManager
import com.alibaba.alimeeting.uisdk.event.AMUIClientListChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIClientStateChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.alibaba.alimeeting.uisdk.impl.rate.AMUIMeetingDefaultWebActivity
import com.alibaba.alimeeting.uisdk.utils.getBottomSheetHeight
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

/**
 * 会议内更多 ActionMenu 面板
 */
class AMUIMeetingMoreActionFragment : AMUIFixedHeightHCenterBottomSheetFragment(), IAMUIPluginClickListener {

    /**
     * Created once and kept across view recreation, so later view builds reuse the same adapter
     * instance.
     */
    private var actionMenuAdapter: AMUIMoreActionMenusAdapter ?= null

    /**
     * Captured when the fragment object is built. The host status observer compares against it so
     * the sheet closes when host rights flip, since its content and height were chosen for the old
     * state.
     */
    private val hasHostPermissionWhenCreate = AMUIConfigCenter.isHostEnabled() && AMUIConfigCenter.hasHostPermission()

    override fun getSheetTheme(): Int {
        return R.style.AliMeetingUI_BottomSheet_HorizontalCenter
    }

    override fun createContentViewInternal(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.fragment_cloud_meeting_more_action, parent, false)
        // Setup runs only when the inflated root is a RecyclerView; otherwise the view is returned
        // with no adapter and no observers.
        if (view is RecyclerView) {
            initViews(view)
        }
        return view
    }

    /**
     * Sums a height from the config flags, then converts it with getBottomSheetHeight and returns
     * its pxHeight. Example: rate config enabled, a non-empty feedback URL and host rights give 48
     * + 48 + 518 = 614; with no extras and no host rights it is 202.
     */
    override fun updateFragmentHeight(context: Context): Int {
        var sheetHeightDp = 0
        if (AMUIConfigCenter.manualChangeRateMeetingConfigEnabled()) {
            sheetHeightDp += 48
        }
        val joinConfig = AMUISessionManager.getCurJoinConfig()
        if (!TextUtils.isEmpty(joinConfig?.feedBackUrl)) {
            sheetHeightDp += 48
        }
        val height = when {
            // This reads the current host state at call time, not the cached
            // hasHostPermissionWhenCreate.
            AMUIConfigCenter.isHostEnabled() && AMUIConfigCenter.hasHostPermission() -> {
                sheetHeightDp += 518
                context.getBottomSheetHeight(sheetHeightDp, 0).pxHeight
            }
            else -> {
                sheetHeightDp += 202
                context.getBottomSheetHeight(sheetHeightDp, 0).pxHeight
            }
        }
        return height
    }

    override fun getFragmentName() = PAGE_NAME

    override fun enablePageEvent() = true

    private fun checkAndRegisterEventMonitor() {
        // The elvis keeps one observer instance across calls. Re-observing the same observer with
        // the same lifecycle owner is accepted by LiveData, so repeated registration does not add
        // duplicates.
        hostStatusMonitor = hostStatusMonitor ?: Observer<AMSDKMeetingClient> {
            // Only updates for a client that is the publisher are considered; null or
            // non-publisher updates are ignored.
            if (it != null && it.isPublisher) {
                // Closes on any mismatch in either direction, whether host rights were gained or
                // lost.
                if (hasHostPermissionWhenCreate != it.isHost) {
                    AMUISDKLogger.w(this@AMUIMeetingMoreActionFragment, TAG, "dismiss dialog when publish host status changed, ${it.isHost}")
                    dismiss()
                }
            }
        }
        AMUIEventManager.instance()?.hostStatusChange?.observe(this, hostStatusMonitor!!)
        pluginStatusMonitor = pluginStatusMonitor ?: Observer<Boolean> {
            if (it == true) {
                // findViewHolderForAdapterPosition returns null when position 0 is not laid out,
                // so an off-screen cell is simply not refreshed.
                view?.findViewById<RecyclerView>(R.id.actionItems)?.findViewHolderForAdapterPosition(0)?.let { holder ->
                    (holder as? AMUIActionPluginsCellViewHolder)?.notifyItemsChanged()
                }
            } else {
                AMUISDKLogger.w(this@AMUIMeetingMoreActionFragment, TAG, "drop plugin status as observer status is $it")
            }
        }
        AMUINavigationBarManager.instance()?.pluginStatusLiveData?.observe(this, pluginStatusMonitor!!)

        cameraStatusMonitor = cameraStatusMonitor ?: Observer<Boolean> {
            if (it != null) {
                actionMenuAdapter?.let { adapter ->
                    val itemCount = adapter.itemCount
                    // Targets the last row. For example, 4 items look up position 3; with 0 items
                    // position -1 yields no holder and nothing happens.
                    val holder = view?.findViewById<RecyclerView>(R.id.actionItems)?.findViewHolderForAdapterPosition(itemCount -1)
                    AMUISDKLogger.d(this@AMUIMeetingMoreActionFragment, TAG, "cameraStatus changed, $itemCount $holder")
                    (holder as? AMUIMeetingConfigSettingsViewHolder)?.notifyItemsChanged()
                }
            } else {
                AMUISDKLogger.w(this@AMUIMeetingMoreActionFragment, TAG, "drop camera status as observer status is null")
            }
        }
        AMUIEventManager.instance()?.localVideoStatus?.observe(this, cameraStatusMonitor!!)

        clientStatusMonitor = clientStatusMonitor ?: Observer<AMUIClientStateChangeEvent> {
            if (it == null) {
                AMUISDKLogger.w(this@AMUIMeetingMoreActionFragment, TAG, "drop client status as observer event is null")
            } else {
                // Only online and audio status events refresh the host permission row; all other
                // events are dropped.
                if (it.event == AMSDKStatusEvent.STATUS_ONLINE || it.event == AMSDKStatusEvent.STATUS_AUDIO) {
                    val holder = view?.findViewById<RecyclerView>(R.id.actionItems)?.findViewHolderForAdapterPosition(1)
                    (holder as? AMUIHostPermissionSettingsViewHolder)?.notifyClientStatusChanged()
                }
            }
        }
        AMUIEventManager.instance()?.clientStatus?.observe(this, clientStatusMonitor!!)

        // There is no null check here, so any list change event refreshes the row at position 1.
        clientListStatusMonitor = clientListStatusMonitor ?: Observer<AMUIClientListChangeEvent> {
            val holder = view?.findViewById<RecyclerView>(R.id.actionItems)?.findViewHolderForAdapterPosition(1)
            (holder as? AMUIHostPermissionSettingsViewHolder)?.notifyClientStatusChanged()
        }
        AMUIEventManager.instance()?.clientListChange?.observe(this, clientListStatusMonitor!!)

        // Lock and permission changes call setUp on the row at position 1 to rebuild it, rather
        // than only refreshing client status.
        meetingLockStatusMonitor = meetingLockStatusMonitor ?: Observer<Boolean> {
            val holder = view?.findViewById<RecyclerView>(R.id.actionItems)?.findViewHolderForAdapterPosition(1)
            (holder as? AMUIHostPermissionSettingsViewHolder)?.setUp()
        }
        AMUIEventManager.instance()?.meetingLockStatus?.observe(this, meetingLockStatusMonitor!!)

        meetingPermissionMonitor = meetingPermissionMonitor ?: Observer<AMSDKMeetingPermission> {
            val holder = view?.findViewById<RecyclerView>(R.id.actionItems)?.findViewHolderForAdapterPosition(1)
            (holder as? AMUIHostPermissionSettingsViewHolder)?.setUp()
        }
        AMUIEventManager.instance()?.meetingPermission?.observe(this, meetingPermissionMonitor!!)
    }

    /**
     * Declared after their use; each stays null until checkAndRegisterEventMonitor first assigns
     * it.
     */
    private var hostStatusMonitor: Observer<AMSDKMeetingClient>? = null
    private var pluginStatusMonitor: Observer<Boolean> ?= null
    private var cameraStatusMonitor: Observer<Boolean> ?= null
    private var clientStatusMonitor: Observer<AMUIClientStateChangeEvent> ?= null
    private var clientListStatusMonitor: Observer<AMUIClientListChangeEvent> ?= null
    private var meetingLockStatusMonitor: Observer<Boolean> ?= null
    private var meetingPermissionMonitor: Observer<AMSDKMeetingPermission> ?= null

    private fun initViews(recyclerView: RecyclerView) {
        val nbManager = AMUINavigationBarManager.instance()
        // Prefers the fragment's context and falls back to the RecyclerView's own context.
        val context = context ?: recyclerView.context
        // Without the navigation bar manager or a context the sheet cannot be built, so it closes
        // right away.
        if (nbManager == null || context == null) {
            AMUISDKLogger.e(this@AMUIMeetingMoreActionFragment, TAG,
                "dismiss dialog when init Views as nbManager is null(${nbManager == null}) or context is null(${context == null})")
            dismiss()
            return
        }
        // Observers are registered before the adapter is set. Each one guards with safe calls, so
        // an early emission with no adapter or holder does nothing.
        checkAndRegisterEventMonitor()
        actionMenuAdapter = actionMenuAdapter ?: AMUIMoreActionMenusAdapter(context, this)
        recyclerView.adapter = actionMenuAdapter
        val linearLM = LinearLayoutManager(context,
            LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLM
    }

    /**
     * The plugin receives the host activity, which is null if the fragment is detached. The sheet
     * is closed after every click.
     */
    override fun onPluginClicked(plugin: IAMUIActionPlugin, view: View) {
        plugin.onClicked(activity, view)
        dismiss()
    }

    companion object {
        const val TAG = "AMUIMeetingMoreAction"
        internal const val PAGE_NAME = "Page_MeetingMoreAction"

        @JvmStatic
        fun create(): AMUIMeetingMoreActionFragment {
            val fragment = AMUIMeetingMoreActionFragment()
            return fragment
        }

        /**
         * parent is used only as the owner for log output.
         */
        internal fun handleFeedbackAction(parent: Any, view: View) {
            // step 1: build url and check
            val joinConfig = AMUISessionManager.getCurJoinConfig()
            val feedBackUrl = joinConfig?.feedBackUrl
            val meetingUuid = AMUISessionManager.getCurJoinConfig()?.meetingDetailConfig?.meetingUUID
            val memberUuid = AMUISessionManager.getCurJoinConfig()?.meetingDetailConfig?.memberUUID
            // All three values are required. If any is null, the action is dropped with only a
            // debug log.
            if (feedBackUrl == null || meetingUuid == null || memberUuid == null) {
                AMUISDKLogger.d(parent, TAG, "drop feedback action, as one of feedbackUrl, meetingUuid or memberUuid is null," +
                        " $feedBackUrl $meetingUuid $memberUuid")
                return
            }
            // step 2: redirect to webpage
            onModulePageEvent(PAGE_NAME, "EnterFeedBack")
            val controller = AliMeetingUIManager.getUiController()
            // A missing controller, or one that returns false, both lead to the built-in web
            // activity fallback.
            val handle = controller?.openFeedBack(meetingUuid, memberUuid, feedBackUrl) ?: false
            if (!handle) {
                val intent = Intent(view.context, AMUIMeetingDefaultWebActivity::class.java).also {
                    try {
                        // The feedback URL is passed to the fallback activity under the "url"
                        // extra.
                        it.putExtra("url", feedBackUrl)
                        // NEW_TASK lets startActivity work when view.context is not an Activity
                        // context.
                        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    } catch (e: Exception) {
                    }
                }
                view.context.startActivity(intent)
            }
        }
    }
}
