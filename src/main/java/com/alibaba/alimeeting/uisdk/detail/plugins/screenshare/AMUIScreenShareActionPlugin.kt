/*
 * Provides the screen-share entry in the meeting's more-actions menu and the floating window shown
 * while sharing. The entry's icon, title and colour follow the current manager's sharing flag. A
 * click either stops sharing through the current detail presenter or starts
 * AMUIScreenShareService, which runs the permission and capture steps.
 * checkShowScreenShareFloating hands a new floating layout to AMUIFloatingWindowManager. That
 * layout runs a frame animation and a one-second timer from startShow until release, which must be
 * called to stop both.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.screenshare

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AMUIFloatingShowConfig
import com.alibaba.alimeeting.uisdk.api.IAMUIFloatingLayout
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIPluginConfig
import com.alibaba.alimeeting.uisdk.detail.plugins.IAMUIActionPlugin
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.widget.SequenceAnim
import com.alibaba.alimeeting.uisdk.detail.widget.SequenceAnimFactory
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * [AMUIScreenShareActionPlugin] 作用：屏幕共享操作插件.
 */
class AMUIScreenShareActionPlugin(private val pluginPriority: Int = 20) : IAMUIActionPlugin() {

    companion object {
        const val PLUGIN_ID = "plugin_screen_share"

        /**
         * Request code that AMUIScreenShareService passes to the callback proxy and matches again
         * in onActivityResult to recognise the screen-capture consent result.
         */
        const val REQUEST_CODE_SCREEN_SHARE = 0x64
    }

    override fun getPluginId(): String {
        return PLUGIN_ID
    }

    override fun getPriority(): Int {
        return pluginPriority
    }

    override fun updatePluginConfig(context: Context, config: AMUIPluginConfig) {
        // A missing manager counts as not sharing, so the plain "start" icon, title and colour are
        // used when there is no session.
        if (AMUISessionManager.getCurManager()?.isSharingScreen == true) {
            config.iconRes = R.drawable.ic_cloud_meeting_menu_screen_share_highlight
            config.title = context.getString(R.string.cloud_meeting_action_menu_stop_screen_share)
            config.titleColorRes = R.color.cloud_meeting_more_action_menu_title_highlight
        } else {
            config.iconRes = R.drawable.ic_cloud_meeting_menu_screen_share
            config.title = context.getString(R.string.cloud_meeting_action_menu_screen_share)
            config.titleColorRes = R.color.cloud_meeting_more_action_menu_title
        }
    }

    /**
     * Does nothing without an activity or a current detail presenter; the start branch only
     * launches the service, which does the host, permission and capture checks itself.
     */
    override fun onClicked(parentActivity: FragmentActivity?, view: View) {
        if (parentActivity == null) {
            return
        }
        AMUISessionManager.getCurDetailPresenter()?.let {
            if (it.isSharingScreen()) {
                onModulePageEvent("Page_MeetingMoreAction", "StopScreenShare")
                it.stopShareScreen()
                showMeetingToast(R.string.cloud_meeting_tips_screen_share_stopped)
            } else {
                onModulePageEvent("Page_MeetingMoreAction", "TapStartScreenShare")
                AMUIScreenShareService.startService(parentActivity)
            }
        }
    }

    /**
     * Returns false without touching the floating manager when not sharing; otherwise it returns
     * whether the floating window was actually shown.
     */
    fun checkShowScreenShareFloating(activity: FragmentActivity, screenSharing: Boolean): Boolean {
        if (!screenSharing) {
            return false
        }

        val isShow = AMUIFloatingWindowManager.showScreenShareFloating(activity, AMUIScreenShareFloatingLayout(activity))
        if (isShow && AMUISessionManager.isUISDKActivity(activity)) {
            // Only when the window appeared and the activity belongs to the UI SDK is it finished,
            // leaving the floating window as the visible sign of sharing.
            activity.finish()
        }
        return isShow
    }

    class AMUIScreenShareFloatingLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : ConstraintLayout(context, attrs, defStyleAttr), IAMUIFloatingLayout {
        /**
         * Created lazily on the first startShow and kept across release, so later shows reuse the
         * same animation.
         */
        private var sequenceAnim: SequenceAnim? = null
        private var timeUpdater: Disposable? = null

        init {
            LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_floating_screen_share, this, true)
        }

        override fun getFloatingId(): String {
            return "floating_screen_share"
        }

        override fun enableFloatingOutSide(): Boolean {
            return true
        }

        override fun contentView(): View {
            return this
        }

        override fun startShow(floatingSize: AMUIFloatingShowConfig) {
            // The 150 interval goes to the factory for the frame sequence in
            // R.array.cloud_anim_screen_share; reuse avoids building a second animation on
            // repeated shows.
            sequenceAnim = sequenceAnim ?: SequenceAnimFactory.createSequenceAnimWithInterval(
                findViewById(R.id.animSharingScreen) as ImageView,
                R.array.cloud_anim_screen_share,
                150)
            sequenceAnim?.start()

            // Disposes any earlier subscription so repeated startShow calls never stack several
            // timers updating the same text.
            timeUpdater?.dispose()
            // The first tick comes after one second, so the text keeps its layout value until
            // then; observeOn moves each tick to the main thread because it writes to a view.
            timeUpdater = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    AMUISessionManager.getCurDetailPresenter()?.screenSharingTime()?.let { timeMilli ->
                        val time = timeMilli / 1000
                        val minute = time / 60
                        val second = time % 60
                        findViewById<TextView>(R.id.txtSharingTime).text =
                            String.format("%02d:%02d", minute, second)
                    }
                }
        }

        /**
         * Both must be stopped here; otherwise the interval keeps running and keeps finding views
         * after the window is gone.
         */
        override fun release() {
            sequenceAnim?.stop()
            timeUpdater?.dispose()
        }
    }
}
