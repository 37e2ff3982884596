/*
 * Reports the first drawn frame and later changes of frame size or rotation.
 */
package com.obravex.meeting.api.render

/**
 * 渲染事件回调
 */
interface AMSDKRendererEvents {
    fun onFirstFrameRendered()

    fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
}
