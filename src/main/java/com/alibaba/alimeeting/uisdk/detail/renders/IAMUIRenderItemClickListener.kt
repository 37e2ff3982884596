/*
 * Receives single and double taps on render cells, with the adapter position and that cell's
 * client, which may be null.
 */
package com.alibaba.alimeeting.uisdk.detail.renders

import android.view.View
import com.obravex.meeting.api.member.AMSDKMeetingClient

interface IAMUIRenderItemClickListener {
    fun onRenderClientSingleClick(adapterPosition: Int, relateClient: AMSDKMeetingClient?)

    fun onRenderClientDoubleClick(adapterPosition: Int, relateClient: AMSDKMeetingClient?, parent: View)
}
