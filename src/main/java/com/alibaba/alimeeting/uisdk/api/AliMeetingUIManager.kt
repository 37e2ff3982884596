/*
 * Singleton entry point to the meeting UI SDK: it holds the application context plus the optional
 * UI controller and page tracker that the host app sets, and it starts meetings. initManager runs
 * the notification, app-state and permission setup once, guarded by a flag. joinMeeting checks the
 * join config, sets up monitoring and logging, saves the application context, calls initManager,
 * then passes control to AMUISessionManager. IAMUIMeetingUIController is the hook class the host
 * subclasses; its defaults return false or null, or they delegate floating-window layout to the
 * floating helpers.
 */
package com.alibaba.alimeeting.uisdk.api

import android.app.Application
import android.content.Context
import android.graphics.Point
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIMemberListController
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.IAMUIPageTrackerAdapter
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingDragHelper
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIVideoFloatingLayout
import com.alibaba.alimeeting.uisdk.keepalive.AMUIMeetingNotificationUtils
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingLoggerPrinterImpl
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.permission.PermissionUtil

/**
 * AliMeeting UI SDK 管理中心
 */
object AliMeetingUIManager {

    @JvmStatic
    val sdkVersion = "1.1.0.5"

    /**
     * Null until the first joinMeeting call, which stores context.applicationContext here.
     */
    @JvmStatic
    var appContext: Context? = null

    /**
     * 接入层实现 UI 交互事件监听，可通过 uiController 自定义部分 UI 形态，默认置空，
     * UISDK 默认展示
     */
    @JvmStatic
    var uiController: IAMUIMeetingUIController? = null

    /**
     * 页面埋点监听
     */
    @JvmStatic
    var pageTracker: IAMUIPageTrackerAdapter? = null

    // Kotlin callers read these in get-style too; the JVM names keep them apart from the getters.
    @JvmName("appContextOf")
    internal fun getAppContext() = appContext
    @JvmName("uiControllerOf")
    internal fun getUiController() = uiController
    @JvmName("pageTrackerOf")
    internal fun getPageTracker() = pageTracker

    /**
     * Set to true only after all three init calls in initManager return, so a call that throws
     * partway leaves it false and the next call runs every step again.
     */
    private var isInit = false

    @JvmStatic
    fun initManager(context: Application) {
        // Second and later calls return here, so an Application passed later is ignored.
        if (isInit) return
        AMUIMeetingNotificationUtils.init(context)
        AMUIAppStateManager.getInstance().init(context)
        PermissionUtil.initialize(context)
        isInit = true
    }

    /**
     * 用户可通过重写 [IAMUIMeetingUIController.createFloatingView] 的方式由外部接管悬浮窗的生命周期
     */
    abstract class IAMUIMeetingUIController {
        /**
         * Returns false by default, as most Boolean hooks in this class do; the loadAvatar doc
         * says false keeps the UISDK's default handling.
         */
        open fun openFeedBack(meetingUuid: String, memberUuid: String, feedBackUrl: String): Boolean {
            return false
        }

        /**
         * 启动评价会议
         *
         * @param meetingUuid   中台会议唯一uuid标识，区别于会议码
         * @param memberUuid     成员id
         * @param rateLink     评价会议跳转链接
         */
        open fun startRateMeeting(meetingUuid: String, memberUuid: String, rateLink: String?, maxOnlineClients: Int): Boolean {
            return false
        }

        /**
         * 评价会议配置通知，sdk收到了会议评价配置，用于评价会议入口逻辑的判断
         */
        open fun onRateMeetingConfigChanged(enableRateMeeting: Boolean) {

        }

        /**
         *
         * 返回 FALSE 表示UISDK默认会展示头像；TRUE 表示完全由外部控制头像的展示
         */
        open fun loadAvatar(view: AMUIAvatarLayout, url: String?, client: AMSDKMeetingClient, userName: String?): Boolean {
            return false
        }

        /**
         * 对外提供点击成员显示名片功能
         */
        open fun hasClientProfileDetail(client: AMSDKMeetingClient): Boolean {
            return false
        }

        open fun showClientProfile(client: AMSDKMeetingClient) {

        }

        open fun loadMeetingChat(view: View, activity: FragmentActivity, chatPermissionGranted: Boolean): Boolean {
            return false
        }

        open fun showMeetingDetail(view: View, activity: FragmentActivity, detail: AMUIMeetingDetail?): Boolean {
            return false
        }

        /**
         * 处理邀请功能的交互，TRUE 表示完全由外部处理
         *
         * @param view 邀请按钮
         * @param activity 会议详情页面
         * @param detail 中台返回的会议详情信息
         */
        open fun onInviteAction(view: View, activity: FragmentActivity, detail: AMUIMeetingDetail?): Boolean {
            return false
        }

        /**
         * 返回IAMUIFloatingLayout对象即开启悬浮窗功能，并且由外部管理悬浮窗生命周期
         * 目前SDK只提供视频小窗的布局参见[com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIVideoFloatingLayout]
         *
         * @param context 提供context的上下文
         */
        open fun createFloatingView(context: Context): IAMUIFloatingLayout? {
            // Returning a layout turns the floating window on, with its lifecycle handled outside
            // the SDK; an override that returns null gives no floating layout.
            return AMUIVideoFloatingLayout(context)
        }

        /**
         * 检测悬浮窗的位置，调用方重写可以调整屏幕上悬浮窗的位置
         *
         * @param context [FragmentActivity]
         * @param floatingEdgeInsets 系统已经计算好的默认安全边距
         * @param showDetail 悬浮窗UI展示的配置，具体悬浮窗的实现可以具体参数的使用可以参考首页的[AMUIVideoFloatingLayout]
         * @param suggestX 当前悬浮窗的坐标
         * @param suggestY 当前悬浮窗的坐标
         * @param screenWidth 页面宽度，去掉状态栏高度
         * @param screenHeight 页面高度，去掉状态栏高度
         * @param adsorb 是否吸附
         */
        open fun checkFloatingViewPosition(
            context: Context,
            floatingEdgeInsets: AMUIEdgeInsets,
            showDetail: AMUIFloatingShowConfig,
            suggestX: Int,
            suggestY: Int,
            screenWidth: Int,
            screenHeight: Int,
            adsorb: Boolean = false
        ): Point {
            // Passes every argument unchanged to the drag helper, so an override can call super
            // and then adjust the returned Point.
            return AMUIFloatingDragHelper.checkFloatingViewPositionInternal(context, floatingEdgeInsets, showDetail, suggestX, suggestY, screenWidth, screenHeight, adsorb)
        }

        open fun getFloatingViewShowConfig(context: Context, floatingType: AMUIFloatingType): AMUIFloatingShowConfig {
            // Passes null as the second argument to the manager's default config builder.
            return AMUIFloatingWindowManager.defaultFloatingViewShowConfig(context, null, floatingType)
        }

        open fun getFloatingEdgeInsets(floatingType: AMUIFloatingType): AMUIEdgeInsets {
            return AMUIFloatingWindowManager.defaultFloatingEdgeInsets(floatingType)
        }

        /**
         * @suppress
         * 成员列表控制器
         */
        open fun getMemberListController(): IAMUIMemberListController? {
            // Null means the host supplies no member-list controller.
            return null
        }
    }

    /**
     * 获取当前管理的SDK Manager
     */
    @JvmStatic
    fun getCurrentManager(): AMSDKMeetingManager? {
        // Null when the session manager has no current manager.
        return AMUISessionManager.getCurManager()
    }

    @JvmStatic
    fun joinMeeting(context: Context, config: AMUIMeetingJoinConfig) {
        // The elvis throw stops the join before any monitoring, logging or context setup runs if
        // no meeting detail config was given.
        config.meetingDetailConfig
                ?: throw AMUIMeetingException("加入会议失败，未设置会议详情，请通过 AMUIMeetingJoinConfig.Builder#setMeetingDetailConfig 提供，适用场景：入会之前已经获取到会议详情信息")
        //打点初始化
        val loggerPrinter = config.configExtension?.get("loggerPrinter") as? AMSDKLoggerPrinter ?: AMUIMeetingLoggerPrinterImpl()
        try {
            AMSDKMonitor.initBeforeJoinMeeting(config.meetingCode, config.meetingDetailConfig?.meetingUUID, config.meetingDetailConfig?.memberUUID, config.meetingDetailConfig?.meetingAppId,
                    config.userId, config.userName, config.meetingDetailConfig?.slsInfo, loggerPrinter)
            // Keeps the application context instead of the caller's context, so the object holds
            // no Activity between meetings.
            appContext = context.applicationContext
            // initManager runs only when the application context is an Application; otherwise
            // notification, app-state and permission setup are skipped.
            if (appContext is Application) {
                initManager(appContext as Application)
            }
            AMUISDKLogger.initPrinter(config.loggerLevel, config.loggerPrinter, config.appVersion, config.appIdentifier)
            AMUISessionManager.initScreenSize(context)
            AMUISDKLogger.recordProcess("meeting.ui.startJoin")
        } catch (e: Exception) {
            e.printStackTrace()
            throw AMUIMeetingException("加入会议失败，初始化出现异常 ", e)
        }
        // Sits outside the try, so exceptions from starting the join reach the caller without
        // being wrapped.
        AMUISessionManager.startJoinMeeting(context, config)
    }

    fun isInMeeting(): Boolean {
        // False when there is no current detail presenter, and otherwise whatever the presenter
        // reports about having joined.
        return AMUISessionManager.getCurDetailPresenter()?.isMeetingJoined() ?: false
    }
}
