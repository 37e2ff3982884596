/*
 * The two kinds of floating window: screen share or video.
 */
package com.alibaba.alimeeting.uisdk.api

/**
 * 悬浮窗类型
 */
enum class AMUIFloatingType {
    ScreenShare,
    Video
}
