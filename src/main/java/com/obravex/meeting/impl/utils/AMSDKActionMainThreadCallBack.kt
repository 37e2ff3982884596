/*
 * Both callbacks call the delegate inline when already on the main thread and otherwise post the
 * call through scheduleMain; with a null delegate the result is dropped.
 */
package com.obravex.meeting.impl.utils

import com.obravex.meeting.api.AMSDKActionCallBack

/**
 * Forwards callback results to the delegate on the main thread.
 */
internal class AMSDKActionMainThreadCallBack(val delegate: AMSDKActionCallBack?) :
    AMSDKActionCallBack {

    override fun onSuccess() {
        if (AMSDKSchedulerUtils.isInMainThread()) {
            delegate?.onSuccess()
        } else {
            AMSDKSchedulerUtils.scheduleMain { delegate?.onSuccess() }
        }
    }

    override fun onFailed(errCode: String, errorMsg: String?) {
        if (AMSDKSchedulerUtils.isInMainThread()) {
            delegate?.onFailed(errCode, errorMsg)
        } else {
            // The lambda captures errCode and errorMsg and delivers them unchanged when the posted
            // call runs.
            AMSDKSchedulerUtils.scheduleMain { delegate?.onFailed(errCode, errorMsg) }
        }
    }
}
