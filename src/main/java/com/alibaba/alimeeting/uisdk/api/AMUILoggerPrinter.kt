package com.alibaba.alimeeting.uisdk.api

/**
 * log 打印回调接口
 */
interface AMUILoggerPrinter {
    fun printInfo(tag: String, msg: String)

    /**
     * The throwable may be null when there is none to report.
     */
    fun printError(tag: String, msg: String, throwable: Throwable?)
    fun printDebug(tag: String, msg: String)
    fun printWarn(tag: String,msg: String)
    fun onMeetingKeyEvent(
        progress: String,
        isStart: Boolean,
        time: Long,
        result: Boolean,
        extra: String?
    )

    //打印日志埋点
    fun event(module: String, event: String, agent: String, params: Map<String, String?>?)

    //是否开启默认的埋点上报
    fun defaultEventLog(): Boolean {
        // Implementers that do not override this keep default event reporting enabled.
        return true
    }
}
