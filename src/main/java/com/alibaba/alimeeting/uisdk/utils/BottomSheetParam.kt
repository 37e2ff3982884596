/*
 * Pairs an integer height, named in pixels, with a flag for whether bottom sheet content scrolls.
 */
package com.alibaba.alimeeting.uisdk.utils

data class BottomSheetParam(
    val pxHeight: Int,
    val needScroll: Boolean
)
