package com.alibaba.alimeeting.uisdk.event

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

/**
 * 当次会议的事件分发，页面通过LiveData订阅
 */
internal class AMUIEventManager {

    companion object {
        fun instance() = AMUISessionManager.getManager(AMUIEventManager::class.java)
    }

    val hostStatusChange: LiveData<AMSDKMeetingClient> = MutableLiveData()
    val clientStatus: LiveData<AMUIClientStateChangeEvent> = MutableLiveData()
    val clientListChange: LiveData<AMUIClientListChangeEvent> = MutableLiveData()
    val localVideoStatus: LiveData<Boolean> = MutableLiveData()
    val meetingLockStatus: LiveData<Boolean> = MutableLiveData()
    val meetingPermission: LiveData<AMSDKMeetingPermission> = MutableLiveData()
    val userEndMeeting: LiveData<Boolean> = MutableLiveData()
    val saveTrafficOpenStatus: LiveData<Boolean> = MutableLiveData()
    val meetingStatus: LiveData<AMSDKMeetingStatus> = MutableLiveData()
    private var meetingFinish = MutableLiveData<AMUIMeetingFinishEvent>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun meetingFinishEvent(): LiveData<AMUIMeetingFinishEvent> = meetingFinish

    fun postHostStatusChange(client: AMSDKMeetingClient) = post(hostStatusChange, client)

    fun postClientStatus(client: AMSDKMeetingClient, event: AMSDKStatusEvent) =
        post(clientStatus, AMUIClientStateChangeEvent(client, event))

    fun postClientListChange(event: AMSDKClientListEvent, clients: List<AMSDKMeetingClient>) =
        post(clientListChange, AMUIClientListChangeEvent(event, clients))

    fun postLocalVideoStatus(videoOn: Boolean) = post(localVideoStatus, videoOn)

    fun postMeetingLockStatus(locked: Boolean) = post(meetingLockStatus, locked)

    fun postMeetingPermission(permission: AMSDKMeetingPermission) = post(meetingPermission, permission)

    fun postEndMeeting(finishMeeting: Boolean) = post(userEndMeeting, finishMeeting)

    fun postSaveTrafficOpenStatus(open: Boolean) = post(saveTrafficOpenStatus, open)

    fun postMeetingStatus(status: AMSDKMeetingStatus) = post(meetingStatus, status)

    /**
     * Reaches the pages open when the meeting ends; pages opened later (the next meeting's, as this
     * manager may serve it) observe a new LiveData, so the old end is not replayed to them.
     */
    fun postMeetingFinish(meetingUuid: String) =
        post(meetingFinish.also { meetingFinish = MutableLiveData() }, AMUIMeetingFinishEvent(meetingUuid))

    /**
     * Delivered at once on the main thread; from other threads the value is handed over to it.
     */
    private fun <T> post(liveData: LiveData<T>, value: T) {
        val data = liveData as MutableLiveData<T>
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.value = value
        } else {
            mainHandler.post { data.value = value }
        }
    }

    /**
     * Nothing is held besides the LiveData; their observers are removed by their owners.
     */
    fun release() {
    }
}
