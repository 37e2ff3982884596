/*
 * A tap on the main-speaker tip logs a page event with the speaker's uuid, empty if there is none.
 * It then passes the current speaker to the model's action when both exist.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.view.View
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent

internal class Tips2ClickListener(private val provider: Tips2ClickListenerProvider) : View.OnClickListener {
    override fun onClick(v: View) {
        onModulePageEvent("Page_MeetingDetail",
            "TapMainSpeaker",
            "clientUuid",
            provider.model.curMainSpeaker?.uuid ?: "")
        val curMainSpeaker = provider.model.curMainSpeaker
        if (curMainSpeaker != null) {
            provider.model.mainSpeakerAction?.invoke(curMainSpeaker)
        }
    }
}
