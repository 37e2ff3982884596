/*
 * Drives the meeting detail page. It joins through the meeting SDK using the join config, then
 * sends SDK callbacks to the attached view and the in-meeting event bus on the main thread:
 * meeting lifecycle through meetingView, host actions through hostCallBack. AMUISessionManager
 * keeps one presenter per session, and the same user re-entering the same meeting reuses it. State
 * shared across these paths includes a one-second meeting timer started on join, the share start
 * time that decides whether the screen-share service is stopped, the latest meeting permission,
 * and whether video was on before the app went to the background.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetail
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.emcee.AMUIDefaultUnMuteEventReceiver
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem
import com.alibaba.alimeeting.uisdk.detail.plugins.screenshare.AMUIScreenShareService
import com.alibaba.alimeeting.uisdk.detail.renders.AMUIGridMeetingClients
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.alibaba.alimeeting.uisdk.keepalive.AMUIMeetingAliveService
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.AMUIScheduleTask
import com.alibaba.alimeeting.uisdk.utils.scheduleMain
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKShareScreenStatus
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.api.host.AMSDKHostCallBack
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.host.AMSDKMeetingPermissionCallBack
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

/**
 * 会议详情页的Presenter：入会、会中操作，并把会议回调转给页面和会中事件
 */
class AMUIMeetingDetailPresenter private constructor(var joinConfig: AMUIMeetingJoinConfig) :
    AMUIBaseMeetingPresenter<IAMUIMeetingDetailView>() {

    companion object {
        private const val TAG = "AMUIMeetingDetailPresenter"

        /**
         * The same user re-entering the same meeting keeps the session's presenter; anything else
         * gets a new one, which becomes the session's presenter.
         */
        @JvmStatic
        fun createOrUpdatePresenter(config: AMUIMeetingJoinConfig): AMUIMeetingDetailPresenter {
            val cur = AMUISessionManager.curDetailPresenter
            // The same config object, or the same user and meeting as AMUISessionManager judges
            // it, keeps cur along with its gridClients and share state. Any other config gets a
            // fresh presenter, and cur is replaced here without being finished.
            val presenter = if (cur != null && (cur.joinConfig === config
                        || AMUISessionManager.isSameUserEnterSameMeeting(cur.joinConfig, config))) cur
            else AMUIMeetingDetailPresenter(config)
            // A reused presenter still takes the new config, so meetingDetail and a later
            // joinMeeting read the latest settings.
            presenter.joinConfig = config
            AMUISessionManager.curDetailPresenter = presenter
            return presenter
        }

        @JvmStatic
        fun getPSTNIntent(phone: String): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.trim()}"))
    }

    /**
     * This presenter's lifetime owns it, so it survives a reuse by createOrUpdatePresenter;
     * switchSaveTraffic pushes traffic-mode changes into it.
     */
    val gridClients = AMUIGridMeetingClients()

    /**
     * Read from joinConfig on every access, so it follows a config swapped in by
     * createOrUpdatePresenter.
     */
    val meetingDetail: AMUIMeetingDetail?
        get() = joinConfig.meetingDetail

    /**
     * 人数已满时可拨入的电话号码
     */
    val pstnJoinPhoneNum: String?
        get() = meetingManager?.getAttribute("pstnPhoneNum") as? String

    /**
     * The first online client flagged as main speaker. It is null when there is no manager or when
     * no client is flagged.
     */
    val mainSpeaker: AMSDKMeetingClient?
        get() = meetingManager?.onlineClients?.firstOrNull { it.isMainSpeaker }

    /**
     * The pending next tick; null whenever the timer is stopped.
     */
    private var meetingTimer: AMUIScheduleTask? = null
    /**
     * Set when the timer starts in onMeetingJoined; each tick shows the whole seconds elapsed
     * since then.
     */
    private var joinedTime = 0L
    /**
     * Zero means no share is running. Besides timing the share, it tells finishMeeting and
     * onMeetingFinish whether to stop the screen-share service.
     */
    private var shareStartTime = 0L
    /**
     * Null until getMeetingPermission succeeds or the host changes permissions.
     * hasMeetingChatPermission then treats null as no chat permission.
     */
    private var meetingPermission: AMSDKMeetingPermission? = null
    /**
     * Caches the callback that mediaDeviceChangeCallBack builds on first read, so every later read
     * returns the same object.
     */
    private var audioOutputCallBack: AMSDKMediaDeviceChangeCallback? = null

    /**
     * 入会：用入会配置构建会议参数并加入，已在会中则不再加入
     */
    fun joinMeeting(context: Context, disableCamera: Boolean) {
        // Guards against starting a second SDK meeting when a reused presenter is asked to join
        // again.
        if (isMeetingJoined()) {
            return
        }
        // Without a detail config, nothing is started and no callback is told.
        val detailConfig = joinConfig.meetingDetailConfig ?: return
        val appContext = context.applicationContext
        // The camera opens only if video is supported, the config opens it by default and the
        // caller doesn't disable it; enableVideo true, openCameraDefault true, disableCamera true
        // gives false. In save-traffic mode no video is received by default.
        val builder = AMSDKMeetingConfig.Builder(appContext, detailConfig.meetingUUID)
            .setMemberUuid(detailConfig.memberUUID)
            .setUserId(joinConfig.userId)
            .setAppId(detailConfig.meetingAppId)
            .setUserName(joinConfig.userName)
            .setMeetingToken(detailConfig.meetingToken)
            .setMeetingCode(joinConfig.meetingCode)
            .setMeetingDomain(detailConfig.meetingDomain)
            .setSecurityTransport(joinConfig.securityTransport)
            .setSupportVideo(joinConfig.enableVideo)
            .setOpenCameraDefault(joinConfig.enableVideo && joinConfig.openCameraDefault && !disableCamera)
            .setDefaultMuteAudio(joinConfig.muteAudioDefault)
            .setOpenSpeakerDefault(joinConfig.openSpeakerDefault)
            .setReceiveVideoDefault(joinConfig.enableVideo && !joinConfig.enableSaveTrafficMode)
            .setEglBase(getEglBase())
        // Extension entries are passed to the SDK unchanged, as extra params.
        joinConfig.configExtension?.forEach { (key, value) -> builder.addExtraParams(key, value) }
        // Seeded before the meeting starts so the page and grid begin in the configured traffic
        // mode.
        saveTrafficStatus = joinConfig.enableSaveTrafficMode
        val manager = startMeeting(context, builder)
        AMUISessionManager.curManager = manager
        // From here on, host events reach hostCallBack.
        manager.hostManager.setHostCallBack(hostCallBack)
        AMUIMeetingAliveService.startService(appContext, meetingDetail?.subject)
        // finishMeeting and onMeetingFinish unregister this listener, so background camera
        // handling lasts only for the meeting.
        AMUIAppStateManager.getInstance().registerMonitor(appStateListener)
    }

    /**
     * Captured when the app goes to the background and handed to the view when it comes back.
     */
    private var videoOnBeforeBackground = false

    /**
     * The camera can't be used in the background: it is turned off there, and the page decides
     * on return whether to turn it back on.
     */
    private val appStateListener = object : AMUIAppStateManager.AMUIAbsAppStateListener() {
        override fun onActivityStop(activity: Activity, fromFrontToBack: Boolean) {
            // Only a real front-to-back move during a joined meeting counts; other stops leave the
            // camera as it is.
            if (!fromFrontToBack || !isMeetingJoined()) return
            val publisher = publisherClient ?: return
            // Recorded before the camera is switched off. A camera that was already off stays
            // false, so the view is not asked to restore it.
            videoOnBeforeBackground = publisher.isVideoOn
            if (videoOnBeforeBackground) publisher.enableVideo(false, null)
        }

        override fun onActivityStart(activity: Activity, fromBackToFront: Boolean) {
            // The presenter doesn't turn the camera back on itself. The view gets the traffic mode
            // and the earlier video state and decides.
            if (fromBackToFront && isMeetingJoined()) {
                getView()?.onBackgroundToForeground(saveTrafficStatus, videoOnBeforeBackground)
            }
        }
    }

    /**
     * Built on the first read and cached in audioOutputCallBack. That first read throws
     * IllegalStateException if AliMeetingUIManager.appContext is still null; later reads skip the
     * check.
     */
    override val mediaDeviceChangeCallBack: AMSDKMediaDeviceChangeCallback
        get() = audioOutputCallBack ?: object : MediaDeviceChangeCallbackTemplate(
            AliMeetingUIManager.appContext ?: throw IllegalStateException("no app context")
        ) {
            override fun onAudioOutputChanged(audioDeviceType: AMUIAudioDeviceType, firstTime: Boolean) {
                // The device callback may arrive off the main thread, so the view call is moved to
                // the main thread.
                onMain { getView()?.onAudioOutputChanged(audioDeviceType, firstTime) }
            }
        }.also { audioOutputCallBack = it }

    fun isSharingScreen(): Boolean = meetingManager?.isSharingScreen ?: false

    fun isSaveTrafficOpen(): Boolean = saveTrafficStatus

    fun enableCamera(enable: Boolean) {
        // With no local publisher, nothing changes and no status event is posted.
        val publisher = publisherClient ?: return
        publisher.enableVideo(enable, null)
        // The bus gets the requested state, not a confirmed one, because enableVideo is given no
        // callback.
        AMUIEventManager.instance()?.postLocalVideoStatus(enable)
    }

    fun enableAudio(enable: Boolean) {
        // Audio on maps to unmute: enable true calls muteAudio(false).
        muteAudio(!enable)
    }

    fun startShareScreen(intent: Intent) {
        meetingManager?.startShareScreen(intent)
    }

    fun stopShareScreen() {
        meetingManager?.stopShareScreen()
    }

    /**
     * 已共享的时长（毫秒），未在共享时为null
     */
    fun screenSharingTime(): Long? =
        if (isSharingScreen() && shareStartTime > 0) System.currentTimeMillis() - shareStartTime else null

    fun switchSaveTraffic(on: Boolean, source: String) {
        // Stored first so isSaveTrafficOpen answers with the new value. The tracking event then
        // records it as the string "true" or "false".
        saveTrafficStatus = on
        gridClients.changeSaveTrafficStatus(on)
        onModulePageEvent("Page_MeetingDetail", "SwitchSaveTraffic", mapOf("open" to on.toString(), "source" to source))
    }

    fun switchBeautify(open: Boolean) {
        meetingManager?.openBeautifier(open)
        // The view is told the requested state even when there is no manager and nothing changed.
        getView()?.onBeautifyStatusChanged(open)
    }

    fun isBeautifyOpen(): Boolean = meetingManager?.isBeautifierOpened ?: false

    fun isBeautifyEnable(): Boolean = meetingManager?.isBeautifierAvailable ?: false

    /**
     * 主持人锁定/解锁会议
     */
    fun switchMeetingLockStatus(pageName: String, callBack: AMSDKActionCallBack) {
        // With no manager, neither of the caller's callbacks is ever invoked.
        val manager = meetingManager ?: return
        // Read before the request, so the action flips it. An unlocked meeting calls lockMeeting,
        // and on success true is posted.
        val locked = manager.isMeetingLocked
        onModulePageEvent(pageName, if (locked) "UnlockMeeting" else "LockMeeting")
        // Moves the SDK's result onto the main thread before the bus and the caller see it.
        val wrapper = object : AMSDKActionCallBack {
            override fun onSuccess() {
                onMain {
                    AMUIEventManager.instance()?.postMeetingLockStatus(!locked)
                    callBack.onSuccess()
                }
            }

            override fun onFailed(errCode: String, errorMsg: String?) {
                onMain { callBack.onFailed(errCode, errorMsg) }
            }
        }
        if (locked) manager.hostManager.unlockMeeting(wrapper) else manager.hostManager.lockMeeting(wrapper)
    }

    /**
     * Chat is allowed when the config permits direct chat, or when the latest meeting permission
     * grants it; a null permission counts as no grant.
     */
    fun hasMeetingChatPermission(): Boolean =
        AMUIConfigCenter.checkCouldChatDirectly() || meetingPermission?.chat == true

    /**
     * 入会过程中取消
     */
    fun hangup() {
        leaveMeeting()
    }

    fun leaveMeeting() {
        // Stops the ticking before asking the SDK to leave.
        stopMeetingTimer()
        meetingManager?.leaveMeeting()
    }

    fun finishMeeting() {
        stopMeetingTimer()
        // The SDK ends a finished meeting without a finish or share status callback: a running
        // screen share's service is stopped here, as onMeetingFinish does for a meeting that ends.
        if (shareStartTime > 0) AliMeetingUIManager.appContext?.let { AMUIScreenShareService.stopService(it) }
        // Its keep-alive service is stopped by AMUISessionManager.onUserEndMeeting, which both
        // finish paths call next.
        AMUIAppStateManager.getInstance().unregisterMonitor(appStateListener)
        // The SDK is asked to end the meeting only after the local timer, share service and
        // listener are cleaned up.
        meetingManager?.finishMeeting()
    }

    private fun startMeetingTimer() {
        // Cancels any earlier tick so a repeated join never runs two timers.
        stopMeetingTimer()
        joinedTime = System.currentTimeMillis()
        tickMeetingTimer()
    }

    private fun tickMeetingTimer() {
        // The view is shown whole seconds, because integer division floors: 2500 ms after joining
        // shows 2.
        getView()?.updateMeetingTime((System.currentTimeMillis() - joinedTime) / 1000)
        // Each tick schedules the next, about one second later, so stopMeetingTimer only has to
        // cancel the pending one. Ticks continue while no view is attached.
        meetingTimer = scheduleMain({ tickMeetingTimer() }, 1000L)
    }

    private fun stopMeetingTimer() {
        meetingTimer?.cancel()
        meetingTimer = null
    }

    /**
     * 入会后检查会议权限：主持人关闭了开麦/开摄像头时，关掉本端并提示
     */
    private fun checkMeetingPermission() {
        // With no manager, the check is skipped.
        val hostManager = meetingManager?.hostManager ?: return
        hostManager.getMeetingPermission(object : AMSDKMeetingPermissionCallBack {
            override fun onSuccess(permission: AMSDKMeetingPermission) {
                onMain {
                    // Stored and posted before the host check, so chat permission and bus
                    // listeners update for every user, hosts included.
                    meetingPermission = permission
                    AMUIEventManager.instance()?.postMeetingPermission(permission)
                    // Enforcement is skipped when the host feature is off, or when the local user
                    // holds host permission.
                    if (!AMUIConfigCenter.isHostEnabled() || AMUIConfigCenter.hasHostPermission()) {
                        return@onMain
                    }
                    val publisher = publisherClient ?: return@onMain
                    // Only a device that is on and now denied is closed. With unMuteAudio false,
                    // the mic on and the camera off, only the mic closes and the view gets (true,
                    // false).
                    val audioDenied = !permission.unMuteAudio && publisher.isAudioOn
                    val videoDenied = !permission.unMuteVideo && publisher.isVideoOn
                    if (audioDenied) enableAudio(false)
                    if (videoDenied) enableCamera(false)
                    // The view is told only when something was actually closed.
                    if (audioDenied || videoDenied) {
                        getView()?.onPermissionDeniedByHost(audioDenied, videoDenied)
                    }
                }
            }

            override fun onFailed(code: String, errMsg: String?) {
                // On failure, meetingPermission keeps its previous value.
                AMUISDKLogger.w(this@AMUIMeetingDetailPresenter, TAG, "getMeetingPermission failed, $code $errMsg")
            }
        })
    }

    private fun onMain(action: () -> Unit) {
        // On the main thread the action runs before onMain returns; from any other thread it is
        // posted to run later.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else scheduleMain(action)
    }

    private val hostCallBack = object : AMSDKHostCallBack {
        override fun onClientPermissionChanged(client: AMSDKMeetingClient, permission: AMSDKPermission, granted: Boolean) {
            onMain {
                // Only permission changes for the local user reach the view; other members'
                // changes are dropped here.
                if (client.isPublisher) {
                    getView()?.onClientPermissionChanged(permission, granted)
                }
            }
        }

        override fun onMeetingPermissionChanged(permission: AMSDKMeetingPermission, changedItems: List<AMSDKPermission>) {
            onMain {
                meetingPermission = permission
                AMUIEventManager.instance()?.postMeetingPermission(permission)
            }
        }

        override fun onHostChanged(client: AMSDKMeetingClient) {
            onMain { AMUIEventManager.instance()?.postHostStatusChange(client) }
        }

        override fun onHostJoined(client: AMSDKMeetingClient) {
            onMain {
                getView()?.onHostJoined(client)
                // Re-reads the meeting permission so the host's settings are applied to the local
                // mic and camera.
                checkMeetingPermission()
            }
        }

        override fun onPermissionRequested(client: AMSDKMeetingClient, permission: AMSDKPermission, timeStamp: Long) {
            onMain {
                // Nothing happens if no permission manager instance exists.
                AMUIClientPermissionManager.instance()
                    ?.onReceivePermissionApply(AMUIPermissionApplyItem(client, permission, timeStamp))
            }
        }

        override fun onMeetingLockStatusChanged(lockStatus: Boolean) {
            onMain {
                AMUIEventManager.instance()?.postMeetingLockStatus(lockStatus)
                getView()?.onMeetingLockStatusChanged(lockStatus)
            }
        }
    }

    /**
     * 把会议回调翻译成详情页的回调，并分发会中事件
     */
    private val meetingView = object : AMUIIMeetingView {
        override fun onMeetingJoined() {
            onMain {
                // Order: session and chat state first, then the timer and view, then the local
                // video state on the bus, and last the permission check, which may close the mic
                // or camera.
                AMUISessionManager.onMeetingJoined()
                AMUIChatMsgManager.instance()?.onMeetingJoined(joinConfig.meetingDetailConfig?.meetingUUID)
                startMeetingTimer()
                getView()?.onMeetingJoined()
                // With no publisher, the posted video state is false.
                AMUIEventManager.instance()?.postLocalVideoStatus(publisherClient?.isVideoOn ?: false)
                checkMeetingPermission()
            }
        }

        override fun onError(code: AMSDKErrorCode, reason: String?) {
            onMain {
                stopMeetingTimer()
                // The view is told whether the error was a full room, the case where
                // pstnJoinPhoneNum offers a dial-in.
                getView()?.onError(reason, code == AMSDKErrorCode.MEDIA_ROOM_FULL)
            }
        }

        override fun finishView() {
            onMain { getView()?.finishView() }
        }

        override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) {
            onMain {
                stopMeetingTimer()
                AMUIAppStateManager.getInstance().unregisterMonitor(appStateListener)
                // An empty UUID is posted when there is no detail config.
                AMUIEventManager.instance()?.postMeetingFinish(joinConfig.meetingDetailConfig?.meetingUUID ?: "")
                AliMeetingUIManager.appContext?.let { AMUIMeetingAliveService.stopService(it) }
                // The screen-share service is stopped only if a share was running, as
                // shareStartTime shows.
                if (shareStartTime > 0) AliMeetingUIManager.appContext?.let { AMUIScreenShareService.stopService(it) }
                // Only a self hang-up or a normal quit counts as the user's own action; every
                // other finish code reports false.
                val userAction = code == AMSDKFinishCode.HANGUP_BY_SELF || code == AMSDKFinishCode.NORMAL_QUIT
                getView()?.onMeetingFinish(reason, userAction)
            }
        }

        override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
            onMain { getView()?.onStreamStatusChange(client, streamActive) }
        }

        override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent, onlineCount: Int, offlineCount: Int) {
            onMain {
                // Every status change goes to the bus. A change to the local user's video also
                // posts the local video state.
                AMUIEventManager.instance()?.postClientStatus(client, event)
                if (client.isPublisher && event == AMSDKStatusEvent.STATUS_VIDEO) {
                    AMUIEventManager.instance()?.postLocalVideoStatus(client.isVideoOn)
                }
                // Online changes go to the view along with the member counts; every other event
                // goes without them.
                if (event == AMSDKStatusEvent.STATUS_ONLINE) {
                    getView()?.onClientOnlineStatusChange(client, event, onlineCount, offlineCount)
                } else {
                    getView()?.onClientStatusChange(client, event)
                }
            }
        }

        override fun onShareScreenStatusChange(status: AMSDKShareScreenStatus) {
            onMain {
                // Any status other than STARTED resets the start time to 0, but only STOPPED also
                // stops the screen-share service.
                shareStartTime = if (status == AMSDKShareScreenStatus.STARTED) System.currentTimeMillis() else 0L
                if (status == AMSDKShareScreenStatus.STOPPED) {
                    AliMeetingUIManager.appContext?.let { AMUIScreenShareService.stopService(it) }
                }
                getView()?.onShareScreenStatusChange(status)
            }
        }

        override fun onClientListChange(list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent, onlineCount: Int, offlineCount: Int) {
            onMain {
                AMUIEventManager.instance()?.postClientListChange(event, list)
                getView()?.onClientListChange(list, event, onlineCount, offlineCount)
            }
        }

        override fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) {
            onMain {
                // Messages whose sender is not in the meeting any more are dropped.
                val sender = client ?: msg.originMemberUUID?.let { meetingManager?.getClient(it) } ?: return@onMain
                // A client the SDK passes directly takes precedence over a lookup by
                // originMemberUUID.
                getView()?.onChatMessage(msg, sender)
            }
        }

        override fun onShareScreenError(code: String, msg: String?) {
            // Share errors are only logged; the view is not told.
            AMUISDKLogger.w(this@AMUIMeetingDetailPresenter, TAG, "share screen error $code $msg")
        }

        override fun onReceiveAudioMuteRequest(requester: AMSDKMeetingClient, mute: Boolean) {
            // Only a request to unmute needs the user's consent.
            if (!mute) {
                // A new receiver is created for each unmute request.
                onMain { AMUIDefaultUnMuteEventReceiver().onChanged(requester) }
            }
        }
    }

    /**
     * Hands the base presenter this object as the receiver of the SDK's meeting callbacks.
     */
    override fun getMeetingView(): AMUIIMeetingView = meetingView
}
