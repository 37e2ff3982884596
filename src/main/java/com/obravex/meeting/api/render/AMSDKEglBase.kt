/*
 * Owns one AMRTCEglBase, made by the no-argument constructor, until release frees it.
 */
package com.obravex.meeting.api.render

import com.obravex.mediasdk.render.AMRTCEglBase

/**
 * Holds a EGL Base.
 * [AMRTCEglBase]
 *
 */
class AMSDKEglBase private constructor(
    private var mEglBase: AMRTCEglBase?
) {

    constructor() : this(AMRTCEglBase())

    fun getRtcEglBase(): AMRTCEglBase? {
        return this.mEglBase
    }

    fun release() {
        this.mEglBase?.release()
        // Clearing makes later release calls no-ops and makes getRtcEglBase return null.
        this.mEglBase = null
    }
}
