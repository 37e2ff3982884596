/*
 * Forwards a click to delegate only when more than clickInterval ms have passed since the last
 * forwarded click.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.view.View

internal class AMUIBounceClickDelegate constructor(
    var delegate: View.OnClickListener?,
    private val clickInterval: Long
) : View.OnClickListener {
    private var lastClickTimeStamp: Long = 0

    override fun onClick(v: View?) {
        val now = System.currentTimeMillis()
        // Dropped clicks leave the stamp unchanged: with interval 500 and last 1000, a click at
        // 1400 is dropped and one at 1501 passes.
        if (now - lastClickTimeStamp > clickInterval) {
            lastClickTimeStamp = now
            delegate?.onClick(v)
        }
    }
}
