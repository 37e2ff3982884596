/*
 * Handle for a scheduled task: cancel it, or ask whether it was.
 */
package com.alibaba.alimeeting.uisdk.utils

/**
 * 定时任务句柄
 */
interface AMUIScheduleTask {
    fun cancel()

    fun isCanceled(): Boolean
}
