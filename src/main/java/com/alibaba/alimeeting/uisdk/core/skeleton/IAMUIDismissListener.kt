/*
 * Callback for a dialog's dismissal; it carries no arguments.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

/**
 * 弹窗关闭监听
 */
interface IAMUIDismissListener {
    fun onDismiss()
}
