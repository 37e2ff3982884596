/*
 * Small helpers that run a lambda once on an RxJava scheduler: the main thread, the IO pool or the
 * computation pool, either at once or after a delay in milliseconds. Each returns an
 * AMUIScheduleTask built around the worker it used.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.os.Looper
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * True only when called on the thread of the Android main looper.
 */
fun isInMainThread(): Boolean {
  return Looper.myLooper() == Looper.getMainLooper()
}

fun scheduleMain(action: (() -> Unit)): AMUIScheduleTask {
  return scheduleAction(AndroidSchedulers.mainThread(), action)
}

fun scheduleMain(action: (() -> Unit), delayMillis: Long): AMUIScheduleTask {
  return scheduleRunnable(AndroidSchedulers.mainThread(), action, delayMillis)
}

fun scheduleIo(action: (() -> Unit)): AMUIScheduleTask {
  return scheduleRunnable(Schedulers.io(), action)
}

fun scheduleIo(action: (() -> Unit), delayMillis: Long): AMUIScheduleTask {
  return scheduleRunnable(Schedulers.io(), action, delayMillis)
}

fun scheduleCompute(action: (() -> Unit)): AMUIScheduleTask {
  return scheduleRunnable(Schedulers.computation(), action)
}

fun scheduleCompute(action: (() -> Unit), delayMillis: Long): AMUIScheduleTask {
  return scheduleRunnable(Schedulers.computation(), action, delayMillis)
}

/**
 * Each call makes its own worker and disposes it right after the action runs, or when the task is
 * cancelled.
 */
fun scheduleAction(scheduler: Scheduler, action: (() -> Unit)): AMUIScheduleTask =
  scheduleRunnable(scheduler, action)

fun scheduleRunnable(scheduler: Scheduler, action: (() -> Unit)): AMUIScheduleTask {
  val worker: Scheduler.Worker = scheduler.createWorker()
  // The finally disposes the worker even if the action throws, so each worker is released after
  // its single run.
  worker.schedule(Runnable {
    try {
      action.invoke()
    } finally {
      worker.dispose()
    }
  })
  // The returned task holds the same worker the action was scheduled on.
  return ScheduleTaskImpl(worker)
}

/**
 * Same as above, except that the run waits delayMillis milliseconds on the worker.
 */
fun scheduleRunnable(scheduler: Scheduler, action: (() -> Unit), delayMillis: Long): AMUIScheduleTask {
  val worker: Scheduler.Worker = scheduler.createWorker()
  worker.schedule(Runnable {
    try {
      action.invoke()
    } finally {
      worker.dispose()
    }
  }, delayMillis, TimeUnit.MILLISECONDS)
  return ScheduleTaskImpl(worker)
}
