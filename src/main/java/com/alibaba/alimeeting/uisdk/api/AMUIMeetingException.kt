package com.alibaba.alimeeting.uisdk.api

/**
 * 会议SDK异常
 */
class AMUIMeetingException(val errMsg: String, cause: Throwable? = null) :
    RuntimeException(errMsg, cause)
