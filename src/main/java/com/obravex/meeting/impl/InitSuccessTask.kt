package com.obravex.meeting.impl

import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer

/**
 * Runs on the main thread once initialization succeeded: builds the media connection, which
 * reports to the join's callback.
 */
internal class InitSuccessTask(
    private val initCallBack: InitCallBack,
    private val result: AMSDKMeetingInitializer.InitializeResult
) : () -> Unit {

    override fun invoke() {
        initCallBack.manager.initMediaConnection(result, initCallBack.callBack)
    }
}
