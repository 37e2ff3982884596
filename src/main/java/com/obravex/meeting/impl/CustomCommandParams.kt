/*
 * Writes a confirm callback and the stored message id into a JSON builder when invoked as a
 * function.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.impl.utils.AMSDKJsonObjectBuilder

internal class CustomCommandParams(private val messageId: String) :
    (AMSDKJsonObjectBuilder) -> Unit {
    override fun invoke(builder: AMSDKJsonObjectBuilder) {
        builder.to("callback", "confirm")
        builder.to("messageId", messageId)
    }
}
