/*
 * Adds short enter and exit animations to nullable Views and toggles RecyclerView item animations.
 * The enter functions start the motion and set the view VISIBLE at once, while the exit functions
 * pass the view to HideAnimListenerImpl and leave visibility unchanged themselves. Every animation
 * uses fillAfter = false, so the view ends at its layout position; slideTopIn alone takes a
 * caller-chosen duration, defaulting to the 200 ms DURATION.
 */
package com.alibaba.alimeeting.uisdk.detail.utils

import android.graphics.Rect
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.TranslateAnimation

import androidx.recyclerview.widget.RecyclerView

private const val DURATION = 200L

/**
 *  Slide to show  | top in
 **/

fun View?.slideTopIn(duration: Long = DURATION) {
    if (this == null) return
    // Starts one full height above its final place; a view not yet laid out has height 0 and does
    // not move.
    val translateAnimation = TranslateAnimation(0f, 0f, -this.height.toFloat(), 0f)

    translateAnimation.duration = duration
    translateAnimation.fillAfter = false

    this.startAnimation(translateAnimation)
    this.visibility = View.VISIBLE
}

/**
 *  Slide to show  | bottom in
 **/

fun View?.slideBottomIn() {
    if (this == null) return
    val translateAnimation = TranslateAnimation(0f, 0f, this.height.toFloat(), 0f)

    translateAnimation.duration = DURATION
    translateAnimation.fillAfter = false

    this.startAnimation(translateAnimation)
    this.visibility = View.VISIBLE
}

fun View?.slideTopOut() {
    if (this == null) return
    val globalVisibleRect = Rect()
    this.getGlobalVisibleRect(globalVisibleRect)

    // Travels up by the bottom of its global visible rect, far enough to leave the top of the
    // window.
    val translateAnimation = TranslateAnimation(0F, 0F, 0F, -globalVisibleRect.bottom.toFloat())
    translateAnimation.duration = DURATION
    translateAnimation.fillAfter = false
    translateAnimation.setAnimationListener(HideAnimListenerImpl(this))
    this.startAnimation(translateAnimation)
}

/**
 * One animation, sized to the lowest bottom edge among the views, is started on all of them so
 * they move together; with no views nothing is started.
 */
fun slideMultiTopOut(vararg views: View) {
    val globalVisibleRect = Rect()
    var maxBottom = 0
    views.forEach {
        it.getGlobalVisibleRect(globalVisibleRect)
        maxBottom = maxBottom.coerceAtLeast(globalVisibleRect.bottom)
    }
    val translateAnimation = TranslateAnimation(0F, 0F, 0F, -maxBottom.toFloat())
    translateAnimation.duration = DURATION
    translateAnimation.fillAfter = false
    // No single view is given here; the action sets every view to GONE instead.
    translateAnimation.setAnimationListener(HideAnimListenerImpl(null, action = {
        views.forEach {
            it.visibility = View.GONE
        }
    }))
    views.forEach {
        it.startAnimation(translateAnimation)
    }
}

fun View?.slideBottomOut() {
    if (this == null) return
    val globalVisibleRect = Rect()
    this.getGlobalVisibleRect(globalVisibleRect)

    // Travels down by the top of its global visible rect.
    val translateAnimation = TranslateAnimation(0F, 0F, 0F, globalVisibleRect.top.toFloat())
    translateAnimation.duration = DURATION
    translateAnimation.fillAfter = false
    translateAnimation.setAnimationListener(HideAnimListenerImpl(this))
    this.startAnimation(translateAnimation)
}

fun View?.fadeInView() {
    if (this == null) return
    val alphaAnim = AlphaAnimation(0f, 1f)
    alphaAnim.duration = DURATION
    alphaAnim.fillAfter = false
    this.startAnimation(alphaAnim)
    this.visibility = View.VISIBLE
}

fun View?.fadeOutView() {
    if (this == null) return
    val alphaAnim = AlphaAnimation(1f, 0f)
    alphaAnim.duration = DURATION
    alphaAnim.fillAfter = false
    alphaAnim.setAnimationListener(HideAnimListenerImpl(this))
    this.startAnimation(alphaAnim)
}

/**
 * Sets all four item-animation durations to 120 ms; a null itemAnimator leaves nothing to change.
 * The return inside apply leaves the whole function.
 */
fun RecyclerView?.enableActionAnim() {
    if (this == null) return
    itemAnimator?.apply {
        // a non-zero move duration means the animations are already on
        if (this.moveDuration != 0L) return
        changeDuration = 120L
        addDuration = 120L
        moveDuration = 120L
        removeDuration = 120L
    }
}

/**
 * Zeroing every duration makes item changes apply without animation; enableActionAnim undoes this.
 */
fun RecyclerView?.disableActionAnim() {
    if (this == null) return
    itemAnimator?.apply {
        // a zero move duration means the animations are already off
        if (this.moveDuration == 0L) return
        changeDuration = 0L
        addDuration = 0L
        moveDuration = 0L
        removeDuration = 0L
    }
}
