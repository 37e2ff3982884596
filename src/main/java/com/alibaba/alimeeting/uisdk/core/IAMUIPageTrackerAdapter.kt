package com.alibaba.alimeeting.uisdk.core

/**
 * Only onPageStart and onPageEnd must be implemented. The event callbacks default to doing
 * nothing, so implementers override just the events they track.
 */
interface IAMUIPageTrackerAdapter {
    /**
     * 页面开始
     *
     * @param pageName 页面名
     */
    fun onPageStart(context: Any?, pageName: String)

    /**
     * 页面结束
     *
     * @param pageName 页面名
     */
    fun onPageEnd(context: Any?, pageName: String)

    /**
     * 模块事件
     *
     * @param module 模块名
     * @param event 事件
     * @param params 事件参数
     */
    @Suppress("UNUSED_PARAMETER")
    fun onPageEvent(
        module: String,
        event: String,
        params: Map<String, String>? = null
    ) = Unit

    /**
     * 模块自定义事件
     */
    @Suppress("UNUSED_PARAMETER")
    fun onCustomEvent(
        module: String,
        event: String,
        params: HashMap<String, String>? = null
    ) = Unit

    /**
     * 会议关键事件
     */
    @Suppress("UNUSED_PARAMETER")
    fun onMeetingKeyEvent(module: String, event: String) = Unit
}
