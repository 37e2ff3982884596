/*
 * Callback contract that reports each time the soft keyboard appears or disappears.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

/**
 * 软键盘显示/隐藏监听
 */
interface AMUIKeyBoardStatusObserver {
    fun onKeyboardStatusChanged(showing: Boolean)
}
