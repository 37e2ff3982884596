/*
 * Snaps AMUIPagerGridLayoutManager scrolling to page boundaries: findSnapView and
 * findTargetSnapPosition pick the first item of a page, and calculateDistanceToFinalSnap turns an
 * item into a scroll distance from the current offset along the scroll axis. With any other layout
 * manager nothing snaps.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import kotlin.math.roundToInt

/**
 * 宫格按页吸附：松手后停在最近的一页，快速滑动翻到相邻页
 */
class AMUIPagerGridSnapHelper : SnapHelper() {

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val manager = layoutManager as? AMUIPagerGridLayoutManager ?: return intArrayOf(0, 0)
        val distance = manager.offsetOfPosition(manager.getPosition(targetView)) - manager.currentOffset()
        return if (manager.canScrollHorizontally()) intArrayOf(distance, 0) else intArrayOf(0, distance)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val manager = layoutManager as? AMUIPagerGridLayoutManager ?: return null
        if (manager.pageExtentPx() <= 0) return null
        // Rounds to the nearest page: an offset of 1.6 pages settles on page 2's first item.
        val page = (manager.currentOffset().toFloat() / manager.pageExtentPx()).roundToInt()
        return manager.findViewByPosition(page * manager.onePageSize)
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val manager = layoutManager as? AMUIPagerGridLayoutManager ?: return RecyclerView.NO_POSITION
        if (manager.pageExtentPx() <= 0 || manager.itemCount == 0) return RecyclerView.NO_POSITION
        val velocity = if (manager.canScrollHorizontally()) velocityX else velocityY
        val basePage = manager.currentOffset() / manager.pageExtentPx()
        // basePage floors, so a forward fling goes to the next page, and a zero or backward fling
        // goes to the start of the page partly shown.
        val page = if (velocity > 0) basePage + 1 else basePage
        val lastPage = (manager.itemCount - 1) / manager.onePageSize
        return page.coerceAtMost(lastPage) * manager.onePageSize
    }
}
