package com.alibaba.alimeeting.uisdk.api

/**
 * 悬浮窗口显示配置
 */
class AMUIFloatingShowConfig(
    //悬浮窗口宽，像素
    val with: Int,

    //悬浮窗口高，像素
    val height: Int,

    //悬浮窗口圆角
    val radius: Float,

    //悬浮窗口显示的横坐标位置，像素
    val startX: Int,

    //悬浮窗口显示的纵坐标位置，像素
    val startY: Int
)
