/*
 * Writes join parameters to a JSON builder: keys outside excludeItems in the configs' order, then
 * any non-null meetingToken again, masked if a long string, even when its key was excluded.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.impl.utils.AMSDKJsonObjectBuilder

import java.util.LinkedHashMap

internal class ReportJoinMeetingParams(
    private val configs: Map<String, Any?>,
    private val excludeItems: Array<String>
) : (AMSDKJsonObjectBuilder) -> Unit {
    override fun invoke(builder: AMSDKJsonObjectBuilder) {
        val params = LinkedHashMap<String, Any?>().apply {
            for ((k, v) in configs) {
                if (!excludeItems.contains(k)) {
                    put(k, v)
                }
            }
        }
        for ((k, v) in params) {
            builder.to(k, v)
        }
        // Only the first half of a string token is reported, the rest is masked
        configs["meetingToken"]?.apply {
            // A string of 3 or more characters keeps its first length/2, e.g. "abcdefg" becomes
            // "abc****"; shorter strings and other types are written unchanged.
            if (this is String && this.length > 2) {
                builder.to(
                    "meetingToken",
                    substring(0, length / 2) + "****"
                )
            } else {
                builder.to("meetingToken", this)
            }
        }
    }
}
