package com.obravex.meeting.impl.loggor

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object AMSDKUrlUtils {
    /**
     * Null for text that is not an http(s) URL.
     */
    fun getUrl(url: String): HttpUrl? = url.toHttpUrlOrNull()
}
