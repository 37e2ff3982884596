/*
 * Audio output target: unspecified, loudspeaker, or earpiece receiver.
 */
package com.obravex.meeting.api.device

enum class AMSDKAudioOutputDevicePort {
    UNSPECIFIED,
    SPEAKER,
    RECEIVER
}
