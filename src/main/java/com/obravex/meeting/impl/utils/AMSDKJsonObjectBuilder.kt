/*
 * Builds JSONObject trees on a stack: each json call pushes a new object, `to` writes into the
 * innermost one, and the finished object is popped and returned.
 */
package com.obravex.meeting.impl.utils

import com.alibaba.fastjson.JSONObject

import java.util.ArrayDeque
import java.util.Deque

internal class AMSDKJsonObjectBuilder {
    private val deque: Deque<JSONObject> = ArrayDeque()

    fun json(
        build: AMSDKJsonObjectBuilder.() -> Unit
    ): JSONObject {
        deque.push(JSONObject())
        this.build()
        return deque.pop()
    }

    infix fun <T> String.to(value: T) {
        // Calling this outside a json block finds an empty stack, so put is called on null and
        // fails.
        deque.peek().put(this, value)
    }

    @JvmName("put")
    fun <T> to(key: String, value: T) {
        deque.peek().put(key, value)
    }
}
