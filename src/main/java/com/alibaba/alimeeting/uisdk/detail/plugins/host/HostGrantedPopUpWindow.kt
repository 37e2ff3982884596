/*
 * Shows an inflated pop-up with a close button and an arrow. Its width wraps the content and its
 * height is fixed, converted with toPx. The close button and the hide timer both end in dismiss.
 * Callers position the arrow with adjustArrowLocation and can auto-dismiss the pop-up with
 * scheduleHide, which keeps at most one pending hide task.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.AMUIScheduleTask
import com.alibaba.alimeeting.uisdk.utils.scheduleMain
import com.alibaba.alimeeting.uisdk.utils.toPx

class HostGrantedPopUpWindow(
    context: Context
) : PopupWindow(context) {

    private val showView: View = LayoutInflater.from(context)
        .inflate(R.layout.layout_cloud_meeting_host_granted_pop_up, null, false)
    private var hideTask: AMUIScheduleTask? = null

    init {
        contentView = showView
        isFocusable = true
        isOutsideTouchable = false
        width = ConstraintLayout.LayoutParams.WRAP_CONTENT
        height = HEIGHT_POP_WINDOW.toPx(context)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        showView.findViewById<ImageView>(R.id.btnClose)
            .setOnClickListener {
                dismiss()
            }
    }

    fun adjustArrowLocation(marginEnd: Int) {
        (showView.findViewById<ImageView>(R.id.arrowItem).layoutParams as ConstraintLayout.LayoutParams).apply {
            // Sets the arrow's end margin to marginEnd minus the converted arrow width; e.g. a
            // marginEnd of 60 with WIDTH_ARROW converting to 30 gives 30.
            setMarginEnd(marginEnd - WIDTH_ARROW.toPx(showView.context))
            // Assigning the layoutParams back makes the view apply the changed margin.
            showView.findViewById<ImageView>(R.id.arrowItem)
                .layoutParams = this
        }
    }

    fun scheduleHide(delay: Long = 5000L) {
        // Cancelling the previous task makes a repeated call restart the timer instead of stacking
        // dismissals.
        hideTask?.cancel()
        hideTask = scheduleMain({
            dismiss()
        }, delay)
    }

    companion object {
        private const val HEIGHT_POP_WINDOW = 98
        private const val WIDTH_ARROW = 10
    }
}
