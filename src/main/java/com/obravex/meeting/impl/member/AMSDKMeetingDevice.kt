/*
 * Describes one media device of a member and sorts stream ids into special kinds. Equality uses
 * only deviceType and phoneNum, so the mutable media flags never change whether two devices match.
 */
package com.obravex.meeting.impl.member

import android.text.TextUtils
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import kotlin.jvm.JvmStatic

data class AMSDKMeetingDevice(
  var deviceType: Int,
  var hasVideo: Boolean = false,
  var phoneNum: String? = "",
  var vmute: Boolean = false, // 视频禁音
  var mute: Boolean = false, // 音频禁音
  var streamReady: Boolean = false, // 是否已经开始推流
  var talking: Boolean = false // 是否在说话
) : AMSDKProguardKeep {
  companion object {
    const val DEVICE_SATURN = 0
    const val DEVICE_FREE_SWITCH = 1
    const val DEVICE_MCU = 2
    const val DEVICE_UNKNOWN = 3
    fun mapTypeString(deviceType: Int): String {
      return when (deviceType) {
        DEVICE_SATURN -> "SATURN"
        DEVICE_FREE_SWITCH -> "FreeSWITCH"
        DEVICE_MCU -> "MCU"
        else -> "UNKNOWN($deviceType)"
      }
    }
    @JvmStatic
    fun isNotValidateUser(streamId: String?): Boolean {
      // True for "main", any id starting with "screen", "content", or "freeswitch" in any case.
      // For example, "screen1" gives true, while null and "alice" give false.
      return isMcuStream(streamId) || isSharingScreen(streamId) || isFreeSwitch(streamId)
    }
    @JvmStatic
    fun isMcuStream(streamId: String?): Boolean {
      // The match is exact and case-sensitive, so "Main" is not an MCU stream.
      return TextUtils.equals("main", streamId)
    }
    @JvmStatic
    fun isSharingScreen(streamId: String?): Boolean {
      // Null or empty ids return false before the prefix check.
      if (TextUtils.isEmpty(streamId)) {
        return false
      }

      return streamId?.startsWith("screen") == true || TextUtils.equals(streamId, "content")
    }
    @JvmStatic
    fun isFreeSwitch(streamId: String?): Boolean {
      if (TextUtils.isEmpty(streamId)) {
        return false
      }
      // The comparison ignores case, so "FreeSWITCH" counts too.
      return "freeswitch".equals(streamId, true)
    }
  }


  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AMSDKMeetingDevice) return false

    if (deviceType != other.deviceType) return false
    // TextUtils.equals treats two null numbers as equal, but not null against "".
    if (!TextUtils.equals(phoneNum, other.phoneNum)) return false

    return true
  }


  override fun hashCode(): Int {
    var result = deviceType.hashCode()
    // A null phoneNum hashes as 0, which keeps the hash in line with the null-tolerant equals.
    result = 31 * result + (phoneNum?.hashCode() ?: 0)
    return result
  }
}
