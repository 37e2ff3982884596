/*
 * A fresh builder per call means separate top-level builds never share a stack.
 */
package com.obravex.meeting.impl.utils

import com.alibaba.fastjson.JSONObject

internal fun json(build: AMSDKJsonObjectBuilder.() -> Unit): JSONObject {
    return AMSDKJsonObjectBuilder().json(build)
}
