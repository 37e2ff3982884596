package com.obravex.meeting.api.device

/**
 * onMediaDeviceChange reports both additions and removals, told apart only by isAdd.
 */
interface AMSDKMediaDeviceChangeCallback {
    /**
     * 设备变化监听，包括添加或移除
     *
     * @param isAdd  是否是添加
     * @param device 变化的设备
     */
    fun onMediaDeviceChange(isAdd: Boolean, device: AMSDKMediaDevice)

    /**
     * 音频输出设备变化监听
     *
     * @param device
     */
    fun onAudioOutputDeviceChanged(device: AMSDKMediaDevice)

    /**
     * 视频输入设备变化监听
     *
     * @param device
     */
    fun onVideoInputDeviceChanged(device: AMSDKMediaDevice)
}
