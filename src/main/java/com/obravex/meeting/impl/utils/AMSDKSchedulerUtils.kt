/*
 * Runs tasks either through a handler on the main looper or on RxJava's io scheduler, with delays
 * given in milliseconds. Only the main path returns an AMSDKTask, which lets the caller cancel the
 * task before it runs. A delay of 0 still queues the task rather than running it inline.
 */
package com.obravex.meeting.impl.utils

import android.os.Handler
import android.os.Looper
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Runs tasks on the main looper or on RxJava's io threads, optionally after a delay in ms.
 */
internal object AMSDKSchedulerUtils {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * A scheduled task that can be cancelled before it runs.
     */
    class AMSDKTask internal constructor(private val task: () -> Unit) : Runnable {
        @Volatile
        var isCanceled = false
            private set

        /**
         * The flag is set before the callback is removed. A run that was already taken off the
         * queue still sees the cancel and skips the task.
         */
        fun cancel() {
            isCanceled = true
            mainHandler.removeCallbacks(this)
        }

        override fun run() {
            if (!isCanceled) {
                task.invoke()
            }
        }
    }

    fun isInMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun scheduleMain(task: () -> Unit) {
        scheduleMainForTask(task, 0L)
    }

    fun scheduleMain(task: () -> Unit, delay: Long) {
        scheduleMainForTask(task, delay)
    }

    fun scheduleMainForTask(task: () -> Unit, delay: Long): AMSDKTask {
        val scheduled = AMSDKTask(task)
        mainHandler.postDelayed(scheduled, delay)
        return scheduled
    }

    fun scheduleIo(task: () -> Unit) {
        scheduleIo(task, 0L)
    }

    fun scheduleIo(task: () -> Unit, delay: Long) {
        Schedulers.io().scheduleDirect({ task.invoke() }, delay, TimeUnit.MILLISECONDS)
    }
}
