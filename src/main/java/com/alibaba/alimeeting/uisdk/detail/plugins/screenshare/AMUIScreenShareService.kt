/*
 * Foreground service that carries the steps needed to begin screen sharing. startService sends a
 * START action; onCreate and each start call startForeground with the sharing notification. The
 * start path checks, in order, whether sharing is already on, direct-share config, host presence
 * and the client's share permission. It then asks the system for a capture intent through a
 * callback proxy and hands the result to the presenter, first securing overlay-window permission,
 * which may need a trip to system settings. stopService sends a STOP action that removes the
 * notification and stops the service.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.screenshare

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.proxy.CallBackProxy
import com.alibaba.alimeeting.uisdk.core.proxy.CallBackProxyFactory
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailPresenter
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.keepalive.AMUIMeetingNotificationUtils
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.host.AMSDKPermissionCheckCallBack

/**
 * [AMUIScreenShareService] 作用：起用屏幕共享service，适配oreo及以上.
 */
class AMUIScreenShareService : Service() {
    /**
     * Listener registered while the user is away granting overlay permission; non-null means such
     * a wait is pending, and it is reused rather than registering a second one.
     */
    private var appStatusMonitor: AMUIAppStateManager.AMUIAbsAppStateListener? = null

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must call startForeground soon, so it is
        // done here before any start-command work.
        showNotify()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Only an exact STOP action stops; any other action, including START or a null intent,
            // goes to the start path.
            if (STOP_ACTION == intent?.action) {
                stopForeground(true)
                stopSelf()
            } else {
                startScreenShare()
                // Calls startForeground again with the same notification ID, refreshing the
                // notification.
                showNotify()
            }
        } catch (e: Exception) {
            // Any exception is only logged; the service is not stopped here.
            AMUISDKLogger.w(this, TAG, "onStartCommand failed, ${e.message}")
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startScreenShare() {
        // Needs both a presenter and a top FragmentActivity; if either is missing, nothing starts
        // although the notification stays.
        AMUISessionManager.getCurDetailPresenter()?.let { presenter ->
            AMUISessionManager.getTopFragmentActivity(null)?.let { _activity ->
                if (!presenter.isSharingScreen()) {
                    triggerStartScreenShareAction(_activity)
                }
            }
        }
    }

    private fun triggerStartScreenShareAction(_activity: FragmentActivity) {
        // When config allows direct sharing, the host and permission checks are skipped entirely.
        if (AMUIConfigCenter.checkCouldShareScreenDirectly()) {
            triggerScreenShare(_activity)
            return
        }
        AMUISessionManager.getCurManager()?.hostManager?.let { manager ->
            if (AMUIConfigCenter.isHostEnabled() && !AMUIConfigCenter.hasHostJoined()) {
                // Host mode is on but no host has joined, so sharing is refused with an alert
                // before any permission check.
                AMUIAlertDialogFragment()
                    .setInfo(_activity.getString(R.string.cloud_meeting_error_tips_start_screen_share_host_not_joined))
                    .setButtonText(_activity.getString(R.string.cloud_meeting_common_confirm))
                    .safeShow(_activity, "unmute_alert")
                return
            }

            // The check answers asynchronously; a denied permission leads to a dialog offering to
            // ask the host, and a failed check is only logged.
            manager.checkClientPermission(AMSDKPermission.ShareScreen, object : AMSDKPermissionCheckCallBack {
                override fun onSuccess(permission: AMSDKPermission, permissionOn: Boolean) {
                    if (permissionOn) {
                        triggerScreenShare(_activity)
                    } else {
                        AMUIConfirmDialogFragment()
                            .setTitle(_activity.getString(R.string.cloud_meeting_permission_alert_no_screen_share_title))
                            .setMessage(_activity.getString(R.string.cloud_meeting_permission_alert_no_screen_share_summary))
                            .setRightBtnText(_activity.getString(R.string.cloud_meeting_permission_alert_apply_for))
                            .setLeftBtnText(_activity.getString(R.string.cloud_meeting_permission_alert_ignore))
                            .setRightClickListener(View.OnClickListener {
                                // The request passes a null callback, so sharing does not start
                                // from this click even if the host later grants permission.
                                AMUISessionManager.getCurManager()?.hostManager?.requestPermission(AMSDKPermission.ShareScreen, null)

                                onModulePageEvent("Page_MeetingDetail", "RequestScreenShare")
                            })
                            .safeShow(_activity, "unmute_confirm")
                    }
                }

                override fun onFailed(permission: AMSDKPermission, errorCode: String, errorMsg: String?) {
                    AMUISDKLogger.w(this, TAG, "checkClient Screen share Permission failed, $errorCode $errorMsg")
                }
            })
        } ?: run {
            // Without a host manager the same host-not-joined alert is shown.
            AMUIAlertDialogFragment()
                .setInfo(_activity.getString(R.string.cloud_meeting_error_tips_start_screen_share_host_not_joined))
                .setButtonText(_activity.getString(R.string.cloud_meeting_common_confirm))
                .safeShow(_activity, "unmute_alert")
        }
    }

    /**
     * If the system service is not a MediaProjectionManager, nothing happens.
     */
    private fun triggerScreenShare(parent: FragmentActivity) {
        (parent.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager)?.let { mgr ->
            startProxyCallBack(parent, mgr.createScreenCaptureIntent())
        }
    }

    private fun startProxyCallBack(activity: FragmentActivity, intent: Intent) {
        CallBackProxyFactory.getDefProxy().activityForResult(activity, object : CallBackProxy.ActivityCallBack {

            override fun onActivityResult(proxy: CallBackProxy, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                // Only results with this request code and non-null data start sharing and report
                // handled; anything else reports not handled.
                if (requestCode == AMUIScreenShareActionPlugin.REQUEST_CODE_SCREEN_SHARE && data != null) {
                    startShare(activity, data)
                    return true
                }
                return false
            }
        }, intent, AMUIScreenShareActionPlugin.REQUEST_CODE_SCREEN_SHARE)
    }

    private fun startShare(fragmentActivity: FragmentActivity, shareIntent: Intent) {
        // The presenter is looked up again at result time; if the session is gone, the capture
        // data is dropped.
        AMUISessionManager.getCurDetailPresenter()?.let { presenter ->
            checkPermissionAndStartShare(fragmentActivity, presenter, shareIntent, true)
        }
    }

    private fun checkPermissionAndStartShare(activity: FragmentActivity, presenter: AMUIMeetingDetailPresenter, screenShareIntent: Intent, enterSystemSetting: Boolean) {
        // enterSystemSetting is true on the first call and false on the re-entry from the
        // listener, so the user is sent to settings at most once per attempt; the second pass
        // starts sharing whether or not permission was granted.
        if (!AMUIFloatingWindowManager.hasWindowPermission(activity) && enterSystemSetting) {
            val monitor = appStatusMonitor ?: object : AMUIAppStateManager.AMUIAbsAppStateListener() {
                override fun onActivityStart(startedActivity: Activity, fromBackToFront: Boolean) {
                    val topActivity =
                        AMUISessionManager.getTopFragmentActivity(startedActivity)
                    // Waits until a started activity resolves to a top FragmentActivity, then
                    // retries with it and removes the listener.
                    if (topActivity != null) {
                        checkPermissionAndStartShare(topActivity, presenter, screenShareIntent, false)
                        // The recursive call passes false and so never registers a new monitor,
                        // which makes unregistering afterwards remove the right one.
                        appStatusMonitor?.let { AMUIAppStateManager.getInstance().unregisterMonitor(it) }
                        appStatusMonitor = null
                    }
                }

                override fun onActivityStop(activity: Activity, fromFrontToBack: Boolean) {
                }
            }
            appStatusMonitor = monitor
            AMUIAppStateManager.getInstance().registerMonitor(monitor)

            // The monitor is registered before the settings screen opens so the user's return is
            // caught.
            AMUIFloatingWindowManager.requestWindowPermission(activity)
            return
        }

        // Guards against a second start if sharing began while the consent or settings screens
        // were open.
        if (!presenter.isSharingScreen()) {
            presenter.startShareScreen(screenShareIntent)
        }
    }

    private fun showNotify() {
        startForeground(AMUIMeetingNotificationUtils.MEETING_SCREEN_SHARE_NOTIFY_ID, AMUIMeetingNotificationUtils.showScreenSharingNotify(applicationContext))
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AMUIScreenShareService"
        private const val START_ACTION = "AMUIScreenShareService.ACTION.START"
        private const val STOP_ACTION = "AMUIScreenShareService.ACTION.STOP"

        fun startService(context: Context) {
            val intent = Intent(context, AMUIScreenShareService::class.java)
            intent.action = START_ACTION
            // startForegroundService obliges the service to call startForeground, which onCreate
            // does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                // Pre-O behavior.
                context.startService(intent)
            }
        }

        fun stopService(context: Context) {
            val intent = Intent(context, AMUIScreenShareService::class.java)
            intent.action = STOP_ACTION
            // If the service was not running, onCreate still calls startForeground before
            // onStartCommand sees STOP and removes it.
            context.startService(intent)
        }
    }
}
