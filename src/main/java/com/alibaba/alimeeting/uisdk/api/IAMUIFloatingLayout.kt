package com.alibaba.alimeeting.uisdk.api

import android.view.View

import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * 悬浮窗布局
 */
interface IAMUIFloatingLayout {
    // id 可用于区分具体的悬浮窗，以便管理
    fun getFloatingId(): String

    /**
     * 响应的视图容器
     */
    fun contentView(): View

    /**
     * 被展示的客户端
     */
    open fun showingClient(): AMSDKMeetingClient? = null

    /**
     * 悬浮窗在最边框的关闭按钮是否可以悬浮在app之外
     * @return true 允许悬浮在app之外
     */
    open fun enableFloatingOutSide(): Boolean = false

    /**
     * 在该方式里开始渲染
     */
    fun startShow(floatingSize: AMUIFloatingShowConfig)

    /**
     * 结束渲染
     */
    fun release()
}
