/*
 * Adapts AMRTCRenderEvents by forwarding each callback to a held AMSDKRendererEvents listener
 * until release drops it.
 */
package com.obravex.meeting.api.render

import com.obravex.mediasdk.render.AMRTCRenderEvents

class AMSDKRendererEventsDelegate(private var events: AMSDKRendererEvents?) : AMRTCRenderEvents {

    fun release() {
        // Afterwards both callbacks are silently ignored.
        events = null
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        events?.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
    }

    override fun onFirstFrameRendered() {
        events?.onFirstFrameRendered()
    }

}
