/*
 * Keeps the ordered list of meeting clients shown in a nine-per-page video grid and decides which
 * of them should decode video. Clients are added, then sorted by the nested comparator, and each
 * sort or removal rebuilds a uuid-to-position cache that indexOfClient reads. Setting curPageIndex
 * moves the visible position window. The page-change, save-traffic and per-item checks then read
 * that window, the full-screen client and the floating-window client, and call enableVideo on each
 * affected client through suggestEnableVideo.
 */
package com.alibaba.alimeeting.uisdk.detail.renders

import android.text.TextUtils
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.utils.isSameClient
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import java.util.Collections
import kotlin.properties.Delegates

class AMUIGridMeetingClients {

    companion object {

        /**
         * Page size used for every position range: page p covers positions p*9 through p*9+8.
         */
        const val ITEM_PER_PAGE = 9
        private const val TAG = "AMUIGridMeetingClients"

        /**
         * 建议的视频状态的更改.
         * 1. 目标 client [target] 不是 Publisher,且[saveTrafficOpen]为false时, 需要被更改视频状态.
         * 2. 满足 1 且建议开启[suggestEnable]为true时, 当前client未解码或未开启视频则开启;
         * 3. 满足 1 且建议关闭[suggestEnable]为false时, 关闭视频;
         * 4. 目标是 Publisher, 视频已开启但未解码时开启视频.
         */
        internal fun suggestEnableVideo(
            saveTrafficOpen: Boolean,
            suggestEnable: Boolean,
            target: AMSDKMeetingClient?
        ) {
            // Only non-publisher clients with save-traffic off get a decision here; with
            // save-traffic on, a non-publisher matches neither branch and is left unchanged.
            if (target != null && !target.isPublisher && !saveTrafficOpen) {
                if (suggestEnable) {
                    if (!target.streamDecoding() || !target.isVideoOn) {
                        target.enableVideo(true, null)
                    }
                } else {
                    target.enableVideo(false, null)
                }
                return
            }
            // A publisher is never turned off by this method; it is only re-enabled when its video
            // is on but not decoding.
            if (target != null && target.isPublisher && !target.streamDecoding() && target.isVideoOn) {
                // 本端视频已开启但未解码
                target.enableVideo(true, null)
                return
            }
        }
    }

    /**
     * Recomputes the visible window only when the page value changes, e.g. page 2 gives positions
     * 18 to 26; the initial window 0..8 already matches page 0.
     */
    var curPageIndex: Int by Delegates.observable(0) { _, old, new ->
        if (old != new) {
            visibleRenderStartIndex = new * ITEM_PER_PAGE
            visibleRenderEndIndex = visibleRenderStartIndex + ITEM_PER_PAGE - 1
        }
    }

    var visibleRenderEndIndex = ITEM_PER_PAGE - 1
    var visibleRenderStartIndex = 0
    private var fullScreenClient: AMSDKMeetingClient? = null

    val size: Int
        get() = meetingClients.size

    val pageCount: Int
        get() {
            // An empty list still counts as one page: size 0 gives 0/9+1 = 1, size 9 gives 1, size
            // 10 gives 2.
            val mod = (meetingClients.size % ITEM_PER_PAGE) == 0 && meetingClients.size != 0
            val offset = if (mod) 0 else 1
            return meetingClients.size / ITEM_PER_PAGE + offset
        }

    private val meetingClients: ArrayList<AMSDKMeetingClient> = arrayListOf()
    private val renderComparator = AMUIRenderItemComparator()
    /**
     * Maps uuid to list position; rebuilt by updateClientIndex after removals and sorts.
     */
    private val clientIndexMap = hashMapOf<String, Int>()


    operator fun get(index: Int): AMSDKMeetingClient = meetingClients[index]
    fun add(client: AMSDKMeetingClient) {
        meetingClients.add(client)
    }

    fun indexOfClient(uuid: String): Int {
        // Uses the cached position when present, otherwise scans the list by uuid and returns -1
        // when no client matches.
        clientIndexMap[uuid]?.let {
            if (it >= 0) return it
        }
        meetingClients.forEachIndexed { index, client ->
            if (client.uuid == uuid) {
                return index
            }
        }
        return -1
    }

    fun removeClient(client: AMSDKMeetingClient): Boolean {
        val result = meetingClients.remove(client)
        updateClientIndex()
        return result
    }

    fun removeClients(clients: List<AMSDKMeetingClient>) {
        meetingClients.removeAll(clients)
        updateClientIndex()
    }

    fun sort() {
        Collections.sort(meetingClients, renderComparator)
        updateClientIndex()
    }

    private fun updateClientIndex() {
        // Cleared and refilled from scratch so positions follow the current order; if two clients
        // share a uuid, the later position wins.
        clientIndexMap.clear()
        meetingClients.forEachIndexed { index, client ->
            clientIndexMap[client.uuid] = index
        }
    }

    fun onScreenShareClientChange(uuid: String?) {
        // The new screen-share uuid only affects ordering on the next sort call.
        renderComparator.setScreenShareClient(uuid)
    }

    fun changeCurrentPageVideoStatus(enable: Boolean) {
        val start = curPageIndex * ITEM_PER_PAGE
        val end = start + ITEM_PER_PAGE - 1
        val min = if (start < 0) 0 else start
        // Clamps to the last client so a partial page stops early; for a page past the end, max
        // falls below min and the loop does nothing.
        val max = if (end > meetingClients.size - 1) meetingClients.size - 1 else end
        min.rangeTo(max).forEach {
            val client = meetingClients[it]
            val floatingClient = AMUIFloatingWindowManager.getFloatingClient()
            // The publisher, the full-screen client and the floating-window client keep their
            // video state; passing saveTraffic false makes suggestEnableVideo always act on the
            // enable flag.
            if (!client.isPublisher && !fullScreenClient.isSameClient(client) && !floatingClient.isSameClient(client)) {
                suggestEnableVideo(false, enable, client)
            }
        }
    }

    fun changeSaveTrafficStatus(open: Boolean) {
        // Saving traffic turns the page's video off; closing it turns the video back on.
        changeCurrentPageVideoStatus(!open)
    }

    private fun isFullScreenMode(): Boolean {
        return fullScreenClient != null
    }

    fun updateFullScreenClient(client: AMSDKMeetingClient?) {
        fullScreenClient = client
    }

    /**
     * 处理可见位置上的用户视频: 未开启流量模式且非全屏时开启视频, 否则关闭正在解码的视频.
     */
    fun checkEnableClientVideoDecoding(client: AMSDKMeetingClient, position: Int) {
        // Acts only on visible, stream-ready remote clients; a null presenter is treated as
        // save-traffic off.
        if (isRenderItemVisible(position) && client.isStreamReady && !client.isPublisher) {
            val detailPresenter = AMUISessionManager.getCurDetailPresenter()
            if (detailPresenter?.isSaveTrafficOpen() != true && !isFullScreenMode()) {
                if (!client.streamDecoding() || !client.isVideoOn) {
                    client.enableVideo(true, null)
                }
            } else {
                // Disables only a client that is currently decoding.
                if (client.streamDecoding()) {
                    client.enableVideo(false, null)
                }
            }
        }
    }

    fun isRenderItemVisible(position: Int): Boolean {
        val start = visibleRenderStartIndex
        val end = visibleRenderEndIndex
        return start <= position && end >= position
    }

    /**
     * 页面切换. 对新旧页面范围内的用户, 按是否可见建议开启或关闭视频; 全屏模式下不处理.
     */
    fun handleVideoStatusForPageChange(lastPage: Int, newPage: Int) {
        val start: Int
        val end: Int

        // When the page changes, the range spans both pages so leaving clients are turned off and
        // entering ones turned on; e.g. last 1, new 2 with 20 clients covers positions 9 to 19.
        if (lastPage == newPage) {
            start = newPage * ITEM_PER_PAGE
            end = start + ITEM_PER_PAGE
        } else {
            start = lastPage.coerceAtMost(newPage) * ITEM_PER_PAGE
            end = (lastPage.coerceAtLeast(newPage) + 1) * ITEM_PER_PAGE
        }

        val realEnd = end - 1
        val min = if (start < 0) 0 else start
        val max = if (realEnd > meetingClients.size - 1) meetingClients.size - 1 else realEnd
        // Full-screen mode leaves every grid client unchanged.
        if (isFullScreenMode()) return
        var saveTrafficOpen = false
        val curDetailPresenter = AMUISessionManager.getCurDetailPresenter()
        if (curDetailPresenter != null) {
            saveTrafficOpen = curDetailPresenter.isSaveTrafficOpen()
        }
        min.rangeTo(max).forEach {
            val client = meetingClients[it]
            // Visibility comes from the window set by curPageIndex, so it must already hold the
            // new page; in the example, 9..17 are disabled and 18..19 enabled.
            suggestEnableVideo(saveTrafficOpen, isRenderItemVisible(it), client)
        }
    }

    /**
     * Orders publisher first, then screen-share type clients, then the client matched by the
     * stored screen-share uuid, then by name, using uuid when name is null.
     */
    private class AMUIRenderItemComparator() : java.util.Comparator<AMSDKMeetingClient> {

        private var screenShareUuid: String? = null
        override fun compare(item1: AMSDKMeetingClient, item2: AMSDKMeetingClient): Int {
            val uuid1 = item1.uuid
            val uuid2 = item2.uuid
            if (TextUtils.equals(uuid1, uuid2)) return 0

            if (item1.isPublisher != item2.isPublisher) return if (item1.isPublisher) -1 else 1

            val share1 = item1.clientType == AMSDKClientType.TYPE_SCREEN_SHARE
            val share2 = item2.clientType == AMSDKClientType.TYPE_SCREEN_SHARE
            if (share1 != share2) return if (share1) -1 else 1

            // Matches by suffix: a stored uuid ending with a client's uuid puts that client first,
            // and item1 is checked before item2.
            screenShareUuid?.let {
                if (it.endsWith(uuid1)) return -1
                if (screenShareUuid?.endsWith(uuid2) == true) return 1
            }

            // Uses String.compareTo, so the final ordering is case-sensitive.
            return (item1.name ?: item1.uuid).compareTo(item2.name ?: item2.uuid)

        }

        /**
         * 设置屏幕共享流用户.
         */
        fun setScreenShareClient(clientUuid: String?) {
            screenShareUuid = clientUuid
        }

    }
}
