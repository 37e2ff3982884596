/*
 * Camera direction: front, back, or unspecified.
 */
package com.obravex.meeting.api.device

enum class AMSDKCameraDeviceFacing {
    UNSPECIFIED,
    FACING_FRONT,
    FACING_BACK
}
