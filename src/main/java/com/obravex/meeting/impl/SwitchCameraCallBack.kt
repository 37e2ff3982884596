/*
 * Finishes a camera switch: clears the manager's switching flag, schedules SwitchCameraDone on the
 * main thread, then passes the result on to the optional caller callback on the current thread.
 */
package com.obravex.meeting.impl

import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

internal class SwitchCameraCallBack(
    val manager: AMSDKMeetingManagerImpl,
    private val callBack: AMRTCMediaFactory.SwitchDeviceCallBack?
) : AMRTCMediaFactory.SwitchDeviceCallBack {

    override fun onDeviceSwitchCompleted(isSuccess: Boolean, code: Int, failReason: String?) {
        manager.isSwitchingCamera.set(false)
        AMSDKSchedulerUtils.scheduleMain(SwitchCameraDone(this))
        callBack?.onDeviceSwitchCompleted(isSuccess, code, failReason)
    }
}
