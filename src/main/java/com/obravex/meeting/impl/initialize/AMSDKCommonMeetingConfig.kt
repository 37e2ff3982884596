/*
 * Gathers the meeting settings shared by both join paths into one holder with no logic.
 * AMSDKFreeApiJoinConfig and AMSDKWSSJoinConfig each expose it through
 * IAMSDKBaseMeetingConfig.commonConfig.
 */
package com.obravex.meeting.impl.initialize

import android.content.Context

import com.obravex.mediasdk.connection.AMRTCMediaConnectionMode
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.impl.utils.AMSDKJoinType

/**
 * Only defaultCameraOpen, connectionMode and defaultMuteAudio are var, so they can change after
 * construction. The nullable fields are optional. originalConfigs keeps the raw key/value input
 * beside the typed fields.
 */
class AMSDKCommonMeetingConfig(
    val context: Context,
    val meetingUuid: String,
    val meetingCode: String?,
    val elgBase: AMSDKEglBase,
    val defaultSpeakerOpen: Boolean,
    val supportVideo: Boolean,
    var defaultCameraOpen: Boolean,
    val enableAecDump: Boolean,
    val dataChannel: Boolean?,
    val aecDumpFileLimitSize: Int,
    val aecDumpFilePath: String?,
    val joinType: AMSDKJoinType,
    val originalConfigs: Map<String, Any?>,
    var connectionMode: AMRTCMediaConnectionMode,
    val loggerPrinter: AMSDKLoggerPrinter?,
    val usePre: Boolean,
    val autoAdjustAudioFocus: Boolean,
    var defaultMuteAudio: Boolean,
    val clientType: String,
    val videoBitrate: Int?,
    val securityTransPort: Boolean,
    val enablePermission: Boolean,
    val forceVideoWidth: Int?,
    val forceVideoHeight: Int?,
    val checkAvInitStatusByHost: Boolean,
    val gzipSdp: Boolean
) {
}
