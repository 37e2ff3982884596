/*
 * Broadcast receiver that, on each configuration-change broadcast, copies whether the screen is
 * now landscape into the floating window manager's shared isScreenLandSpace flag.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.floating

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration

/**
 * 屏幕旋转时更新悬浮窗的横竖屏状态
 */
class AMUIConfigChangeBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, leaves the flag unchanged.
        if (intent?.action == Intent.ACTION_CONFIGURATION_CHANGED) {
            AMUIFloatingWindowManager.isScreenLandSpace =
                context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }
    }
}
