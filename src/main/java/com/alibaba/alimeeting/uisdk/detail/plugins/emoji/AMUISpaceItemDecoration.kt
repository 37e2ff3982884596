/*
 * Item decoration that puts a fixed vertical gap above every list item except the one at adapter
 * position 0.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emoji

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 列表项之间的纵向间距，首项上方不留
 */
class AMUISpaceItemDecoration(private val spacePx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view that is being removed reports NO_POSITION (-1), so it also gets the gap.
        outRect.top = if (parent.getChildAdapterPosition(view) == 0) 0 else spacePx
    }
}
