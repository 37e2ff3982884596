/*
 * The audio output in use: Bluetooth, wired headset, speakerphone or earpiece.
 */
package com.alibaba.alimeeting.uisdk.detail

/**
 * 当前音频输出设备
 */
enum class AMUIAudioDeviceType {
    BLUETOOTH,
    WIRED_HEADSET,
    SPEAKER_PHONE,
    EARPIECE
}
