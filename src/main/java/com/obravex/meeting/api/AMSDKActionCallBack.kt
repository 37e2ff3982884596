package com.obravex.meeting.api

/**
 * 远端执行行为回调
 */
interface AMSDKActionCallBack {
    /**
     * Success callback
     */
    fun onSuccess()

    /**
     * Failed callback
     *
     * @param errCode  error code
     * @param errorMsg error message
     */
    fun onFailed(errCode: String, errorMsg: String?)
}
