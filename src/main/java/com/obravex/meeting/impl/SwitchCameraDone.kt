package com.obravex.meeting.impl

import com.obravex.meeting.impl.loggor.AMSDKMonitor

/**
 * Records on the main thread that a camera switch of the callback's meeting has completed.
 */
internal class SwitchCameraDone(private val switchCallBack: SwitchCameraCallBack) : () -> Unit {

    override fun invoke() {
        AMSDKMonitor.event("conference", "switchCameraDone", mapOf(
            "level" to "info", "cameraIndex" to "${switchCallBack.manager.currentInputCameraIndex}"))
    }
}
