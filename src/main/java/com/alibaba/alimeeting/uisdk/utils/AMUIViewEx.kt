/*
 * Gives any View a click setter that wraps the listener in AMUIBounceClickDelegate, with an
 * interval defaulting to 500.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.view.View

/*
 * View点击延时去抖版本
 */
fun View.clickBounce(listener: View.OnClickListener, clickInterval: Long = 500) {
    val delegate = AMUIBounceClickDelegate(listener, clickInterval)
    setOnClickListener(delegate)
}
