/*
 * Feeds a paged grid of meeting members' video cells to a RecyclerView, keeping the member list in
 * the shared meetingClients object and binding each position's client into an AMUIRenderHolder.
 * Adding or removing members picks a new grid size for the layout manager and item decoration,
 * re-sorts the list and then refreshes. Refreshes are skipped while paused, and unforced ones are
 * limited to one per MIN_REFRESH_INTERVAL through a delayed Handler message. Page changes (once
 * the meeting is joined) and client updates hand video-decoding choices to meetingClients, and
 * taps on the grid background reach the click listener as position -1 with no client.
 */
package com.alibaba.alimeeting.uisdk.detail.renders

import android.content.Context
import android.os.Handler
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPageRecyclerView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPagerGridLayoutManager
import com.alibaba.alimeeting.uisdk.utils.toPx
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKEglBase

class AMUIRenderListAdapter(
    private val context: Context,
    private val eglContext: AMSDKEglBase,
    private val layoutManager: AMUIPagerGridLayoutManager,
    recyclerView: AMUIPageRecyclerView,
    private val meetingClients: AMUIGridMeetingClients
) : AMUIBaseRenderAdapter() {

    companion object {
        const val MSG_NOTIFY_DATA_SET_CHANGE = 11
        /**
         * Milliseconds, compared against differences of System.currentTimeMillis().
         */
        const val MIN_REFRESH_INTERVAL = 300
    }

    // 内部使用的inflater
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private val itemDecoration = AMUIGridItemDecoration(1.toPx(context), 2)

    /**
     * False from onPagePause until onPageResume or onMeetingJoined; it blocks refreshes, a delayed
     * refresh that is already queued, page-change video handling and decoding checks.
     */
    private var shouldUpdateItem: Boolean = true

    private var renderItemClickListener: IAMUIRenderItemClickListener? = null

    /**
     * curRow and curCol hold the grid chosen by updateSpanCount and stay 0 until it first picks
     * one.
     */
    private var curRow = 0

    private var curCol = 0

    /**
     * Wall-clock time of the last refresh, which the throttle in notifyDataSetChangeInternal
     * measures against.
     */
    private var lastDataSetChangeTime = 0L

    private val parentGestureDetector: GestureDetector =
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // The base SimpleOnGestureListener returns false here, so each confirmed single
                // tap on the grid itself is reported as position -1 with a null client.
                if (!super.onSingleTapConfirmed(e)) {
                    renderItemClickListener?.onRenderClientSingleClick(-1, null)
                }
                return true
            }
        })

    // 用于延迟刷新列表，限制刷新频率
    private val msgHandler = Handler(Handler.Callback {
        when (it.what) {
            MSG_NOTIFY_DATA_SET_CHANGE -> {
                // A delayed message can arrive after onPagePause, so the flag is checked again
                // before refreshing.
                if (shouldUpdateItem) {
                    lastDataSetChangeTime = System.currentTimeMillis()
                    notifyDataSetChanged()
                }
            }
        }
        true
    })

    init {
        // Item ids come from each client's uuid hash in getItemId.
        setHasStableIds(true)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.isClickable = true
        // Touches on the RecyclerView go to the detector, and its return value decides whether the
        // event counts as handled.
        recyclerView.setOnTouchListener { _, event -> parentGestureDetector.onTouchEvent(event) }
    }

    override fun curRenderRow(): Int {
        return curRow
    }

    override fun curRenderCol(): Int {
        return curCol
    }

    /**
     * 设置RenderItemClick监听
     */
    override fun setRenderListClickListener(clickListener: IAMUIRenderItemClickListener?) {
        this.renderItemClickListener = clickListener
    }

    /**
     * 视频页发生变化
     */
    override fun onVisiblePageChanged(lastPageIndex: Int, newPageIndex: Int) {
        // 会中才进行
        val curDetail = AMUISessionManager.curDetailPresenter ?: return
        if (!curDetail.isMeetingJoined() || !shouldUpdateItem) return
        meetingClients.handleVideoStatusForPageChange(lastPageIndex, newPageIndex)
    }

    private fun onClientSizeChanged() {
        // 对会中成员重新排序
        meetingClients.sort()
        itemDecoration.updateClientSize(meetingClients.size)
    }

    override fun onMeetingJoined() {
        shouldUpdateItem = true
        // Passing the same index as both old and new page re-evaluates video for the current page.
        onVisiblePageChanged(meetingClients.curPageIndex, meetingClients.curPageIndex)
        updateSpanCount()
        // Forced refresh that skips the rate limit.
        notifyDataSetChangeInternal(true)
    }

    /**
     * 检测是否需要打开/关闭视频流
     */
    private fun checkClientVideoDecoding(client: AMSDKMeetingClient, position: Int) {
        if (!shouldUpdateItem) {
            return
        }
        meetingClients.checkEnableClientVideoDecoding(client, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AMUIRenderHolder {
        val itemView = inflater.inflate(R.layout.layout_cloud_meeting_grid_cell, parent, false)
        val layoutHelper = AMUIRenderLayoutHelper(itemView)
        return AMUIRenderHolder(itemView, layoutHelper)
    }

    override fun onBindViewHolder(holder: AMUIRenderHolder, position: Int) {
        val clientCount = meetingClients.size
        // Negative positions and those at or above the client count release the holder instead of
        // binding a client.
        if (position < 0 || position >= clientCount) {
            holder.release()
            return
        }
        val client = meetingClients[position]
        holder.setClient(context, client, clientCount, meetingClients.isRenderItemVisible(position), eglContext, renderItemClickListener)
    }

    override fun getItemCount(): Int {
        return meetingClients.size
    }

    override fun onViewRecycled(holder: AMUIRenderHolder) {
        holder.release()
    }

    override fun getItemId(position: Int): Long {
        // Positions past the end map to 0, and a null client or null uuid also gives 0 through
        // Kotlin's nullable hashCode.
        return if (position >= meetingClients.size) 0 else meetingClients[position]?.uuid.hashCode().toLong()
    }

    override fun addClient(client: AMSDKMeetingClient?) {
        if (client == null) {
            return
        }
        // Duplicates are found by uuid, not by object identity.
        val targetIndex = getClientIndex(client)
        // 不重复添加相同的client
        if (targetIndex < 0) {
            meetingClients.add(client)
        }
        // Span, sort and a forced refresh run even when the client was already present.
        updateSpanCount()
        onClientSizeChanged()
        notifyDataSetChangeInternal(true)
    }

    override fun addClients(clients: List<AMSDKMeetingClient>) {
        clients.forEach {
            val targetIndex = getClientIndex(it)
            // 不重复添加相同的client
            if (targetIndex < 0) {
                meetingClients.add(it)
            }
        }
        updateSpanCount()
        onClientSizeChanged()
        notifyDataSetChangeInternal(true)
    }

    override fun getClientIndex(client: AMSDKMeetingClient?): Int {
        if (client == null) {
            return -1
        }
        return meetingClients.indexOfClient(client.uuid)
    }

    override fun removeClient(client: AMSDKMeetingClient) {
        // Layout and refresh run only when meetingClients reports that something was removed.
        if (meetingClients.removeClient(client)) {
            updateSpanCount()
            onClientSizeChanged()
            notifyDataSetChangeInternal(true)
        }
    }

    override fun removeClients(clients: List<AMSDKMeetingClient>) {
        meetingClients.removeClients(clients)
        updateSpanCount()
        onClientSizeChanged()
        notifyDataSetChangeInternal(true)
    }

    override fun updateSpanCount() {
        // Example: 5 or 6 clients match the second branch, giving curRow 2, curCol 3 and a
        // decoration grid of THREE; 7 or more give 3 by 3. With 0 clients no branch matches, so
        // the previous grid and curRow and curCol remain.
        val clientCount = meetingClients.size
        when {
            clientCount >= 7 -> {
                itemDecoration.setGridSize(AMUISpanSize.THREE.size)
                layoutManager.setPageSize(AMUISpanSize.THREE.size, AMUISpanSize.THREE.size)
                curRow = 3
                curCol = 3
            }
            clientCount >= 5 -> {
                itemDecoration.setGridSize(AMUISpanSize.THREE.size)
                layoutManager.setPageSize(AMUISpanSize.TWO.size, AMUISpanSize.THREE.size)
                curRow = 2
                curCol = 3
            }
            clientCount >= 3 -> {
                itemDecoration.setGridSize(AMUISpanSize.TWO.size)
                layoutManager.setPageSize(AMUISpanSize.TWO.size, AMUISpanSize.TWO.size)
                curRow = 2
                curCol = 2
            }
            clientCount == 2 -> {
                itemDecoration.setGridSize(AMUISpanSize.TWO.size)
                layoutManager.setPageSize(AMUISpanSize.ONE.size, AMUISpanSize.TWO.size)
                curRow = 1
                curCol = 2
            }
            clientCount == 1 -> {
                itemDecoration.setGridSize(AMUISpanSize.ONE.size)
                layoutManager.setPageSize(AMUISpanSize.ONE.size, AMUISpanSize.ONE.size)
                curRow = 1
                curCol = 1
            }
        }
    }

    override fun updateClient(client: AMSDKMeetingClient?, checkVideo: Boolean) {
        if (client == null) return
        // Publisher updates always refresh at once, and no decoding check is made.
        if (client.isPublisher) {
            notifyDataSetChangeInternal(true)
            return
        }
        val index = getClientIndex(client)
        if (index >= 0) {
            // Decoding is checked only for clients found in the list and only when checkVideo is
            // true.
            if (checkVideo && !client.isPublisher) {
                checkClientVideoDecoding(client, index)
            }
            // isPublisher is false on this path, so this refresh goes through the rate limit.
            notifyDataSetChangeInternal(client.isPublisher)
        }
    }

    /**
     * Without ignoreRate, refreshes closer together than MIN_REFRESH_INTERVAL are merged into one
     * delayed refresh.
     */
    private fun notifyDataSetChangeInternal(ignoreRate: Boolean = false) {
        if (!shouldUpdateItem) {
            return
        }
        val curTime = System.currentTimeMillis()
        if (ignoreRate) {
            lastDataSetChangeTime = curTime
            notifyDataSetChanged()
            return
        }
        // Example: the last refresh was 100 ms ago, so the 200 ms left is used as the delay; if a
        // message is already queued, that queued refresh covers this call.
        val diffTime = curTime - lastDataSetChangeTime
        if (diffTime > MIN_REFRESH_INTERVAL) {
            lastDataSetChangeTime = curTime
            notifyDataSetChanged()
        } else {
            if (!msgHandler.hasMessages(MSG_NOTIFY_DATA_SET_CHANGE)) {
                // 在刷新间隔剩余的时间后再刷新
                msgHandler.sendEmptyMessageDelayed(MSG_NOTIFY_DATA_SET_CHANGE, MIN_REFRESH_INTERVAL - diffTime)
            }
        }
    }

    override fun onPageResume() {
        this.shouldUpdateItem = true
        // Resuming refreshes directly, outside the rate limit, and does not update
        // lastDataSetChangeTime.
        notifyDataSetChanged()
    }

    override fun onPagePause() {
        // Queued refresh messages are not removed here; the handler drops them through the
        // shouldUpdateItem check.
        this.shouldUpdateItem = false
    }
}
