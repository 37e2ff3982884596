/*
 * Carries one device-state event for a meeting member, the type that
 * AMSDKInternalMeetingClient.updateDeviceState receives. deviceMsgType holds one of the TYPE_
 * codes and says which change is reported. The other fields carry the device's video, mute,
 * stream, talking, network and online flags as they stand. The companion turns the code into a
 * label, and toString joins it with AMSDKMeetingDevice.mapTypeString for logs.
 */
package com.obravex.meeting.impl.member

import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKMeetingClient

data class AMSDKDeviceMsg(
  val deviceMsgType: Int,
  val deviceType: Int,
  var hasVideo: Boolean = false,
  val phoneNum: String? = "",
  val uuid: String?,
  var vmute: Boolean = false, // 视频禁音
  var mute: Boolean = false, // 音频禁音
  val streamReady: Boolean = false, // 是否已经开始推流
  var isTalking: Boolean = false, // 是否在说话
  val updateOtherState: Boolean = true, // 是否影响其他状态变化
  var networkQuality: AMSDKNetworkQuality? = AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY,
  var netStatus: AMSDKNetworkStatus? = AMSDKNetworkStatus.NORMAL,
  var isOnline: Boolean = false,
  var ringing: Boolean = false,
  var isPSTNOnline: Boolean? = null,
  var isRTCOnline: Boolean? = null,
  var simulateMsg: Boolean = false // 标记用于模拟的消息
) {
  companion object {
    const val TYPE_ONLINE = 0
    const val TYPE_OFFLINE = 1
    const val TYPE_MUTE = 2
    const val TYPE_VMUTE = 3
    const val TYPE_TALKING = 4
    const val TYPE_STREAM_READY = 5
    const val TYPE_RINGING = 6
    const val TYPE_NETWORK_QUALITY = 7
    /**
     * Any code outside 0..7 becomes a label rather than an error, so 9 gives "INVALID_TYPE(9)".
     */
    fun msgToString(msg: Int): String {
      return when (msg) {
        TYPE_ONLINE -> "ONLINE"
        TYPE_OFFLINE -> "OFFLINE"
        TYPE_MUTE -> "MUTE"
        TYPE_VMUTE -> "VMUTE"
        TYPE_TALKING -> "TALKING"
        TYPE_STREAM_READY -> "STREAM_READY"
        TYPE_RINGING -> "RINGING"
        TYPE_NETWORK_QUALITY -> "NETWORK_QUALITY"
        else -> "INVALID_TYPE($msg)"
      }
    }
  }

  /**
   * Leaves out networkQuality, netStatus, isPSTNOnline, isRTCOnline and simulateMsg, so log lines
   * show none of them.
   */
  override fun toString(): String {
    return "DeviceMsg{msgType=${msgToString(deviceMsgType)} deviceType=${AMSDKMeetingDevice.mapTypeString(deviceType)} phoneNum=$phoneNum uuid=$uuid updateOther=$updateOtherState vmute=$vmute mute=$mute hasVideo=$hasVideo streamReady=$streamReady talking=${isTalking} online=$isOnline ringing=$ringing}"
  }
}
