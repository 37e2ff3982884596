/*
 * Each value carries the media SDK scaling type of the same name in rtcScalingType, which is
 * internal, so code outside the module sees only this enum.
 */
package com.obravex.meeting.api.render

import com.obravex.mediasdk.render.AMRTCRenderEvents

/**
 * 画面缩放方式，与媒体 SDK 的 AMRTCScalingType 一一对应
 */
enum class AMSDKScalingType(internal val rtcScalingType: AMRTCRenderEvents.AMRTCScalingType) {
    SCALE_ASPECT_FIT(AMRTCRenderEvents.AMRTCScalingType.SCALE_ASPECT_FIT),
    SCALE_ASPECT_FILL(AMRTCRenderEvents.AMRTCScalingType.SCALE_ASPECT_FILL),
    SCALE_ASPECT_BALANCED(AMRTCRenderEvents.AMRTCScalingType.SCALE_ASPECT_BALANCED)
}
