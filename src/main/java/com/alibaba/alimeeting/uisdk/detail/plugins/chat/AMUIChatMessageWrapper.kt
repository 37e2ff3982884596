/*
 * Bundles an SDK chat message with an own-message flag and sender name.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import com.obravex.meeting.api.AMSDKChatMessage

class AMUIChatMessageWrapper(val msg: AMSDKChatMessage, val isPublisher: Boolean, val userName: String?)
