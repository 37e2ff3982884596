/*
 * Callback contract that delivers the chosen emoji as an integer type code.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emoji

/**
 * 表情选择监听，emoji 为表情类型 0..4
 */
interface IAMUIEmojiSelectListener {
    fun onEmojiSelected(emoji: Int)
}
