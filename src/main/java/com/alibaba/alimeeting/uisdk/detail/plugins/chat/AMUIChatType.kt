/*
 * String tags compared with an SDK message's type to route chat handling.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

object AMUIChatType {

    const val PERMISSION_ASK = "ask"

    const val INTERACT = "interact"

    /**
     * 普通文本类型
     */
    const val TEXT = "plainText"
}
