/*
 * Hides a view by setting it GONE when an animation ends, then runs the optional action and clears
 * both references, so any later end callback does nothing.
 */
package com.alibaba.alimeeting.uisdk.detail.utils

import android.view.View
import android.view.animation.Animation

internal class HideAnimListenerImpl(
    var view: View?,
    var action: (() -> Unit)? = null
) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        view?.visibility = View.GONE
        action?.invoke()
        action = null
        view = null
    }

    override fun onAnimationStart(animation: Animation?) {

    }

}
