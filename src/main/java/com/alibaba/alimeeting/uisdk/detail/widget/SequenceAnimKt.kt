@file:JvmName("SequenceAnimKt")

package com.alibaba.alimeeting.uisdk.detail.widget

import android.widget.ImageView

/**
 * Accepts any object. A non-SequenceAnim only resets the background, and only when stopRes is
 * given.
 */
fun ImageView.stopSequenceAnim(maybeAnim: Any?, stopRes: Int? = null, recyclerBitmap : Boolean = true) {
    // stop anim
    val anim = maybeAnim as? SequenceAnim
    if (anim == null) {
        // 如果此时 不是 frames animation, 我们得负责复位.
        // 而如果是 frames animation, 会帮你管理.
        if (stopRes != null) {
            setBackgroundResource(stopRes)
        }
    } else {
        anim.stop(stopRes, recyclerBitmap)
    }
}
