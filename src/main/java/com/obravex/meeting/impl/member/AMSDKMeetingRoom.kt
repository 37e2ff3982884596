/*
 * Holds the two room-type strings, "mcu" and "normal", as constants.
 */
package com.obravex.meeting.impl.member

object AMSDKMeetingRoom {
  const val MEETING_MCU = "mcu"
  const val MEETING_NORMAL = "normal"
}
