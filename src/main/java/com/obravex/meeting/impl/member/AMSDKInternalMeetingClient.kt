/*
 * Extends the public meeting client with internal hooks. They apply AMSDKDeviceMsg or AMSDKUserMsg
 * updates and replace the user. They switch video and audio with an operation label and an
 * optional callback. They also hold ring, main-speaker, screen-share, creator, remote-stream and
 * media-stream state.
 */
package com.obravex.meeting.impl.member

import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.member.AMSDKMeetingClient

interface AMSDKInternalMeetingClient : AMSDKMeetingClient {

  fun kickFromConference()

  /**
   * operation names what triggered the change; callback may be null.
   */
  fun enableVideoInternal(enable: Boolean, operation: String, callback: AMSDKActionCallBack?)
  /**
   * Takes the same operation label and nullable callback as enableVideoInternal.
   */
  fun muteVideoInternal(mute: Boolean, operation: String, callback: AMSDKActionCallBack?)
  fun muteAudioInternal(mute: Boolean, operation: String, callback: AMSDKActionCallBack?)

  var isRing: Boolean
  var mainSpeaker: Boolean
  var isScreenShare: Boolean
  /**
   * Redeclared as var, so internal callers can set the creator flag through this interface.
   */
  override var isCreator: Boolean
  fun updateDeviceState(deviceMsg: AMSDKDeviceMsg)

  /**
   * An overload of the device-message version that takes a user-level message instead.
   */
  fun updateDeviceState(userMsg: AMSDKUserMsg)

  fun updateUser(user: AMSDKUser)
  fun updateReceiveVideoStatus(status: Boolean)
  fun receiveVideoStatus(): Boolean

  fun updateReceiveRemoteStream(enable: Boolean)
  var mediaStream: AMRTCMediaStream?
  val user: AMSDKUser?
  val roomType: String

}
