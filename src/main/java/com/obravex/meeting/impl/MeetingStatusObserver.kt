/*
 * Property delegate for the meeting status that passes each newly assigned value to the manager's
 * meeting callback. Every assignment triggers the callback, even one that repeats the same status.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.api.AMSDKMeetingStatus
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class MeetingStatusObserver(
    initialValue: AMSDKMeetingStatus,
    private val manager: AMSDKMeetingManagerImpl
) :
    ObservableProperty<AMSDKMeetingStatus>(initialValue) {

    override fun afterChange(
        property: KProperty<*>,
        oldValue: AMSDKMeetingStatus,
        newValue: AMSDKMeetingStatus
    ) {
        manager.meetingCallback.onMeetingStatusChange(newValue)
    }
}
