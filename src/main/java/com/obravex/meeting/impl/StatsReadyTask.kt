package com.obravex.meeting.impl

import com.alibaba.fastjson.JSONObject

/**
 * Delivers collected media stats to the caller of getMediaStats on the main thread.
 */
internal class StatsReadyTask(
    private val statsCallback: MediaStatsCallback,
    private val stats: JSONObject
) : () -> Unit {

    override fun invoke() {
        statsCallback.callback.onSuccess(stats.toJSONString())
    }
}
