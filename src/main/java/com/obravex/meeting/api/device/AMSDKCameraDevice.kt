/*
 * Describes a camera, with its base type fixed to video input, its transport defaulting to
 * built-in and its facing defaulting to UNSPECIFIED.
 */
package com.obravex.meeting.api.device

class AMSDKCameraDevice(
    deviceId: String,
    deviceName: String,
    transportType: AMSDKMediaDeviceTransportType = AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BUILT_IN,
    val facing: AMSDKCameraDeviceFacing = AMSDKCameraDeviceFacing.UNSPECIFIED
) : AMSDKMediaDevice(deviceId, deviceName, AMSDKMediaDeviceType.TYPE_VIDEO_INPUT, transportType)
