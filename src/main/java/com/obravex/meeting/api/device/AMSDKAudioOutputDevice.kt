/*
 * Describes an audio output device, with its base type fixed to audio output and its transport
 * defaulting to built-in, and adds the output port it plays through.
 */
package com.obravex.meeting.api.device

class AMSDKAudioOutputDevice(
    deviceId: String,
    deviceName: String,
    transportType: AMSDKMediaDeviceTransportType = AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BUILT_IN,
    val outputPort: AMSDKAudioOutputDevicePort
) : AMSDKMediaDevice(deviceId, deviceName, AMSDKMediaDeviceType.TYPE_AUDIO_OUTPUT, transportType)
