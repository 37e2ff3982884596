/*
 * Callbacks a full-screen view sends when it exits, is single-tapped, or should hide its controls.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.view.View

interface IAMUIFullScreenListener {
    // 退出全屏模式
    fun onQuitFullScreen(view: View, actionSource: String)
    // 全屏模式的单击事件
    fun onFullScreenSingleTap(view: View)
    // 全屏模式下 建议安全隐藏所有的控制按钮
    fun suggestHideControllers()
}
