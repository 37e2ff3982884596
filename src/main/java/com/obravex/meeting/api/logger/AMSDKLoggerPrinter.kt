package com.obravex.meeting.api.logger

/**
 * 日志打印
 *
 */
interface AMSDKLoggerPrinter {

    /**
     * 打印info日志
     *
     * @param tag 标记Tag
     * @param msg 内容
     */
    fun printInfo(tag: String, msg: String)

    /**
     * 打印debug日志
     *
     * @param tag 标记Tag
     * @param msg 内容
     */
    fun printDebug(tag: String, msg: String)

    /**
     * 打印error日志
     *
     * @param tag 标记Tag
     * @param msg 内容
     * @param throwable 异常
     */
    fun printError(tag: String, msg: String, throwable: Throwable?)

    /**
     * 打印warn日志
     *
     * @param tag 标记Tag
     * @param msg 内容
     */
    fun printWarn(tag: String, msg: String)

    fun event(module: String, event: String, agent: String, params: Map<String, String?>?)

    /**
     * Implementations that don't override this get true.
     */
    fun defaultEventLog(): Boolean {
        return true
    }

    /**
     * The default ignores slsInfo and returns false, so a printer that doesn't override it never
     * reports an accepted update.
     */
    fun updateSlsInfo(slsInfo: String): Boolean {
        return false
    }

    /**
     * 关键节点事件
     *
     * @param progress 节点名称
     * @param isStart 是否开始事件
     * @param time 开始或结束的时间
     * @param result 结果
     * @param extra 附加信息
     */
    fun onMeetingKeyEvent(
        progress: String,
        isStart: Boolean,
        time: Long,
        result: Boolean,
        extra: String?
    )
}
