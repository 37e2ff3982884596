package com.obravex.meeting.impl.status

/**
 * Only the success body is nullable; a failure always carries a code and a message.
 */
interface AMSDKMessageCallBack {
    fun onSuccess(responseBody: String?)

    fun onFailed(errCode: String, errMsg: String)
}
