/*
 * Listener given a meeting's online and offline member counts together.
 */
package com.alibaba.alimeeting.uisdk.detail

/**
 * 会中在线、离线成员数量变化监听
 */
interface AMUIMeetingMemberCountsChangeListener {
    fun onMemberCountsChanged(onlineCounts: Int, offlineCounts: Int)
}
