/*
 * Shows and hides one overlay window that keeps a meeting visible outside its detail screen,
 * either as a video tile for one participant or as a screen-share tile. The public entry points
 * check the overlay permission first. The video path can show a confirmation dialog and then the
 * system settings page when permission is missing. Both paths end in realShowFloatingWindow, which
 * builds the window layout parameters, creates a drag helper and adds the layout's view to the
 * WindowManager. The current layout, drag helper, window manager and two showing flags are shared
 * across calls, and hideFloating clears them together. An app-lifecycle listener hides or reveals
 * the view as activities stop and start, and an orientation flag repositions the window when it
 * changes.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.floating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AMUIEdgeInsets
import com.alibaba.alimeeting.uisdk.api.AMUIFloatingShowConfig
import com.alibaba.alimeeting.uisdk.api.AMUIFloatingType
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.api.IAMUIFloatingLayout
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailPresenter
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.toPx
import com.alibaba.alimeeting.uisdk.utils.scheduleMain
import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKEglBase
import kotlin.properties.Delegates

/**
 * Singleton state, so at most one floating layout and one drag helper are tracked at a time. The
 * init block registers the lifecycle listener the first time the object is accessed.
 */
object AMUIFloatingWindowManager {

    private const val TAG = "FloatingWindow"

    /**
     * Replaced on every realShowFloatingWindow from the showing context. While it is still null,
     * the removeView calls in this object do nothing.
     */
    internal var windowManager: WindowManager? = null
    private var curDragHelper: AMUIFloatingDragHelper? = null

    /**
     * Set for the video window. isShowing reports true if either this flag or the screen-share
     * flag is set.
     */
    private var isWindowShowing = false
    private var isScreenShareFloatingShowing = false
    /**
     * The layout currently in the window, or null after hideFloating. showScreenShareFloating
     * compares its class name to decide whether a new window is needed.
     */
    private var floatingLayout: IAMUIFloatingLayout? = null
    /**
     * Registered on each show and unregistered in hideFloating. Both calls swallow exceptions, so
     * repeated or unmatched calls are tolerated.
     */
    private val configChangeReceiver = AMUIConfigChangeBroadcastReceiver()

    private val appLifecycleObserver by lazy {
        object : AMUIAppStateManager.AMUIAbsAppStateListener() {
            override fun onActivityStop(activity: Activity, fromFrontToBack: Boolean) {
                // Only layouts that return false from enableFloatingOutSide are hidden when the
                // app moves to the background. With no layout, null == false is false, so nothing
                // happens.
                if (floatingLayout?.enableFloatingOutSide() == false && fromFrontToBack) {
                    floatingLayout?.contentView()?.visibility = View.GONE
                }
            }

            override fun onActivityStart(activity: Activity, fromBackToFront: Boolean) {
                // Returning to the meeting detail screen always hides the tile, whatever the
                // layout allows, and skips the foreground check below.
                if (activity is AMUIMeetingDetailActivity) {
                    floatingLayout?.contentView()?.visibility = View.GONE
                    return
                }
                // Mirror of onActivityStop: an app-only layout becomes visible again when the app
                // returns to the foreground.
                if (floatingLayout?.enableFloatingOutSide() == false && fromBackToFront) {
                    floatingLayout?.contentView()?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The callback runs only when the value actually changes. It asks the current drag helper to
     * reposition using the session manager's own landscape check, not newValue. Nothing moves if
     * no helper exists yet.
     */
    internal var isScreenLandSpace: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            curDragHelper?.updateFloatingPosition(AMUISessionManager.isScreenLand())
        }
    }

    init {
        AMUIAppStateManager.getInstance().registerMonitor(appLifecycleObserver)
    }

    /**
     * isRequiringFloatingWindow是手动申请悬浮时触发状态
     */
    private var isRequiringFloatingWindow = false
    /**
     * Read-and-clear: returns true once after the dialog's confirm button set the flag, then false
     * until it is set again.
     */
    internal fun checkAndClearFloatingRequest(): Boolean {
        val isRequiring = isRequiringFloatingWindow
        isRequiringFloatingWindow = false
        return isRequiring
    }

    /**
     * Returns null whenever neither window is showing, even if a layout object still exists.
     */
    fun getFloatingClient(): AMSDKMeetingClient? {
        return if (isShowing()) {
            floatingLayout?.showingClient()
        } else {
            null
        }
    }

    fun isShowing(): Boolean {
        return isWindowShowing || isScreenShareFloatingShowing
    }

    fun isScreenShareFloatingShowing(): Boolean {
        return isScreenShareFloatingShowing
    }

    private fun tryShowKeepMeetingAliveFloatingWindow(
        activity: FragmentActivity,
        mainSpeaker: AMSDKMeetingClient?,
        eglBase: AMSDKEglBase
    ) {
        // Returns silently without a current detail presenter or without overlay permission, so
        // the calling activity is not finished in either case.
        val curDetailPresenter = AMUISessionManager.getCurDetailPresenter() ?: return
        if (!hasWindowPermission(activity)) {
            return
        }
        // Marked as showing before the window is built. A failure while showing is printed, the
        // window state is cleared and the activity stays open.
        isWindowShowing = true
        try {
            realShowKeepMeetingAliveFloatingWindow(mainSpeaker, curDetailPresenter)
        } catch (e: Exception) {
            e.printStackTrace()
            hideFloating()
            return
        }
        // The activity is finished only after the window was added without throwing.
        activity.finish()
    }

    private fun realShowKeepMeetingAliveFloatingWindow(
        mainSpeaker: AMSDKMeetingClient?,
        curPresenter: AMUIMeetingDetailPresenter
    ) {
        onModulePageEvent("Page_MeetingDetail", "StartFloatingWindow")
        // 非视频的先隐藏再显示
        if (floatingLayout !is AMUIVideoFloatingLayout) {
            hideFloating()
            // hideFloating会标记isWindowShowing为false，这里需要再次标记
            isWindowShowing = true
        } else {
            // The kept video layout's view is detached and made visible before it is added again.
            floatingLayout?.contentView()?.let {
                try {
                    // WindowManager rejects adding a view that is already attached, so the kept
                    // video view is removed before it is shown again. The exception is ignored if
                    // the view was not attached.
                    windowManager?.removeView(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                it.visibility = View.VISIBLE
            }
        }
        val context = AliMeetingUIManager.getAppContext() ?: return
        // A kept layout is reused as is; otherwise the UI controller's layout or the default video
        // layout is created.
        val floatingView = floatingLayout ?: this.createFloatingView(context)
        val edgeInset = getFloatingEdgeInsets(AMUIFloatingType.Video)
        val showConfig = getFloatingShowConfig(context, edgeInset, AMUIFloatingType.Video)
        realShowFloatingWindow(
            context,
            floatingView,
            edgeInset,
            showConfig,
            View.OnClickListener {
                // Tapping the tile reopens the meeting screen, then tears the window down.
                AMUISessionManager.launchMeeting(it.context)
                onModulePageEvent("Page_MeetingDetail", "StopFloatingWindow")
                hideFloating()
            }
        )
        // The client is chosen after the window is added, and only the video layout is given a
        // client and the presenter's EGL base.
        val client = this.checkFloatingClient(mainSpeaker)
        if (floatingView is AMUIVideoFloatingLayout) {
            client?.let { floatingView.showClient(it, curPresenter.getEglBase()) }
        }
    }

    private fun createFloatingView(context: Context): IAMUIFloatingLayout {
        // A host-supplied UI controller may provide its own layout; AMUIVideoFloatingLayout is the
        // fallback when none is set or it returns null.
        return AliMeetingUIManager.getUiController()?.createFloatingView(context) ?: AMUIVideoFloatingLayout(context)
    }

    private fun registerConfigChangedReceiver(context: Context?) {
        try {
            context?.registerReceiver(
                configChangeReceiver,
                IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
            )
        } catch (e: Exception) {
        }
    }

    private fun unRegisterConfigChangedReceiver(context: Context?) {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException on
            // Android, which is swallowed here, so hideFloating can run when nothing is showing.
            context?.unregisterReceiver(configChangeReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * 隐藏悬浮窗
     */
    fun hideFloating() {
        // Teardown order: receiver, drag helper, window view, flags, then layout release. Each
        // step is null-guarded, so calling this twice or before any show is harmless.
        unRegisterConfigChangedReceiver(AliMeetingUIManager.getAppContext())
        curDragHelper?.release()
        curDragHelper = null
        floatingLayout?.contentView()?.let {
            try {
                windowManager?.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        isScreenShareFloatingShowing = false
        isWindowShowing = false
        floatingLayout?.release()
        floatingLayout = null
    }

    /**
     * 有画面的悬浮窗
     */
    fun showMeetingAliveFloating(
        activity: FragmentActivity,
        mainSpeaker: AMSDKMeetingClient?,
        eglBase: AMSDKEglBase
    ) {
        // Without permission, a confirm dialog is shown instead. Confirm marks a manual request,
        // dismisses, and after 100 ms re-checks, so this method may be re-entered from
        // tryFloatingOrRequestPermission.
        if (!hasWindowPermission(activity)) {
            val dialogFragment = AMUIConfirmDialogFragment()
            dialogFragment.setMessage(activity.getString(R.string.cloud_meeting_floating_window_permission_alert))
                .setLeftBtnText(activity.getString(R.string.cloud_meeting_common_cancel))
                .setRightBtnText(activity.getString(R.string.cloud_meeting_common_confirm))
                .setRightClickListener {
                    this.isRequiringFloatingWindow = true
                    dialogFragment.dismissAllowingStateLoss()
                    scheduleMain({
                        tryFloatingOrRequestPermission(activity, mainSpeaker, eglBase)
                    }, 100)
                }
                .safeShow(activity, "floating_alert")
            return
        }
        // Permission is checked again inside tryShowKeepMeetingAliveFloatingWindow before anything
        // is shown.
        tryShowKeepMeetingAliveFloatingWindow(activity, mainSpeaker, eglBase)
    }

    /**
     * 显示屏幕共享悬浮窗
     */
    fun showScreenShareFloating(activity: Context, floatingView: IAMUIFloatingLayout): Boolean {
        if (!hasWindowPermission(activity)) {
            return false
        }
        // If a layout of the same class is already in place, the call reports success without
        // rebuilding the window.
        if (floatingLayout != null && floatingLayout?.javaClass?.canonicalName == floatingView.javaClass.canonicalName) {
            return true
        }
        // Prefers the SDK's application context, falling back to the given context's application
        // context, so the window is not tied to the activity.
        val context = AliMeetingUIManager.getAppContext() ?: activity.applicationContext
        val edgeInset = getFloatingEdgeInsets(AMUIFloatingType.ScreenShare)
        val showConfig = getFloatingShowConfig(context, edgeInset, AMUIFloatingType.ScreenShare)
        isScreenShareFloatingShowing = true
        realShowFloatingWindow(
            context, floatingView, edgeInset, showConfig,
            View.OnClickListener {
                onModulePageEvent("Page_MeetingDetail", "StopScreenShare")
                AMUISessionManager.getCurDetailPresenter()?.stopShareScreen()
                AMUISessionManager.launchMeeting(it.context)
                hideFloating()
            }
        )
        return true
    }

    private fun realShowFloatingWindow(
        context: Context, floatingView: IAMUIFloatingLayout, edgeInsets: AMUIEdgeInsets,
        showConfig: AMUIFloatingShowConfig, itemClickListener: View.OnClickListener
    ) {
        // Orientation is read at show time. Through the observable setter, this moves the previous
        // drag helper only if the value changed; a new helper is created below.
        isScreenLandSpace = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        registerConfigChangedReceiver(context)
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        floatingLayout = floatingView
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // use TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        val params = WindowManager.LayoutParams(
            showConfig.with, showConfig.height,
            type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT
        )
        // With START|TOP gravity, params.x and params.y are pixel offsets from the top-left
        // corner.
        params.gravity = Gravity.START or Gravity.TOP
        // Replaces the constructor's flags, so FLAG_NOT_TOUCHABLE is dropped. The window takes its
        // own touches while touches outside it reach the windows behind.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        floatingView.startShow(showConfig)
        // Any earlier helper is released before being replaced, so only one helper is held at a
        // time.
        curDragHelper?.release()
        curDragHelper = AMUIFloatingDragHelper(floatingView, edgeInsets, showConfig, itemClickListener)
        // The start point comes from the config's startX/startY, the edge insets and the session
        // manager's screen size.
        val startPoint = AMUIFloatingDragHelper.checkViewPosition(
            context,
            edgeInsets, showConfig, showConfig.startX, showConfig.startY,
            AMUISessionManager.getScreenWidth(), AMUISessionManager.getScreenHeight(), true
        )
        params.x = startPoint.x
        params.y = startPoint.y
        // The helper is given the same params object that the window is added with below.
        curDragHelper?.layoutParams = params
        windowManager?.addView(floatingView.contentView(), params)
    }

    fun hasWindowPermission(context: Context): Boolean {
        // Below Android M, overlay permission is granted at install, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        val result = Settings.canDrawOverlays(context)
        AMUISDKLogger.d(this, TAG, "check hasWindowPermission $result")
        return result
    }

    private fun tryFloatingOrRequestPermission(
        activity: FragmentActivity, mainSpeaker: AMSDKMeetingClient?, eglBase: AMSDKEglBase
    ) {
        if (!hasWindowPermission(activity)) {
            requestWindowPermission(activity)
        } else {
            showMeetingAliveFloating(activity, mainSpeaker, eglBase)
        }
    }

    /**
     * Opens the system overlay-permission page for this package. It does nothing below M or when
     * permission is already granted, and only logs if the settings activity cannot be started.
     */
    fun requestWindowPermission(context: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        if (Settings.canDrawOverlays(context)) {
            return
        }
        try {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            context.startActivityForResult(intent, 1)
        } catch (e: Exception) {
            AMUISDKLogger.e(this, TAG, "jump to system window permission settings failed", e)
        }
    }

    @Suppress("DEPRECATION")
    internal fun checkFloatingClient(suggest: AMSDKMeetingClient?): AMSDKMeetingClient? {
        val curDetailPresenter = AMUISessionManager.getCurDetailPresenter() ?: return suggest
        val client = when (val memberCount = curDetailPresenter.onlineMemberCount) {
            1 -> curDetailPresenter.publisherClient ?: suggest
            else -> if (curDetailPresenter.isMcu()) {
                curDetailPresenter.meetingManager?.onlineClients?.find { it.clientType == AMSDKClientType.TYPE_MCU } ?: suggest
            } else {
                when (memberCount) {
                    2 -> {
                        // The two-member case returns directly, skipping the final fallback line.
                        return curDetailPresenter.meetingManager?.onlineClients?.find { !it.isPublisher } ?: suggest
                    }
                    else -> {
                        suggest ?: curDetailPresenter.meetingManager?.onlineClients?.find { it.isMainSpeaker }
                        ?: curDetailPresenter.meetingManager?.onlineClients?.find { !it.isPublisher }
                    }
                }
            }
        }
        return client ?: suggest
    }

    /**
     * Both types use the same insets: zero on three sides and the virtual navigation bar height at
     * the bottom.
     */
    internal fun defaultFloatingEdgeInsets(floatingType: AMUIFloatingType): AMUIEdgeInsets {
        return when (floatingType) {
            AMUIFloatingType.ScreenShare -> {
                AMUIEdgeInsets(0, 0, 0, AMUISessionManager.getVirtualBarHeight())
            }
            AMUIFloatingType.Video -> {
                AMUIEdgeInsets(0, 0, 0, AMUISessionManager.getVirtualBarHeight())
            }
        }
    }

    /**
     * Sizes are in dp converted to pixels: 72x64 for screen share and 90x160 for video. startX
     * aligns the right edge with the screen. For example, a 1080 px wide screen at density 3 gives
     * a video width of 270 and startX of 810. startY is the top inset, which is 0 with the default
     * insets, or 32 dp when edgeInset is null.
     */
    internal fun defaultFloatingViewShowConfig(context: Context, edgeInset: AMUIEdgeInsets?, floatingType: AMUIFloatingType): AMUIFloatingShowConfig {
        return when (floatingType) {
            AMUIFloatingType.ScreenShare -> {
                val width = 72.toPx(context)
                val height = 64.toPx(context)
                AMUIFloatingShowConfig(
                    width, height, 4.toPx(context).toFloat(),
                    AMUISessionManager.getScreenWidth() - width, edgeInset?.getTop() ?: 32.toPx(context)
                )
            }
            AMUIFloatingType.Video -> {
                val width = 90.toPx(context)
                val height = 160.toPx(context)
                AMUIFloatingShowConfig(
                    width, height, 4.toPx(context).toFloat(),
                    AMUISessionManager.getScreenWidth() - width, edgeInset?.getTop() ?: 32.toPx(context)
                )
            }
        }
    }

    private fun getFloatingEdgeInsets(floatingType: AMUIFloatingType): AMUIEdgeInsets {
        // The UI controller's insets take precedence; the defaults are used when there is no
        // controller or it returns null. The result is logged either way.
        var edgeInset = AliMeetingUIManager.getUiController()?.getFloatingEdgeInsets(floatingType)
        if (edgeInset == null) {
            edgeInset = defaultFloatingEdgeInsets(floatingType)
        }
        AMUISDKLogger.d(
            this, "VideoFloatingLayout", "floating edge insets, " +
                    "${edgeInset.getLeft()}, ${edgeInset.getTop()}, ${edgeInset.getRight()}, ${edgeInset.getBottom()}"
        )
        return edgeInset
    }

    private fun getFloatingShowConfig(
        context: Context,
        edgeInset: AMUIEdgeInsets, floatingType: AMUIFloatingType
    ): AMUIFloatingShowConfig {
        // The same override-then-default rule as the insets. The chosen config is logged as JSON.
        var showConfig = AliMeetingUIManager.getUiController()?.getFloatingViewShowConfig(context, floatingType)
        if (showConfig == null) {
            showConfig = defaultFloatingViewShowConfig(context, edgeInset, floatingType)
        }
        AMUISDKLogger.d(this, "VideoFloatingLayout", "floating show config, ${JSON.toJSONString(showConfig)}")
        return showConfig
    }
}
