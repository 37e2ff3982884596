package com.obravex.meeting.impl

import com.obravex.meeting.api.AMSDKErrorCode

/**
 * Tells the caller of getMediaStats on the main thread that no stats could be read.
 */
internal class StatsFailedTask(private val statsCallback: MediaStatsCallback) : () -> Unit {

    override fun invoke() {
        statsCallback.callback.onFailed(AMSDKErrorCode.UNEXPECTED_STATUS.name, "get media stats failed")
    }
}
