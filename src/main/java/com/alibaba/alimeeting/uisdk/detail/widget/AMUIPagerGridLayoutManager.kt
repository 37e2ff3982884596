/*
 * Layout manager that splits adapter items into pages of rows times columns cells, places the
 * pages end to end along one axis and scrolls by a single pixel offset. onLayoutChildren
 * recomputes the page count, clamps the offset and calls fill, which places the visible cells of
 * the current and next page; scrolling moves the offset and refills. rows and columns must be
 * positive, because onePageSize is used as a divisor.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 分页宫格布局：每页 rows x columns 个成员，按页横向（或纵向）排列
 */
class AMUIPagerGridLayoutManager(
    private var rows: Int,
    private var columns: Int,
    private val orientation: Int
) : RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {

    companion object {
        /**
         * These values differ from RecyclerView's own orientation constants, where HORIZONTAL is
         * 0; any value other than HORIZONTAL here gives a vertical layout.
         */
        const val VERTICAL = 0
        const val HORIZONTAL = 1
    }

    interface IAMUIPageListener {
        fun onSelectPageChange(lastPageIndex: Int, newPageIndex: Int)

        /**
         * Receives the number of pages, and only when it changes.
         */
        fun onPageSizeChanged(pageSize: Int)
    }

    private var pageListener: IAMUIPageListener? = null
    /**
     * Pixels scrolled along the paging axis, kept between 0 and maxOffset.
     */
    private var scrollOffset = 0
    private var currentPage = 0
    private var pageCount = 0

    val onePageSize: Int
        get() = rows * columns

    fun setPageListener(listener: IAMUIPageListener?) {
        pageListener = listener
    }

    /**
     * A new grid size keeps the first item of the current page in view.
     */
    fun setPageSize(rows: Int, columns: Int) {
        if (this.rows == rows && this.columns == columns) return
        // Computed with the old size, e.g. page 2 of a 2x2 grid starts at item 8, which under 3x3
        // falls on page 8 / 9 = 0.
        val firstItem = currentPage * onePageSize
        this.rows = rows
        this.columns = columns
        val page = firstItem / onePageSize
        scrollOffset = page * pageExtent()
        changePage(page)
        requestLayout()
    }

    private fun isHorizontal() = orientation == HORIZONTAL

    private fun usableWidth() = width - paddingLeft - paddingRight

    private fun usableHeight() = height - paddingTop - paddingBottom

    private fun pageExtent() = if (isHorizontal()) usableWidth() else usableHeight()

    /**
     * Scroll offset of the page that holds the given position.
     */
    internal fun offsetOfPosition(position: Int) = position / onePageSize * pageExtent()

    internal fun currentOffset() = scrollOffset

    internal fun pageExtentPx() = pageExtent()

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun canScrollHorizontally() = isHorizontal()

    override fun canScrollVertically() = !isHorizontal()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.isPreLayout) return
        // Ceiling division, e.g. 10 items at 4 per page give (10 + 3) / 4 = 3 pages.
        val count = (itemCount + onePageSize - 1) / onePageSize
        if (count != pageCount) {
            pageCount = count
            pageListener?.onPageSizeChanged(count)
        }
        // Clamped because the item count or the view size may have shrunk since the offset was
        // set.
        scrollOffset = scrollOffset.coerceAtMost(maxOffset()).coerceAtLeast(0)
        if (pageExtent() > 0) {
            // Rounds to the nearest page, e.g. offset 1600 with extent 1000 selects page 2.
            changePage((scrollOffset.toFloat() / pageExtent()).roundToInt())
        }
        fill(recycler)
    }

    private fun maxOffset() = ((pageCount - 1).coerceAtLeast(0)) * pageExtent()

    private fun itemRect(position: Int): Rect {
        val page = position / onePageSize
        val index = position % onePageSize
        val itemWidth = usableWidth() / columns
        val itemHeight = usableHeight() / rows
        // Example, horizontal 2x2 with usable 1000 x 800 and no padding: position 6 is page 1,
        // index 2, so column 0 and row 1, which gives left 1000 and top 400 in unscrolled
        // coordinates.
        val left = paddingLeft + (if (isHorizontal()) page * usableWidth() else 0) + index % columns * itemWidth
        val top = paddingTop + (if (isHorizontal()) 0 else page * usableHeight()) + index / columns * itemHeight
        return Rect(left, top, left + itemWidth, top + itemHeight)
    }

    private fun fill(recycler: RecyclerView.Recycler) {
        detachAndScrapAttachedViews(recycler)
        if (itemCount == 0 || pageExtent() <= 0) return
        val dx = if (isHorizontal()) scrollOffset else 0
        val dy = if (isHorizontal()) 0 else scrollOffset
        val visible = Rect(dx, dy, dx + width, dy + height)
        // While scrolling, the viewport spans at most this page and the next, so only those two
        // pages are tried.
        val firstPage = scrollOffset / pageExtent()
        val end = ((firstPage + 2) * onePageSize).coerceAtMost(itemCount)
        val insets = Rect()
        for (position in firstPage * onePageSize until end) {
            val rect = itemRect(position)
            if (!Rect.intersects(visible, rect)) continue
            val view = recycler.getViewForPosition(position)
            addView(view)
            calculateItemDecorationsForChild(view, insets)
            // Each cell is measured at its exact size minus the decoration insets, so the
            // decorations fit inside the cell.
            view.measure(
                View.MeasureSpec.makeMeasureSpec(rect.width() - insets.left - insets.right, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rect.height() - insets.top - insets.bottom, View.MeasureSpec.EXACTLY)
            )
            // Subtracting the offset turns content coordinates into on-screen ones.
            layoutDecorated(view, rect.left - dx, rect.top - dy, rect.right - dx, rect.bottom - dy)
        }
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int =
        scrollBy(dx, recycler)

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int =
        scrollBy(dy, recycler)

    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        // Returns the distance actually moved, e.g. offset 1900, max 2000 and delta 300 consume
        // 100; a value short of the delta tells RecyclerView the edge was reached.
        val target = (scrollOffset + delta).coerceAtLeast(0).coerceAtMost(maxOffset())
        val consumed = target - scrollOffset
        scrollOffset = target
        fill(recycler)
        return consumed
    }

    override fun scrollToPosition(position: Int) {
        // Jumps to the start of the page that holds the position, not to the item itself.
        scrollOffset = offsetOfPosition(position).coerceAtMost(maxOffset())
        changePage(position / onePageSize)
        requestLayout()
    }

    override fun onScrollStateChanged(state: Int) {
        // When scrolling stops, the page nearest the offset becomes current; the offset itself is
        // not snapped.
        if (state == RecyclerView.SCROLL_STATE_IDLE && pageExtent() > 0) {
            changePage((scrollOffset.toFloat() / pageExtent()).roundToInt())
        }
    }

    private fun changePage(page: Int) {
        if (page != currentPage) {
            val last = currentPage
            currentPage = page
            pageListener?.onSelectPageChange(last, page)
        }
    }

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF {
        // Only the sign matters: -1, 0 or 1 along the paging axis tells a smooth scroller which
        // way to move.
        val diff = offsetOfPosition(targetPosition) - scrollOffset
        val direction = if (diff == 0) 0f else diff / abs(diff).toFloat()
        return if (isHorizontal()) PointF(direction, 0f) else PointF(0f, direction)
    }

    override fun computeHorizontalScrollOffset(state: RecyclerView.State) = if (isHorizontal()) scrollOffset else 0

    override fun computeHorizontalScrollRange(state: RecyclerView.State) = if (isHorizontal()) pageCount * usableWidth() else 0

    override fun computeHorizontalScrollExtent(state: RecyclerView.State) = if (isHorizontal()) usableWidth() else 0

    override fun computeVerticalScrollOffset(state: RecyclerView.State) = if (isHorizontal()) 0 else scrollOffset

    override fun computeVerticalScrollRange(state: RecyclerView.State) = if (isHorizontal()) 0 else pageCount * usableHeight()

    override fun computeVerticalScrollExtent(state: RecyclerView.State) = if (isHorizontal()) 0 else usableHeight()
}
