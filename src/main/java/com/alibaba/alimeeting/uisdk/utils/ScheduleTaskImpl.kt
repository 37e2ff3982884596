/*
 * Adapts an RxJava Disposable to AMUIScheduleTask, so that cancelling disposes the wrapped timer.
 */
package com.alibaba.alimeeting.uisdk.utils

import io.reactivex.disposables.Disposable

/**
 * 使用RxJava 封装定时器的实现
 */
internal class ScheduleTaskImpl(
    private val delegate: Disposable?
) : AMUIScheduleTask {

    override fun cancel() {
        delegate?.dispose()
    }

    override fun isCanceled(): Boolean {
        // A null delegate counts as already cancelled, and cancel() on it does nothing.
        return delegate == null || delegate.isDisposed
    }
}
