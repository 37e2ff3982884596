/*
 * Keeps the state of one meeting session in a process-wide singleton: the SDK meeting manager, the
 * join config, the detail presenter, cached screen sizes and an orientation LiveData.
 * startJoinMeeting either relaunches the detail activity when the same member joins the same
 * meeting again, or leaves the current meeting, clears session data, stores the new config,
 * registers action plugins and permission setup, then launches the detail activity. Helper
 * managers are created lazily through getManager and kept in private fields until
 * releaseMeetingData releases them or onUserEndMeeting drops them. updateLand feeds the
 * orientation LiveData and reports a page event when the orientation changes while a presenter is
 * set.
 */
package com.alibaba.alimeeting.uisdk.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.alibaba.alimeeting.uisdk.api.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.detail.AMUIGlobalInteractionManager
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailPresenter
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIMeetingChatActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity
import com.alibaba.alimeeting.uisdk.detail.widget.AMUINavigationBarManager
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.alibaba.alimeeting.uisdk.keepalive.AMUIMeetingAliveService
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager
import com.alibaba.alimeeting.uisdk.utils.checkVirtualBarHeight
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus

/**
 * 当次会议生命周期的管理
 */
internal object AMUISessionManager {
    /**
     * 当前会议的会议管理Manager
     */
    @JvmStatic
    var curManager: AMSDKMeetingManager? = null
    /**
     * Written only by startJoinMeeting and cleared by releaseMeetingData, so outside callers can
     * read but not replace the stored join config.
     */
    @JvmStatic
    var curJoinConfig: AMUIMeetingJoinConfig? = null
        private set

    /**
     * 当前会议详情页的Presenter
     */
    @JvmStatic
    var curDetailPresenter: AMUIMeetingDetailPresenter? = null

    // Most Kotlin callers read the session state in get-style; the JVM names keep these apart
    // from the property getters.
    @JvmName("curManagerOf")
    fun getCurManager() = curManager
    @JvmName("curJoinConfigOf")
    fun getCurJoinConfig() = curJoinConfig
    @JvmName("curDetailPresenterOf")
    fun getCurDetailPresenter() = curDetailPresenter

    // <editor-fold defaultstate="collapsed" desc="Activity获取">
    fun getTopFragmentActivity(otherActivityCtx: Context? = null): FragmentActivity? {
        // Uses the passed context when it is a FragmentActivity, otherwise the top activity from
        // AMUIAppStateManager, and returns null when neither is a FragmentActivity.
        return otherActivityCtx as? FragmentActivity
            ?: AMUIAppStateManager.getInstance().topActivity as? FragmentActivity
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Screen管理">
    var screenHeight: Int = 0
        private set
    var screenWidth: Int = 0
        private set
    /**
     * Min and max do not depend on orientation: a 1080x2340 display gives min 1080 and max 2340
     * whether it is held upright or sideways.
     */
    var screenMinPixels: Int = 0
        private set
    var screenMaxPixels: Int = 0
        private set
    @JvmName("screenWidthOf")
    fun getScreenWidth() = screenWidth
    @JvmName("screenHeightOf")
    fun getScreenHeight() = screenHeight
    @JvmName("screenMinPixelsOf")
    fun getScreenMinPixels() = screenMinPixels
    @JvmName("screenMaxPixelsOf")
    fun getScreenMaxPixels() = screenMaxPixels
    @JvmName("virtualBarHeightOf")
    fun getVirtualBarHeight() = virtualBarHeight
    var virtualBarHeight: Int = 0
        /**
         * 虚拟按钮的高度
         */
        get() {
            // Recomputed on every read while an app context exists; without one the last computed
            // value is returned, which is 0 before the first success.
            AliMeetingUIManager.getAppContext()?.let { context ->
                field = context.checkVirtualBarHeight()
            }
            return field
        }
        private set

    /**
     * Sizes reflect the orientation at call time, so heightPixels and widthPixels swap if this is
     * called again after rotation, while min and max stay the same.
     */
    internal fun initScreenSize(context: Context) {
        val manager =
            context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (manager != null) {
            val dm = DisplayMetrics()
            manager.defaultDisplay.getMetrics(dm)
            screenHeight = dm.heightPixels
            screenWidth = dm.widthPixels
            screenMinPixels = screenWidth.coerceAtMost(dm.heightPixels)
            screenMaxPixels = screenWidth.coerceAtLeast(dm.heightPixels)
        }
    }

    /**
     * Holds no value until setScreenLand is first called, so isScreenLand reports false until
     * then.
     */
    private val screenLandLiveData: MutableLiveData<Boolean> = MutableLiveData()

    @JvmStatic
    internal fun isScreenLand(): Boolean = screenLandLiveData.value == true

    /**
     * 屏幕旋转监听
     */
    internal val screenOrientationLiveData: LiveData<Boolean>
        get() = screenLandLiveData

    /**
     * LiveData.setValue must run on the main thread, so setScreenLand and updateLand are called
     * from UI code.
     */
    @JvmStatic
    internal fun setScreenLand(screenLand: Boolean) {
        screenLandLiveData.value = screenLand
    }

    /**
     * 横竖屏切换时，更新屏幕信息
     */
    @JvmStatic
    internal fun updateLand(activity: Activity) {
        // Can be null on the first call; null differs from both true and false, so the first call
        // with a presenter set posts the event even in portrait.
        val lastLandState = screenLandLiveData.value
        val curLandState =
            activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        setScreenLand(curLandState)
        // The event is sent only while curDetailPresenter is set; orientation changes with no
        // presenter still update the LiveData.
        if (lastLandState != curLandState && curDetailPresenter != null) {
            onModulePageEvent(
                "Page_MeetingDetail", "OrientationChanged", "orientation",
                if (curLandState) "landscape" else "portrait"
            )
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Meeting Manager数据">
    private var navigationBarManager: AMUINavigationBarManager? = null
    private var chatMsgManager: AMUIChatMsgManager? = null
    private var interactionManager: AMUIGlobalInteractionManager? = null
    private var permissionManager: AMUIClientPermissionManager? = null
    private var eventManager: AMUIEventManager? = null

    /**
     * Each supported class maps to one lazily created instance that is reused until its field is
     * cleared; any other class returns null, and the unchecked cast holds because each branch
     * returns the matched type.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <T> getManager(manager: Class<T>): T? {
        return when (manager) {
            AMUINavigationBarManager::class.java -> {
                navigationBarManager = navigationBarManager ?: AMUINavigationBarManager()
                navigationBarManager as? T
            }
            AMUIChatMsgManager::class.java -> {
                chatMsgManager = chatMsgManager ?: AMUIChatMsgManager()
                chatMsgManager as? T
            }
            AMUIGlobalInteractionManager::class.java -> {
                interactionManager = interactionManager ?: AMUIGlobalInteractionManager()
                interactionManager as? T
            }
            AMUIClientPermissionManager::class.java -> {
                permissionManager = permissionManager ?: AMUIClientPermissionManager()
                permissionManager as? T
            }
            AMUIEventManager::class.java -> {
                eventManager = eventManager ?: AMUIEventManager()
                eventManager as? T
            }
            else -> null
        }
    }

    /**
     * The navigation bar manager is notified only if it already exists, while the interaction
     * manager is created on demand so it always receives the call.
     */
    internal fun onMeetingJoined() {
        navigationBarManager?.onMeetingJoined()
        getManager(AMUIGlobalInteractionManager::class.java)?.onMeetingJoined()
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="会议生命周期控制">
    internal fun isSameUserEnterSameMeeting(
        lastConfig: AMUIMeetingJoinConfig?,
        newConfig: AMUIMeetingJoinConfig
    ): Boolean {
        // Without an earlier config there is no session to match. After that, TextUtils.equals
        // treats two null meeting codes as equal, and both detail configs must exist with equal
        // meeting and member UUIDs.
        if (lastConfig == null) {
            return false
        }
        if (!TextUtils.equals(lastConfig.meetingCode, newConfig.meetingCode)) {
            return false
        }
        val lastUserInfo = lastConfig.meetingDetailConfig
        val newUserInfo = newConfig.meetingDetailConfig
        return lastUserInfo != null
                && newUserInfo != null
                && TextUtils.equals(lastUserInfo.meetingUUID, newUserInfo.meetingUUID)
                && TextUtils.equals(lastUserInfo.memberUUID, newUserInfo.memberUUID)
    }

    /**
     * Does nothing when no join config is stored.
     */
    internal fun launchMeeting(context: Context) {
        curJoinConfig?.let { joinConfig ->
            AMUIMeetingDetailActivity.launchMeeting(context, joinConfig)
        }
    }

    /**
     * 加入会议的时候
     */
    internal fun startJoinMeeting(context: Context, joinConfig: AMUIMeetingJoinConfig) {
        // case 0：</br>
        //          重复入会</br>
        if (isMeetingOnGoing(curManager) && isSameUserEnterSameMeeting(
                curJoinConfig,
                joinConfig
            )
        ) {
            // On a repeat join, the stored config is relaunched and the new joinConfig is not
            // used, so none of the teardown below runs.
            launchMeeting(context)
            return
        }
        // case 1：</br>
        //          其他会议加入，切换会议</br>
        curManager?.leaveMeeting()
        // Runs right after leaveMeeting. The helper managers are released and curManager cleared
        // only if the old manager's status is already finished or error (or there is none);
        // otherwise they are kept.
        releaseMeetingData()

        // case 2：</br>
        //          首次加入新会议</br>
        curJoinConfig = joinConfig

        // Every plugin value is added to the navigation bar manager, which is created if needed;
        // the map keys are not used.
        joinConfig.actionPlugins?.let { plugins ->
            val navigationManager = getManager(AMUINavigationBarManager::class.java)
            plugins.entries.forEach {
                navigationManager?.addMoreActionPlugin(it.value)
            }

        }

        // The permission manager is set up before the detail activity starts.
        getManager(AMUIClientPermissionManager::class.java)?.initManager()

        AMUIMeetingDetailActivity.launchMeeting(context, joinConfig)
    }

    /**
     * Rejoining counts as ongoing, so a reconnecting meeting is treated like a joined one when
     * checking for a repeat join.
     */
    private fun isMeetingOnGoing(manager: AMSDKMeetingManager?): Boolean {
        return manager?.status?.let { status ->
            status == AMSDKMeetingStatus.STATUS_JOINED || status == AMSDKMeetingStatus.STATUS_REJOINING
        } ?: false
    }

    /**
     * 清理当前会议数据
     */
    private fun releaseMeetingData() {
        // Any exception in the release calls is printed and swallowed, which skips the rest of the
        // block but lets the caller go on.
        try {
            val lastManager = curManager
            // The presenter and join config are cleared every time, even when the helper managers
            // and curManager are kept.
            curDetailPresenter = null
            curJoinConfig = null
            if (lastManager == null || lastManager.status == AMSDKMeetingStatus.STATUS_FINISHED || lastManager.status == AMSDKMeetingStatus.STATUS_ERROR) {
                navigationBarManager?.release()
                chatMsgManager?.release()
                interactionManager?.release()
                permissionManager?.release()
                eventManager?.release()
                AliMeetingUIManager.getAppContext()?.let { context ->
                    AMUIMeetingAliveService.stopService(context)
                }
                // curManager is cleared only in this branch, together with the helper releases and
                // stopping the keep-alive service.
                curManager = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 正常会议结束后回调
     */
    fun onUserEndMeeting(view: View, finishMeeting: Boolean) {
        // The end event and the interaction callback run before release, while the session state
        // and managers still exist.
        AMUIEventManager.instance()?.postEndMeeting(finishMeeting)
        AMUIGlobalInteractionManager.instance()?.onUserEndMeeting(view, finishMeeting)
        releaseMeetingData()
        // The fields are set to null whether or not releaseMeetingData released them, so the next
        // getManager call builds fresh instances.
        navigationBarManager = null
        chatMsgManager = null
        interactionManager = null
        permissionManager = null
        eventManager = null
    }
    // </editor-fold>

    internal fun isUISDKActivity(activity: Activity) =
        activity is AMUIMeetingDetailActivity
                || activity is AMUIMeetingMemberListActivity
                || activity is AMUIMeetingChatActivity

}
