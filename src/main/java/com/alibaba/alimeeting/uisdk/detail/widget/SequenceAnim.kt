/*
 * Start and stop contract for frame animations; stop may set a final frame and free bitmaps.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

interface SequenceAnim {

    fun start()

    fun stop(stopRes: Int? = null, recyclerBitmap : Boolean = true)
}
