/*
 * A tap on the first meeting tip logs a page event, marks the tip closed by click in the tips
 * model, and hides it.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.view.View
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent

internal class Tips1ClickListener(private val provider: Tips1ClickListenerProvider) : View.OnClickListener {
    override fun onClick(v: View) {
        onModulePageEvent("Page_MeetingDetail", "CloseMeetingTips")
        provider.model.isTips1ClosedByClick = true
        provider.model.tipsView.hideTips1()
    }
}
