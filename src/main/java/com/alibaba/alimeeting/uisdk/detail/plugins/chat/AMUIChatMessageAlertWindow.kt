/*
 * A transparent popup that previews one chat message for a limited time. The caller sets the text
 * with updateContent, which also returns the width the content will take, then shows the window
 * and calls scheduleHide. Each scheduleHide cancels the pending dismissal and starts a new one, so
 * only the latest delay counts. showHeight is the fixed height value exposed alongside that width.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.AMUIScheduleTask
import com.alibaba.alimeeting.uisdk.utils.scheduleMain
import com.alibaba.alimeeting.uisdk.utils.toPx
import kotlinx.android.synthetic.main.layout_cloud_meeting_chat_alert.view.alertContent
import kotlin.math.min

class AMUIChatMessageAlertWindow(context: Context) : PopupWindow(context) {

    private val showView = LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_chat_alert, null, false)
    /**
     * Both bounds are applied to the text view in init, and MAX_WIDTH also caps the width that
     * updateContent returns.
     */
    private val MAX_WIDTH = 180.toPx(context)
    private val MIN_WIDTH = 100.toPx(context)
    val showHeight = 48.toPx(context)

    init {
        contentView = showView
        isFocusable = true
        isOutsideTouchable = false
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        showView.alertContent.maxWidth = MAX_WIDTH
        showView.alertContent.minWidth = MIN_WIDTH
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun updateContent(text: String?): Int {
        showView.alertContent.text = text

        // Measures the text with the view's own paint and adds the container and text paddings, so
        // the width is known without a layout pass; a null text measures as empty.
        val expectedWidth = showView.paddingStart + showView.paddingEnd + showView.alertContent.paint.measureText(text ?: "") + showView.alertContent.paddingStart + showView.alertContent.paddingEnd

        // toInt drops the fraction, and the result never exceeds MAX_WIDTH: a 300px text with 40px
        // of padding gives 340, then the cap applies.
        return min(expectedWidth.toInt(), MAX_WIDTH)
    }

    private var hideTask: AMUIScheduleTask? = null

    /**
     * Cancelling the old task first means repeated calls keep the popup open until delayMills
     * after the last call, 3000 ms by default.
     */
    fun scheduleHide(delayMills: Long = 3000) {
        hideTask?.cancel()
        hideTask = scheduleMain({
            dismiss()
        }, delayMills)
    }
}
