/*
 * Lets each join config type expose its shared meeting settings the same way.
 */
package com.obravex.meeting.impl.initialize

interface IAMSDKBaseMeetingConfig {
    val commonConfig: AMSDKCommonMeetingConfig
}
