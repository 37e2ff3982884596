/*
 * Extension helpers that turn a meeting SDK client into UI values: display name, network icon,
 * avatar, identity checks, and mappings from SDK error, finish and status codes to the UI API's
 * codes. The file-level JvmName lets Java call them as static methods of AMUIMeetingClientEx.
 */
@file:JvmName("AMUIMeetingClientEx")

package com.alibaba.alimeeting.uisdk.detail.utils

import android.text.TextUtils
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AMUIClientStatusEvent
import com.alibaba.alimeeting.uisdk.api.AMUIErrorCode
import com.alibaba.alimeeting.uisdk.api.AMUIFinishCode
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.member.isTogetherItem as isTogetherItemInSdk

/**
 * 成员展示名：会中名称，为空时用手机号
 */
fun AMSDKMeetingClient?.getDisplayName(): String? {
    // A null receiver yields null.
    val client = this ?: return null
    // An empty or null name falls back to the cellPhone attribute, which may itself be null.
    return client.name.takeIf { !TextUtils.isEmpty(it) } ?: client.getAttribute("cellPhone")
}

/**
 * Without this JvmName the method would clash with the nullable-receiver extension above, because
 * both compile to a static method that takes one client.
 */
@JvmName("displayNameOf")
fun getDisplayName(client: AMSDKMeetingClient?): String? = client.getDisplayName()

/**
 * 网络状态图标：正常、弱网、断开
 */
@DrawableRes
fun AMSDKMeetingClient.getNetworkStatusDrawableRes(): Int = when (networkStatus) {
    // Every other status shows the good icon.
    AMSDKNetworkStatus.WEAK -> R.drawable.ic_cloud_meeting_network_weak
    AMSDKNetworkStatus.DISCONNECT -> R.drawable.ic_cloud_meeting_network_bad
    else -> R.drawable.ic_cloud_meeting_network_good
}

/**
 * 头像：外部可通过 uiController.loadAvatar 接管，否则显示名称首字
 */
fun AMSDKMeetingClient.bindAvatar(view: AMUIAvatarLayout) {
    val userName = getDisplayName()
    // If loadAvatar returns true, the controller has drawn the avatar; if there is no controller
    // or it returns false, the code falls through to the first-character text.
    val handled = AliMeetingUIManager.uiController
        ?.loadAvatar(view, getAttribute("avatarUrl"), this, userName) ?: false
    if (handled) {
        return
    }
    (view.contentView() as? TextView)?.text = userName?.take(1) ?: ""
}

/**
 * Renamed for the same JVM signature clash with the extension above.
 */
@JvmName("bindAvatarOf")
fun bindAvatar(client: AMSDKMeetingClient, view: AMUIAvatarLayout) = client.bindAvatar(view)

/**
 * 是否有可渲染的视频流：本端总有，远端需已开启视频流
 */
fun AMSDKMeetingClient.hasSmallVideo(): Boolean = isPublisher || isVideoStreamEnabled

/**
 * 外部（未登录）成员：没有用户id的普通成员
 */
fun isExternalUser(client: AMSDKMeetingClient): Boolean {
    val userId = client.userId
    // Only TYPE_USER clients can be external, and an empty userId or the value -1 counts as having
    // no id.
    return client.clientType == AMSDKClientType.TYPE_USER && (TextUtils.isEmpty(userId) || userId == "-1")
}

/**
 * 按uuid判断是否同一成员，空接收者不相同
 */
fun AMSDKMeetingClient?.isSameClient(other: AMSDKMeetingClient): Boolean =
    this != null && TextUtils.equals(uuid, other.uuid)

/**
 * “一起入会”的占位成员不参与展示和计数（与会议SDK的判断一致）
 */
fun AMSDKMeetingClient?.isTogetherItem(): Boolean = isTogetherItemInSdk()

/**
 * The SDK function is imported under another name so that the extension above delegates to it
 * instead of calling itself; this wrapper exposes it to Java without a signature clash.
 */
@JvmName("isTogetherItemOf")
fun isTogetherItem(client: AMSDKMeetingClient?): Boolean = client.isTogetherItem()

/**
 * 主持人设置成员权限，结果只记日志
 */
fun setClientPermission(client: AMSDKMeetingClient, permission: AMSDKPermission, granted: Boolean) {
    // Nothing happens when there is no current session manager or host manager.
    AMUISessionManager.curManager?.hostManager?.setClientPermission(client.uuid, permission, granted,
        object : AMSDKActionCallBack {
            override fun onSuccess() {
            }

            override fun onFailed(errCode: String, errorMsg: String?) {
                AMUISDKLogger.w(client, "AMUIMeetingClientEx", "setClientPermission $permission failed, $errCode $errorMsg")
            }
        })
}

/**
 * 没有对应UI错误码时返回null，不通知业务方
 */
fun AMSDKErrorCode.toUIErrorCode(): AMUIErrorCode? = AMUIErrorCode.values().firstOrNull { it.name == name }

/**
 * Codes match by enum constant name; a finish code with no UI counterpart becomes
 * HANGUP_BY_SERVER, while an unmatched error code becomes null.
 */
fun AMSDKFinishCode.toUIFinishCode(): AMUIFinishCode =
    AMUIFinishCode.values().firstOrNull { it.name == name } ?: AMUIFinishCode.HANGUP_BY_SERVER

/**
 * 只有上下线、音视频开关和主讲人变化通知业务方
 */
fun AMSDKMeetingClient.toUIStatusCode(event: AMSDKStatusEvent): AMUIClientStatusEvent? = when (event) {
    // The event chooses which flag is read, and the client's current flag chooses the variant,
    // e.g. STATUS_AUDIO with isAudioOn false gives AUDIO_CLOSED.
    AMSDKStatusEvent.STATUS_ONLINE ->
        if (isOnline) AMUIClientStatusEvent.CLIENT_ONLINE else AMUIClientStatusEvent.CLIENT_OFFLINE
    AMSDKStatusEvent.STATUS_AUDIO ->
        if (isAudioOn) AMUIClientStatusEvent.AUDIO_OPENED else AMUIClientStatusEvent.AUDIO_CLOSED
    AMSDKStatusEvent.STATUS_VIDEO ->
        if (isVideoOn) AMUIClientStatusEvent.VIDEO_OPENED else AMUIClientStatusEvent.VIDEO_CLOSED
    // Main speaker changes carry no on/off state.
    AMSDKStatusEvent.STATUS_MAIN_SPEAKER -> AMUIClientStatusEvent.MAIN_SPEAKER
    else -> null
}
