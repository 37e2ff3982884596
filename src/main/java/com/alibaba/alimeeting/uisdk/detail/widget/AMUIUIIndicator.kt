/*
 * Shows one dot per page in a centred row, hidden unless there are at least two pages;
 * setItemCount rebuilds the dots and reapplies the kept selection, which setSelection marks
 * through each dot's selected state.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.toPx

/**
 * 宫格分页指示器：每页一个圆点，当前页选中；只有一页时隐藏
 */
class AMUIUIIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var selection = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setItemCount(count: Int) {
        // Dots are rebuilt only when the count differs, so repeated calls with the same count keep
        // the views.
        if (count != childCount) {
            removeAllViews()
            val size = 6.toPx(context)
            repeat(count) {
                addView(View(context).apply { setBackgroundResource(R.drawable.bg_cloud_meeting_indicator_dot) },
                    LayoutParams(size, size).apply { marginStart = size / 2; marginEnd = size / 2 })
            }
        }
        visibility = if (count > 1) View.VISIBLE else View.GONE
        // Clamps the old selection: 3 with count 2 becomes 1; count 0 gives 0, which selects
        // nothing.
        setSelection(selection.coerceAtMost(count - 1).coerceAtLeast(0))
    }

    fun setSelection(index: Int) {
        selection = index
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == index
        }
    }
}
