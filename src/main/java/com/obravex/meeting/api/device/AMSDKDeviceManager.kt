/*
 * Abstract entry point for local media devices: it turns the speaker on or off, switches cameras,
 * lists devices, picks the audio input and output, sets a file path as the stream source and
 * registers listeners for device changes. The companion lazily builds one shared instance by
 * reflection, loading the implementation class by name and calling its Context constructor.
 * enableAudio and enableCamera are deprecated at ERROR level, so Kotlin calls to them do not
 * compile and must go through the publisher client named in their annotations.
 */
package com.obravex.meeting.api.device

import android.content.Context

abstract class AMSDKDeviceManager {

    companion object {
        @Volatile
        private var deviceManager: AMSDKDeviceManager? = null

        @Synchronized
        @JvmStatic
        fun getManager(context: Context?): AMSDKDeviceManager {
            if (deviceManager == null) {
                synchronized(AMSDKDeviceManager::class.java) {
                    if (deviceManager == null) {
                        // Only the first successful call's context reaches the constructor, and
                        // later contexts are ignored. If the class is absent, lacks a Context
                        // constructor or is not an AMSDKDeviceManager, the reflection or the cast
                        // throws and the field stays null, so the next call tries again.
                        deviceManager = Class.forName("com.obravex.meeting.impl.device.AMSDKDeviceManagerImpl")
                            .getConstructor(Context::class.java)
                            .newInstance(context) as AMSDKDeviceManager
                    }
                }
            }
            // It is non-null here because it was either built above or set by an earlier call.
            return deviceManager!!
        }
    }

    /**
     * 开启音频输入
     * @param enable
     */
    @Deprecated("请通过 AMSDKMeetingManager#getPublisherClient()#muteAudio 进行本地音频操作", ReplaceWith("AMSDKMeetingManager.getPublisherClient().muteAudio(false, AMSDKActionCallBack...)", "com.obravex.meeting.api.member.AMSDKMeetingClient"), level = DeprecationLevel.ERROR)
    abstract fun enableAudio(enable: Boolean)

    /**
     * 开启摄像头
     *
     * @param enable
     */
    @Deprecated("请通过 AMSDKMeetingManager#getPublisherClient()#enableVideo 进行本地音频操作", ReplaceWith("AMSDKMeetingManager.getPublisherClient().enableVideo(false, AMSDKActionCallBack...)", "com.obravex.meeting.api.member.AMSDKMeetingClient"), level = DeprecationLevel.ERROR)
    abstract fun enableCamera(enable: Boolean)

    /**
     * 开启扬声器
     *
     * @param enable
     */
    abstract fun enableSpeaker(enable: Boolean)

    /**
     * 切换摄像头
     */
    abstract fun switchCamera()

    /**
     * 切换摄像头
     */
    abstract fun switchCamera(facing: AMSDKCameraDeviceFacing)

    /**
     * 获取外部设备列表（包括有线、蓝牙、wifi）
     *
     * @return List<AMSDKMediaDevice>
     */
    abstract fun getExistDeviceList(): MutableList<AMSDKMediaDevice>

    /**
     * 切换输出设备
     *
     * @param device
     */
    abstract fun changeAudioOutputDevice(device: AMSDKMediaDevice)

    /**
     * 切换麦克风设别
     *
     * @param device
     */
    abstract fun changeAudioInputDevice(device: AMSDKMediaDevice)

    /**
     * 判断扬声器是否启动
     *
     * @return boolean
     */
    abstract fun isSpeakerEnabled(): Boolean

    /**
     * 推流来源路径
     * @param filePath
     */
    abstract fun startPlayPath(filePath: String)


    /**
     * 添加监听事件
     *
     * @param callback
     */
    abstract fun addMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback)

    /**
     * 移除监听事件
     *
     * @param callback
     */
    abstract fun removeMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback)
}
