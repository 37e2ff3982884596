/*
 * Builds one JSON object from a media stats report and hands it to the main thread through
 * StatsReadyTask. If the report failed or is empty, it schedules StatsFailedTask instead. Each
 * ssrc entry is converted by the manager and appended to an audio or video array with a direction
 * flag. A VideoBwe entry is stored under its own type name.
 */
package com.obravex.meeting.impl

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCStatsCallback
import com.obravex.mediasdk.connection.AMRTCStatsReport
import com.obravex.meeting.api.AMSDKMediaStatusCallBack
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

internal class MediaStatsCallback(
    val manager: AMSDKMeetingManagerImpl,
    val callback: AMSDKMediaStatusCallBack
) : AMRTCStatsCallback {

    override fun onCompleted(status: Boolean, statsReport: Array<out AMRTCStatsReport>?) {
        if (!status || statsReport.isNullOrEmpty()) {
            AMSDKSchedulerUtils.scheduleMain(StatsFailedTask(this))
            return
        }
        val jsonObject = JSONObject()
        for (report in statsReport) {
            if (TextUtils.equals("ssrc", report?.type)) {
                val json = JSONObject()
                manager.convertStatsValuesToMap(report!!.values, json)
                val type = json.getString("mediaType")
                if (TextUtils.equals("audio", type)) {
                    // An audio entry with bytesSent is marked as sending, and only entries without
                    // it are checked for bytesRecv. An entry with both keys therefore gets only
                    // sendAudio.
                    if (json.containsKey("bytesSent")) {
                        json["sendAudio"] = true
                    } else if (json.containsKey("bytesRecv")) {
                        json["receiveAudio"] = true
                    }
                    // The array is created for the first entry of each kind and reused after that,
                    // so entries keep report order.
                    val array: JSONArray = jsonObject["audio"] as? JSONArray ?: JSONArray()
                    array.add(json)
                    jsonObject["audio"] = array
                } else if (TextUtils.equals("video", type)) {
                    // Video entries only get a receive flag; sending video entries carry no flag.
                    if (json.containsKey("bytesRecv")) {
                        json["receiveVideo"] = true
                    }
                    val array: JSONArray = jsonObject["video"] as? JSONArray ?: JSONArray()
                    array.add(json)
                    jsonObject["video"] = array
                }
            } else if ("VideoBwe" == report?.type) {
                val json = JSONObject()
                manager.convertStatsValuesToMap(report.values, json)
                jsonObject[report.type] = json
            }
        }

        AMSDKLogger.debug(
            "AMSDKMeetingManager", "getMediaStats " +
                    JSON.toJSONString(jsonObject)
        )
        AMSDKSchedulerUtils.scheduleMain(StatsReadyTask(this, jsonObject))
    }
}
