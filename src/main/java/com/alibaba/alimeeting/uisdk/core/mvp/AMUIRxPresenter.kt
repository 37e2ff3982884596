/*
 * Keeps a view only through a weak reference and gathers Rx subscriptions in one
 * CompositeDisposable. A screen attaches itself and reads its view back through getView. onDestroy
 * then drops the view and ends every tracked subscription.
 */
package com.alibaba.alimeeting.uisdk.core.mvp

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

open class AMUIRxPresenter<V> {

    var weakView: WeakReference<V>? = null

    private val disposables = CompositeDisposable()

    /**
     * @param v 代理调用的View，内部以弱引用持有
     */
    open fun attachView(v: V) {
        weakView = WeakReference<V>(v)
    }

    /**
     * describe:必须在页面销毁时调用
     *
     */
    open fun onDestroy() {
        weakView = null
        // After dispose, the composite at once disposes anything added later, so the presenter
        // cannot be reused after onDestroy.
        disposables.dispose()
    }

    fun addDisposable(disposable: Disposable?) {
        if (disposable != null) {
            disposables.add(disposable)
        }
    }

    fun removeDisposable(disposable: Disposable?) {
        disposable?.let {
            disposables.remove(disposable)
        }
    }

    fun getView(): V? {
        // Returns null after onDestroy, or once the view has been garbage collected.
        return weakView?.get()
    }
}
