/*
 * Tracks whether the app is in the foreground and which activity started last. It does this by
 * registering one set of activity lifecycle callbacks on the Application and passing each event on
 * to registered listeners. init must receive the Application first, and registerMonitor throws
 * until it has. A count of started activities turns the first start into a back-to-front event,
 * and the stop that brings the count to zero into a front-to-back event.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class AMUIAppStateManager private constructor() {

    /**
     * Copy-on-write, so a listener added or removed from inside a callback doesn't disturb the
     * loop in progress. The same listener added twice is notified twice.
     */
    private val stateListeners: MutableList<AMUIAbsAppStateListener> = CopyOnWriteArrayList()
    /**
     * Weak, so holding the last started activity here doesn't stop it being collected. It is read
     * through topActivity.
     */
    private var topActivityRef: WeakReference<Activity>? = null
    private var application: Application? = null
    /**
     * Keeps the lifecycle callbacks from being registered more than once; either init or
     * addListener sets it.
     */
    private var hasRegistered = false
    var isInForeground = false
        private set

    fun init(application: Application?) {
        this.application = application
        // A later init call replaces the stored Application but does not register a second
        // monitor.
        if (!hasRegistered) {
            this.application!!.registerActivityLifecycleCallbacks(
                AMUIActivityLifeMonitor()
            )
            hasRegistered = true
        }
    }

    fun registerMonitor(listener: AMUIAbsAppStateListener?) {
        if (application == null) {
            throw IllegalArgumentException("AppStateMonitor must be init at application")
        }
        if (listener == null) return
        if (isInMainThread()) {
            addListener(listener)
        } else {
            scheduleMain { addListener(listener) }
        }
    }

    fun addListener(listener: AMUIAbsAppStateListener?) {
        listener?.run {
            stateListeners.add(this)
        }
        // Registers here only if init never did; application must already be set, or the !!
        // throws.
        if (!hasRegistered) {
            application!!.registerActivityLifecycleCallbacks(
                AMUIActivityLifeMonitor()
            )
            hasRegistered = true
        }
    }

    fun unregisterMonitor(listener: AMUIAbsAppStateListener?) {
        if (listener == null) {
            return
        }
        if (isInMainThread()) {
            removeListener(listener)
        } else {
            scheduleMain { removeListener(listener) }
        }
    }

    fun removeListener(listener: AMUIAbsAppStateListener?) {
        // Removes one occurrence; an unknown or null listener leaves the list unchanged.
        stateListeners.remove(listener)
    }

    val topActivity: Activity?
        get() = topActivityRef?.get()

    inner class AMUIActivityLifeMonitor : Application.ActivityLifecycleCallbacks {

        // Activities started and not yet counted as stopped; zero means the app is treated as in
        // the background.
        private var startedActivityCount: Int = 0

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            AMUISessionManager.updateLand(activity)
            stateListeners.forEach { it.onActivityCreated(activity) }
        }

        override fun onActivityStarted(activity: Activity) {
            // Checked before the increment, so only the start that takes the count from 0 to 1
            // reports fromBackToFront as true.
            val fromBackToFront: Boolean = if (startedActivityCount == 0) {
                isInForeground = true
                true
            } else {
                false
            }
            instance.topActivityRef = WeakReference(activity)
            notifyListeners(activity, true, fromBackToFront)
            startedActivityCount++
        }

        private fun notifyListeners(activity: Activity, isFrontAction: Boolean, fromBackAction: Boolean) {
            stateListeners.forEach {
                if (isFrontAction) {
                    it.onActivityStart(activity, fromBackAction)
                } else {
                    it.onActivityStop(activity, fromBackAction)
                }
            }
        }

        private fun notifyActivityDestroyed(activity: Activity) {
            stateListeners.forEach {
                it.onActivityDestroyed(activity)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            stateListeners.forEach {
                it.onActivityResumed(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            stateListeners.forEach {
                it.onActivityPaused(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // The decrement and the stop notice run in the block given to scheduleMain with 100L,
            // not directly in this callback. With A and B started (count 2), stopping A gives 1
            // and fromFrontToBack false; stopping B then gives 0 and clears isInForeground.
            scheduleMain({
                startedActivityCount--
                val fromFrontToBack: Boolean
                if (startedActivityCount == 0) {
                    fromFrontToBack = true
                    isInForeground = false
                } else {
                    fromFrontToBack = false
                }
                notifyListeners(activity, false, fromFrontToBack)
            }, 100L)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}

        override fun onActivityDestroyed(activity: Activity) {
            notifyActivityDestroyed(activity)
            // Clears the reference only when the destroyed activity is the one held, so destroying
            // an older activity keeps the newer top.
            if (topActivityRef == null) {
                return
            }
            val ref = topActivityRef?.get() ?: return
            if (ref === activity) {
                topActivityRef = null
            }
        }
    }

    abstract class AMUIAbsAppStateListener {

        open fun onActivityCreated(activity: Activity) {}

        /**
         * Subclasses must implement the start and stop hooks; the other hooks do nothing by
         * default.
         */
        abstract fun onActivityStart(activity: Activity, fromBackToFront: Boolean)

        abstract fun onActivityStop(activity: Activity, fromFrontToBack: Boolean)

        open fun onActivityDestroyed(activity: Activity) {}

        open fun onActivityResumed(activity: Activity) {}

        open fun onActivityPaused(activity: Activity) {}
    }

    companion object {
        private const val TAG = "AMUIActivityLifeMonitor"

        /**
         * Created once when the companion loads; the private constructor makes it the only
         * instance, and the monitor writes topActivityRef through it.
         */
        val instance = AMUIAppStateManager()

        // Read as getInstance() by most callers; the JVM name keeps it apart from the getter above.
        @JvmName("obtainInstance")
        fun getInstance() = instance
    }
}
