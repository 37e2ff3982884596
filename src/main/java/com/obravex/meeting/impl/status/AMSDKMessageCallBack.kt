package com.obravex.meeting.impl.status

/**
 * Every parameter is nullable, so implementations must accept null codes, messages and bodies.
 */
interface AMSDKMessageCallBack {
    fun onSuccess(responseBody: String?)

    fun onFailed(errCode: String?, errMsg: String?)
}
