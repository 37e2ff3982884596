/*
 * Holds a device's id, name, type and transport, which defaults to built-in; the subclasses fix
 * the type.
 */
package com.obravex.meeting.api.device

open class AMSDKMediaDevice(
    val deviceId: String,
    val deviceName: String,
    val deviceType: AMSDKMediaDeviceType,
    val transportType: AMSDKMediaDeviceTransportType = AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BUILT_IN
)
