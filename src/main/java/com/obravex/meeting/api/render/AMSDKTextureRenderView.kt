/*
 * Wraps the media SDK's TextureView renderer for the meeting API: init unwraps the AMSDKEglBase
 * and routes render events through a delegate, setScalingType converts both scaling types to the
 * SDK's, and release detaches the delegate before the base renderer is released.
 */
package com.obravex.meeting.api.render

import android.content.Context
import com.obravex.mediasdk.render.AMRTCTextureRenderView

/**
 * 基于 TextureView 的视频画布
 */
class AMSDKTextureRenderView(context: Context, resourceName: String) :
    AMRTCTextureRenderView(context, resourceName), AMSDKVideoCanvas {

    private var eventsDelegate: AMSDKRendererEventsDelegate? = null

    /**
     * events 只在 release 之前收到回调
     */
    fun init(eglBase: AMSDKEglBase, events: AMSDKRendererEvents?) {
        eventsDelegate = AMSDKRendererEventsDelegate(events)
        init(eglBase.getRtcEglBase(), eventsDelegate)
    }

    fun setScalingType(matchOrientation: AMSDKScalingType, mismatchOrientation: AMSDKScalingType) {
        setScalingType(matchOrientation.rtcScalingType, mismatchOrientation.rtcScalingType)
    }

    override fun release() {
        eventsDelegate?.release()
        super.release()
    }
}
