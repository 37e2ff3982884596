/*
 * Spaces a row of plugin icons: every item gets spacePx as its left offset, except the one at
 * adapter position 0.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 插件图标之间的横向间距，首个图标前不留
 */
class AMUIActionIconMenuDecoration(private val spacePx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = if (parent.getChildAdapterPosition(view) == 0) 0 else spacePx
    }
}
