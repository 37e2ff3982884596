package com.obravex.meeting.api.render

import com.obravex.mediasdk.render.AMRTCRenderView

/**
 * 视频画布：成员的视频流通过 AMSDKMeetingClient.addRenderView 绘制到画布上
 */
interface AMSDKVideoCanvas : AMRTCRenderView
