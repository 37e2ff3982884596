package com.alibaba.alimeeting.uisdk.detail

import com.alibaba.alimeeting.uisdk.core.AMUISessionManager

object EnablePublisherVideoAction : Function0<Unit> {

    // Re-enables the local camera if it was on, e.g. after returning to the foreground
    override fun invoke() {
        val publisherClient = AMUISessionManager.getCurManager()?.publisherClient
        // "== true" also skips the call when there is no manager or client.
        if (publisherClient?.isVideoOn == true) {
            publisherClient.enableVideo(true, null)
        }
    }

}
