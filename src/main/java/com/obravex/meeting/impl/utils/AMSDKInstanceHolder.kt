package com.obravex.meeting.impl.utils

import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Process-wide holder: the meeting managers (by hash code, and the latest one created) and the
 * shared OkHttp clients.
 */
internal object AMSDKInstanceHolder {

    private val managers = ConcurrentHashMap<Int, WeakReference<AMSDKMeetingManagerImpl>>()
    private var currentManager: WeakReference<AMSDKMeetingManagerImpl>? = null
    private var lastManager: WeakReference<AMSDKMeetingManagerImpl>? = null

    /**
     * The latest manager created; callbacks without a manager of their own go to it.
     */
    val meetingManager: AMSDKMeetingManagerImpl?
        get() = currentManager?.get()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS).build()
    }

    /**
     * The manager created before the latest one, which a new join ends if it still runs.
     */
    fun getLastMeetingManager(): AMSDKMeetingManagerImpl? = lastManager?.get()

    @Synchronized
    fun setMeetingManager(manager: AMSDKMeetingManagerImpl) {
        lastManager = currentManager
        currentManager = WeakReference(manager)
        managers.entries.removeAll { it.value.get() == null }
        managers[manager.hashCode()] = WeakReference(manager)
    }

    fun getManager(hashCode: Int): AMSDKMeetingManagerImpl? = managers[hashCode]?.get()

    /**
     * The client for the status channel and the media connection. usePre asks for one whose
     * connections may be reused from an earlier meeting; both share the same pool here.
     */
    fun getClient(usePre: Boolean): OkHttpClient = client

    fun getSlsClient(): OkHttpClient = client
}
