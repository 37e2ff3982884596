/*
 * Callback contract that receives the wrapper of each chat message as it is added.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

/**
 * 新增聊天消息监听
 */
interface IAMUIMessageAddedListener {
    fun onMessageAdded(msgWrapper: AMUIChatMessageWrapper)
}
