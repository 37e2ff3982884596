package com.alibaba.alimeeting.uisdk.detail.utils

import android.view.View
import android.view.animation.Animation

internal class HideAnimListenerImpl(
    var views: View?,
    var action: (() -> Unit)? = null
) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {
    }

    /**
     * Hides the view and runs the action once, then drops both references so later end calls do
     * nothing.
     */
    override fun onAnimationEnd(animation: Animation?) {
        views?.visibility = View.GONE
        action?.invoke()
        action = null
        views = null
    }

    override fun onAnimationStart(animation: Animation?) {

    }

}
