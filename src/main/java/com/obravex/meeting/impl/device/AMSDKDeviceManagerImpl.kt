/*
 * Keeps a list of the device's cameras and audio outputs and passes camera, speaker and audio
 * commands to the meeting manager in AMSDKInstanceHolder, doing nothing or using system fallbacks
 * when there is none. The camera list is built on an IO thread at construction and rebuilt on USB
 * attach or detach; its keys are camera id strings, which are also turned into the integer indexes
 * passed to switchCamera. The audio output list is rebuilt from events that reach
 * AudioManagerActionDelegate, which finds this instance again through
 * AMSDKDeviceManager.getManager(null). Screen-off and screen-on broadcasts turn video off and back
 * on, but only between startAutoCameraStatusHandle and stopAutoCameraStatusHandle. Change
 * notifications are posted to the main thread and sent to every callback registered with the inner
 * DeviceChangeListenerDelegate.
 */
package com.obravex.meeting.impl.device

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.Build
import android.util.AndroidException
import com.alibaba.fastjson.JSON
import com.obravex.mediasdk.device.AMRTCMediaDeviceManager
import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager
import com.obravex.meeting.api.device.AMSDKAudioOutputDevice
import com.obravex.meeting.api.device.AMSDKAudioOutputDevicePort
import com.obravex.meeting.api.device.AMSDKCameraDevice
import com.obravex.meeting.api.device.AMSDKCameraDeviceFacing
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.device.AMSDKMediaDevice
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.api.device.AMSDKMediaDeviceTransportType
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKMeetingClientImpl
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The context may be null; then appContext is null, no broadcast receivers get registered, the
 * speaker fallbacks read no system state, and the camera scan takes the legacy Camera path because
 * isCamera2Support returns false for a null context.
 */
internal class AMSDKDeviceManagerImpl(context: Context?) : AMSDKDeviceManager(), AMSDKProguardKeep {
    private val TAG = "AMSDKDeviceManager"

    /**
     * Camera entries keyed by camera id. Both the IO-thread scan and other threads touch this map,
     * hence the synchronized wrapper. onDeviceSwitchCompleted looks entries up by
     * newIndex.toString(), so a match needs ids that are plain numbers, e.g. index 1 finds key
     * "1".
     */
    private val mediaDevices: MutableMap<String, AMSDKMediaDevice> = Collections.synchronizedMap(HashMap())
    /**
     * Audio outputs keyed by the AudioDevice enum name. Every entry carries the device id "-1", so
     * entries can only be told apart by name.
     */
    private val audioDevices: MutableMap<String, AMSDKMediaDevice> = Collections.synchronizedMap(HashMap())
    private val appContext: Context? = context?.applicationContext
    private var changeListenerDelegate: DeviceChangeListenerDelegate = DeviceChangeListenerDelegate()
    /**
     * Stays null until getAudioEvents is first called. The same object is then both the audio
     * event listener and the callback passed with every camera switch.
     */
    private var audioEventsDelegate: AudioManagerActionDelegate? = null
    private var screenStatusReceiver: ScreenStatusReceiver? = null
    private var usbDeviceChangeReceiver: USBBroadcastReceiver? = null

    init {
        // The scan runs off the caller's thread, so getExistDeviceList may return no cameras until
        // this task has finished.
        AMSDKSchedulerUtils.scheduleIo({
            updateAllCameraDeviceName(context?.applicationContext)
        })
    }

    /**
     * With no current camera index (negative), the choice is left to the meeting manager.
     * Otherwise it toggles between the first two default indexes. Example: defaults [1, 0] and
     * current 1 gives a switch to 0; current 0, or any other value such as 2, gives a switch to 1.
     * The default array must hold at least two entries.
     */
    override fun switchCamera() {
        AMSDKLogger.debug(TAG, "switchCamera ")
        AMSDKInstanceHolder.meetingManager?.let {
            val currentIndex = it.currentInputCameraIndex
            if (currentIndex < 0) {
                it.switchCamera(audioEventsDelegate)
            } else {
                val defaultCameraIndex = AMRTCMediaDeviceManager.getDefaultCameraIndex(it.meetingConfigs.appContext)
                val id1 = defaultCameraIndex[0]
                val id2 = defaultCameraIndex[1]
                AMSDKLogger.debug(
                    TAG,
                    "change deviceName defaultCameraIndex $id1, $id2  current:$currentIndex"
                )
                if (currentIndex == id1) {
                    it.switchCamera(id2, audioEventsDelegate)
                } else {
                    it.switchCamera(id1, audioEventsDelegate)
                }
            }
        }
    }

    /**
     * Stopping first means a repeated call unregisters the previous receivers before registering
     * new ones, so they don't pile up.
     */
    internal fun startAutoCameraStatusHandle() {
        ScreenStatusReceiver.stopMonitor(appContext, screenStatusReceiver);
        USBBroadcastReceiver.stopMonitor(appContext, usbDeviceChangeReceiver)
        usbDeviceChangeReceiver = USBBroadcastReceiver.startMonitor(appContext)
        screenStatusReceiver = ScreenStatusReceiver.startMonitor(appContext)
    }

    /**
     * Clearing the fields makes a later stop call return at once for both receivers.
     */
    internal fun stopAutoCameraStatusHandle() {
        ScreenStatusReceiver.stopMonitor(appContext, screenStatusReceiver);
        USBBroadcastReceiver.stopMonitor(appContext, usbDeviceChangeReceiver)
        screenStatusReceiver = null
        usbDeviceChangeReceiver = null
    }

    // 延迟创建音频事件回调，同时作为切换摄像头的回调
    internal fun getAudioEvents(): AMRTCAudioManager.AudioManagerEvents {
        // Lazy creation. A switchCamera call made before the first call here passes a null
        // callback.
        if (audioEventsDelegate == null) {
            audioEventsDelegate = AudioManagerActionDelegate()
        }
        return audioEventsDelegate as AMRTCAudioManager.AudioManagerEvents
    }

    /**
     * Written only when the screen goes off and read when it comes back on, so it always reflects
     * the state at the most recent screen-off.
     */
    private var lastCameraOpenedBeforeScreenOff = false
    internal fun onScreenStatusChange(on: Boolean) {
        val meetingManager = AMSDKInstanceHolder.meetingManager
        val isCameraOpen = meetingManager?.isCameraOpen
        AMSDKLogger.debug(
            TAG,
            "screenStatusChange $on $lastCameraOpenedBeforeScreenOff $isCameraOpen"
        )
        // Example: camera open at screen-off sets the flag to true and disables video; at
        // screen-on enableVideo(true) restores it. Camera closed at screen-off leaves the flag
        // false; at screen-on video is re-enabled only if the manager still reports the camera
        // open, and only through AMSDKMeetingClientImpl.
        if (on) {
            // 打开屏幕
            if (lastCameraOpenedBeforeScreenOff) {
                // 如果记录了上次亮灭屏之间的keystatus，则恢复keyStatus
                AMSDKInstanceHolder.meetingManager?.publisherClient?.enableVideo(true, null)
            } else {
                // 如果之前没有记录过keystatus，则判断当前状态，如果当前是开启的，则尝试再开启一次
                if (AMSDKInstanceHolder.meetingManager?.isCameraOpen == true) {
                    val impl =
                        AMSDKInstanceHolder.meetingManager?.publisherClient as? AMSDKMeetingClientImpl
                    impl?.enableVideoInternal(true, "screenStatusChange", null)
                }
            }
        } else {
            lastCameraOpenedBeforeScreenOff = AMSDKInstanceHolder.meetingManager?.isCameraOpen == true
            AMSDKInstanceHolder.meetingManager?.publisherClient?.enableVideo(false, null)
        }

    }

    /**
     * Only a successful switch to a non-negative index notifies. If no camera entry has that index
     * as its key, nothing is sent.
     */
    private fun onDeviceSwitchCompleted(isSuccess: Boolean, newIndex: Int, errMsg: String?) {
        if (isSuccess && newIndex >= 0) {
            mediaDevices[newIndex.toString()]?.let {
                changeListenerDelegate.onVideoInputDeviceChanged(it)
            }
        }
    }

    /**
     * The map is cleared and refilled from the available set on every event. The selected device
     * is looked up by name, so it is reported only if it is also in the available set; a null
     * selection finds nothing, and no callback runs.
     */
    private fun onAudioOutputChanged(
        selectedAudioDevice: AMRTCAudioManager.AudioDevice?,
        availableAudioDevices: Set<AMRTCAudioManager.AudioDevice>?
    ) {
        audioDevices.clear()
        AMSDKLogger.debug(TAG, "onAudioOutputChanged ${JSON.toJSONString(selectedAudioDevice)}")
        availableAudioDevices?.forEach {
            audioDevices[it.name] = AMSDKAudioOutputDevice(
                "-1",
                it.name,
                getAudioDeviceTransportType(it),
                getAudioDevicePort(it)
            )
        }
        changeListenerDelegate.onAudioDeviceChanged(audioDevices[selectedAudioDevice?.name])
    }

    /**
     * EARPIECE maps to built-in, WIRED_HEADSET to USB and BLUETOOTH to Bluetooth. Every other
     * value, such as SPEAKER_PHONE, falls back to built-in.
     */
    private fun getAudioDeviceTransportType(device: AMRTCAudioManager.AudioDevice): AMSDKMediaDeviceTransportType {
        return when (device) {
            AMRTCAudioManager.AudioDevice.EARPIECE -> AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BUILT_IN
            AMRTCAudioManager.AudioDevice.WIRED_HEADSET -> {
                AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_USB
            }
            AMRTCAudioManager.AudioDevice.BLUETOOTH -> {
                AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BLUETOOTH
            }
            else -> AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BUILT_IN
        }
    }

    /**
     * Only earpiece and speaker phone have a port. Wired and Bluetooth outputs report UNSPECIFIED.
     */
    private fun getAudioDevicePort(device: AMRTCAudioManager.AudioDevice): AMSDKAudioOutputDevicePort {
        return when (device) {
            AMRTCAudioManager.AudioDevice.EARPIECE -> AMSDKAudioOutputDevicePort.RECEIVER
            AMRTCAudioManager.AudioDevice.SPEAKER_PHONE -> AMSDKAudioOutputDevicePort.SPEAKER
            else -> AMSDKAudioOutputDevicePort.UNSPECIFIED
        }
    }

    /**
     * Does nothing when no meeting manager exists.
     */
    override fun startPlayPath(filePath: String) {
        AMSDKInstanceHolder.meetingManager?.startPlayAudio(filePath)
    }

    /**
     * A synchronized map must be locked while it is iterated, so the entries are copied under its
     * lock and switched outside it. A switch is requested once for each camera with the requested
     * facing. deviceId.toInt() needs numeric ids and throws NumberFormatException otherwise.
     */
    override fun switchCamera(facing: AMSDKCameraDeviceFacing) {
        synchronized(mediaDevices) { mediaDevices.toMap() }.forEach { entry ->
            val cameraDevice = entry.value as? AMSDKCameraDevice
            if (cameraDevice?.facing == facing) {
                AMSDKInstanceHolder.meetingManager?.switchCamera(
                    cameraDevice.deviceId.toInt(),
                    audioEventsDelegate,
                )
            }
        }
    }

    /**
     * The monitor action is recorded on every call. Without a meeting manager, the system
     * speakerphone flag is set directly. Enabling always routes to SPEAKER_PHONE. Disabling calls
     * changeAudioOutput(null) only when the speaker currently reads as enabled, so disabling an
     * already-disabled speaker does nothing.
     */
    override fun enableSpeaker(enable: Boolean) {
        val meetingManager = AMSDKInstanceHolder.meetingManager
        AMSDKMonitor.action("conference", if (enable) "speakerUnmute" else "speakerMute", mapOf(Pair("level", "info")))
        if (meetingManager == null) {
            (appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.apply {
                this.isSpeakerphoneOn = enable
            }
            return
        }
        if (enable) {
            meetingManager.changeAudioOutput(AMRTCAudioManager.AudioDevice.SPEAKER_PHONE)
            return
        }
        if (this.isSpeakerEnabled()) {
            meetingManager.changeAudioOutput(null)
        }
    }

    /**
     * Uses the meeting manager's value first, then the system speakerphone flag, and returns true
     * when there is neither a context nor an AudioManager.
     */
    override fun isSpeakerEnabled(): Boolean {
        return AMSDKInstanceHolder.meetingManager?.isSpeakerEnabled
            ?: ((appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.isSpeakerphoneOn
                ?: true)
    }

    override fun changeAudioInputDevice(device: AMSDKMediaDevice) {
    }

    override fun changeAudioOutputDevice(device: AMSDKMediaDevice) {
    }

    /**
     * Video is switched only through AMSDKMeetingClientImpl. Any other or missing publisher client
     * is skipped, and the log shows whether a manager existed.
     */
    override fun enableCamera(enable: Boolean) {
        val meetingManager = AMSDKInstanceHolder.meetingManager
        val publisherClient = meetingManager?.publisherClient as? AMSDKMeetingClientImpl
        if (publisherClient != null) {
            publisherClient.enableVideoInternal(enable, "enableCamera", null)
        } else {
            AMSDKLogger.debug(TAG, "skip enableCamera, impl(${meetingManager != null})")
        }
    }

    override fun enableAudio(enable: Boolean) {
        // The flag is inverted into a mute: enable true sends muteAudio(false).
        AMSDKInstanceHolder.meetingManager?.publisherClient?.muteAudio(!enable, null)
    }

    /**
     * A fresh list with cameras first, then audio outputs. The caller can change it without
     * touching either map.
     */
    override fun getExistDeviceList(): MutableList<AMSDKMediaDevice> {
        val result = ArrayList<AMSDKMediaDevice>()
        result.addAll(mediaDevices.values)
        result.addAll(audioDevices.values)
        return result
    }

    override fun addMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback) {
        // The set keeps registration order and adds a callback only once.
        changeListenerDelegate.deviceCallbacks.add(callback)
    }

    override fun removeMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback) {
        changeListenerDelegate.deviceCallbacks.remove(callback)
    }

    /**
     * Returns true only if every camera reports a hardware level other than LEGACY. A device with
     * no cameras therefore returns true. It returns false for a null context, an API level below
     * 21, or any exception.
     */
    private fun isCamera2Support(context: Context?): Boolean {
        if (context == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT < 21) {
                return false;
            }
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

            val cameraIdArr = manager.cameraIdList;
            for (id in cameraIdArr) {
                val cameraCharacteristics = manager.getCameraCharacteristics(id);
                val level =
                    cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                //当有LEVEL_LEGACY类型为 老式api
                if (level != null && level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return true;
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The list is cleared before scanning, so readers briefly see it empty. On the camera2 path
     * the id is used as both id and name. Any facing other than front, including an external or
     * missing facing, is recorded as back. CameraAccessException is an AndroidException, so an
     * access failure stops the loop and keeps the cameras added so far.
     */
    private fun updateAllCameraDeviceName(context: Context?) {
        mediaDevices.clear()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isCamera2Support(context)) {
            // api21 以上采用camera2 方案，否则采用旧的方案
            val manager = context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                ?: return
            try {
                val cameraIds = manager.cameraIdList
                for (id in cameraIds) {
                    val cameraCharacteristics = manager.getCameraCharacteristics(id)
                    val facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                    val cameraDevice = if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        AMSDKCameraDevice(id, id, facing = AMSDKCameraDeviceFacing.FACING_FRONT)
                    } else {
                        AMSDKCameraDevice(id, id, facing = AMSDKCameraDeviceFacing.FACING_BACK)
                    }
                    mediaDevices[id] = cameraDevice
                }
            } catch (e: AndroidException) {
                AMSDKLogger.warn(TAG, "Camera access exception: $e")
                return
            }
        } else {
            // Legacy path: ids are the indexes "0" to numberOfCameras-1, with facing taken from
            // Camera.CameraInfo.
            val numberOfCameras = Camera.getNumberOfCameras()
            for (i in 0 until numberOfCameras) {
                val cameraInfo = Camera.CameraInfo()
                Camera.getCameraInfo(i, cameraInfo)
                val id = i.toString()
                val cameraDevice = if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    AMSDKCameraDevice(id, id, facing = AMSDKCameraDeviceFacing.FACING_FRONT)
                } else {
                    AMSDKCameraDevice(id, id, facing = AMSDKCameraDeviceFacing.FACING_BACK)
                }
                mediaDevices[id] = cameraDevice
            }
        }
    }

    /**
     * Attach and detach both trigger a full rescan; the flag is not used. The rescan sends no
     * change callbacks.
     */
    internal fun onUsbDeviceChanged(attached: Boolean) {
        updateAllCameraDeviceName(appContext)
    }

    /**
     * Inner class so its dispatch can use the outer TAG.
     */
    private inner class DeviceChangeListenerDelegate {
        /**
         * CopyOnWriteArraySet iterates over a snapshot, so adding or removing a callback during a
         * main-thread dispatch does not throw.
         */
        internal val deviceCallbacks: MutableSet<AMSDKMediaDeviceChangeCallback> = CopyOnWriteArraySet()
        fun mediaDeviceChangeForAdd(flag: Boolean, mediaDevice: AMSDKMediaDevice) {
            AMSDKSchedulerUtils.scheduleMain({
                deviceCallbacks.forEach {
                    it.onMediaDeviceChange(flag, mediaDevice)
                }
            })
        }

        /**
         * A null device is logged and dropped without scheduling any callback.
         */
        fun onAudioDeviceChanged(device: AMSDKMediaDevice?) {
            AMSDKLogger.debug(TAG, "onAudioDeviceChanged ${JSON.toJSONString(device)}")
            device?.let {
                AMSDKSchedulerUtils.scheduleMain({
                    deviceCallbacks.forEach { callback ->
                        callback.onAudioOutputDeviceChanged(it)
                    }
                })
            }
        }

        /**
         * Each dispatch is posted to the main thread, so callbacks run later than the event and in
         * the order they were posted.
         */
        fun onVideoInputDeviceChanged(device: AMSDKMediaDevice) {
            AMSDKLogger.debug(TAG, "onVideoInputDeviceChanged ${JSON.toJSONString(device)}")
            AMSDKSchedulerUtils.scheduleMain({
                deviceCallbacks.forEach {
                    it.onVideoInputDeviceChanged(device)
                }
            })
        }
    }

    /**
     * Nested, not inner, so it keeps no reference to a manager. Each event looks the manager up
     * through getManager(null) and is dropped if that lookup gives no AMSDKDeviceManagerImpl.
     */
    private class AudioManagerActionDelegate : AMRTCAudioManager.AudioManagerEvents,
        AMRTCMediaFactory.SwitchDeviceCallBack {
        override fun onDeviceSwitchCompleted(isSuccess: Boolean, newIndex: Int, errMsg: String?) {
            AMSDKLogger.debug(
                "AMSDKDeviceManager",
                "onDeviceSwitchCompleted $isSuccess $newIndex, $errMsg"
            )
            (AMSDKDeviceManager.getManager(null) as? AMSDKDeviceManagerImpl)?.apply {
                onDeviceSwitchCompleted(isSuccess, newIndex, errMsg)
            }
        }

        override fun onAudioDeviceChanged(
            selectedAudioDevice: AMRTCAudioManager.AudioDevice?,
            availableAudioDevices: Set<AMRTCAudioManager.AudioDevice>?
        ) {
            (AMSDKDeviceManager.getManager(null) as? AMSDKDeviceManagerImpl)?.apply {
                onAudioOutputChanged(selectedAudioDevice, availableAudioDevices)
            }
        }
    }

    private class ScreenStatusReceiver : BroadcastReceiver() {
        /**
         * stopMonitor sets this to false before unregistering, so a broadcast that arrives
         * afterwards is ignored. A task already posted to the main thread still runs.
         */
        private var dispatchEvent = true
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action
            if (action == null) return

            AMSDKLogger.debug("ScreenStatusReceiver", "onReceiveAction:$action $dispatchEvent")
            if (!dispatchEvent) return

            AMSDKSchedulerUtils.scheduleMain({
                when (action) {
                    // The manager is reached only when the application context is an Application.
                    // Off calls onScreenStatusChange(false) and on calls
                    // onScreenStatusChange(true).
                    Intent.ACTION_SCREEN_OFF -> {
                        (context?.applicationContext as? Application)?.apply {
                            (AMSDKDeviceManager.getManager(null) as? AMSDKDeviceManagerImpl)?.onScreenStatusChange(false)
                        }
                    }

                    Intent.ACTION_SCREEN_ON -> {
                        (context?.applicationContext as? Application)?.apply {
                            (AMSDKDeviceManager.getManager(null) as? AMSDKDeviceManagerImpl)?.onScreenStatusChange(true)
                        }
                    }
                }
            })
        }

        companion object {
            fun startMonitor(context: Context?): ScreenStatusReceiver? {
                if (context == null) return null
                val screenStatusReceiver = ScreenStatusReceiver()
                val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
                filter.addAction(Intent.ACTION_SCREEN_ON)
                // A failed registration is ignored, and the receiver is still returned. A later
                // stopMonitor then tries to unregister it and ignores that failure too.
                try {
                    context.registerReceiver(screenStatusReceiver, filter)
                } catch (e: Exception) {}
                screenStatusReceiver.dispatchEvent = true
                return screenStatusReceiver
            }

            /**
             * A null context still disables dispatch even though nothing can be unregistered.
             */
            fun stopMonitor(context: Context?, receiver: ScreenStatusReceiver?) {
                if (receiver == null) return
                receiver.dispatchEvent = false
                if (context != null) {
                    try {
                        context.unregisterReceiver(receiver)
                    } catch (e: Exception) {}
                }
            }
        }
    }

    /**
     * Unlike ScreenStatusReceiver it has no dispatch flag, so it acts on every broadcast it gets
     * until it is unregistered.
     */
    private class USBBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action
            if (action == null) return
            // Both actions are handled on the main thread and lead to the same rescan.
            if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                AMSDKSchedulerUtils.scheduleMain({
                    // usb接入
                    (context?.applicationContext as? Application)?.let {
                        (AMSDKDeviceManager.getManager(it) as? AMSDKDeviceManagerImpl)?.onUsbDeviceChanged(true)
                    }
                })
            } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                AMSDKSchedulerUtils.scheduleMain({
                    // usb断开
                    (context?.applicationContext as? Application)?.let {
                        (AMSDKDeviceManager.getManager(it) as? AMSDKDeviceManagerImpl)?.onUsbDeviceChanged(false)
                    }
                })
            }
        }

        companion object {
            /**
             * The filter holds only the two USB device actions. Registration failures are ignored
             * as in ScreenStatusReceiver.
             */
            fun startMonitor(context: Context?): USBBroadcastReceiver? {
                if (context == null) return null
                val usbBroadCastReceiver = USBBroadcastReceiver()
                val filter = IntentFilter()
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                try {
                    context.registerReceiver(usbBroadCastReceiver, filter)
                } catch (e: Exception) {}
                return usbBroadCastReceiver
            }

            fun stopMonitor(context: Context?, receiver: USBBroadcastReceiver?) {
                if (receiver == null) return
                if (context != null) {
                    try {
                        context.unregisterReceiver(receiver)
                    } catch (e: Exception) {}
                }
            }
        }
    }
}
