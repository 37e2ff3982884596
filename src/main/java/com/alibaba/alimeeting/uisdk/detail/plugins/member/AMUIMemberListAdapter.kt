/*
 * Holds the rows of one member list page (online or offline), filled by setMembers and then kept
 * current by status, list and host events. Rows are bar items from the list controller plus one
 * AMUIListClientItem per accepted client. After every change, the whole list is re-sorted with the
 * controller's comparator. Creating, binding and sorting rows are all delegated to the controller.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.api.memberlist.AMUIListBarItem
import com.alibaba.alimeeting.uisdk.api.memberlist.AMUIListClientItem
import com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIClientClickListener
import com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIListItem
import com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIMemberListController
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem
import com.alibaba.alimeeting.uisdk.detail.utils.isTogetherItem
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import java.util.Collections
import java.util.LinkedList

/**
 * showOnlineItem selects which clients this adapter keeps, and fragmentIndex is passed to the
 * controller to choose bar items.
 */
internal class AMUIMemberListAdapter(
        private val context: Context, private val showOnlineItem: Boolean,
        private val fragmentIndex: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val memberItems = LinkedList<IAMUIListItem>()
    /**
     * An embedder's controller from the UI manager takes precedence; the default controller is
     * used only when none is supplied.
     */
    internal val listController: IAMUIMemberListController

    fun setListClickListener(clickListener: IAMUIClientClickListener) {
        listController.clientClickListener = clickListener
    }

    init {
        val uiController = AliMeetingUIManager.getUiController()
        listController = uiController?.getMemberListController() ?: AMUIDefaultMemberListController()
    }

    /**
     * Replaces all rows: bar items, then matching users, then matching rooms, and the sort then
     * decides the final order. For example, on an online page, an online user A and an offline
     * user B leave only A.
     */
    fun setMembers(
            userItems: List<AMSDKMeetingClient>,
            roomItems: List<AMSDKMeetingClient>
    ) {
        memberItems.clear()

        val barItems = listController.getBarItems(fragmentIndex)
        if (barItems != null) {
            memberItems.addAll(barItems)
        }

        memberItems.addAll(
                userItems
                        .filter { showOnlineItem == it.isOnline }
                        .filter { canAddToList(it) }
                        .map { AMUIListClientItem(it) }
        )

        memberItems.addAll(
                roomItems
                        .filter { showOnlineItem == it.isOnline }
                        .filter { canAddToList(it) }
                        .map { AMUIListClientItem(it) }
        )

        sortItems()

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return listController.getViewHolder(inflater, parent, viewType)
    }

    /**
     * For a bar row with no current detail presenter, binding is skipped and the holder keeps its
     * previous content.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = memberItems[position]
        if (item is AMUIListBarItem) {
            val meetingPresenter = AMUISessionManager.getCurDetailPresenter() ?: return
            // Bar rows show the meeting-wide counts, not the size of this adapter's list.
            listController.bindBarItem(
                    context,
                    holder,
                    item.getItemViewType(),
                    meetingPresenter.allMemberCount,
                    meetingPresenter.onlineMemberCount,
                    meetingPresenter.offlineMemberCount
            )
        } else if (item is AMUIListClientItem) {
            listController.bindClientItem(context, holder, item.client)
        }
    }

    fun onPermissionApplyListChanged(applyItem: AMUIPermissionApplyItem?) {
        sortItems()
        notifyDataSetChanged()
    }

    /**
     * Every row that is not a bar row uses the client view type, including any other
     * IAMUIListItem.
     */
    override fun getItemViewType(position: Int): Int {
        val item = memberItems[position]
        if (item is AMUIListBarItem) {
            return item.getItemViewType()
        }
        // 一行展示一个人
        return IAMUIMemberListController.VIEW_TYPE_CLIENT_ITEM
    }

    override fun getItemCount(): Int {
        return memberItems.size
    }

    /**
     * Linear scan matching on uuid that returns the first match; null means the client has no row.
     */
    private fun getMemberIndex(client: AMSDKMeetingClient): Int? {
        memberItems.forEachIndexed { index, item ->
            if (item is AMUIListClientItem && client.uuid == item.client.uuid) {
                return index
            }
        }
        return null
    }

    fun handleStateChange(
            event: AMSDKStatusEvent,
            client: AMSDKMeetingClient,
    ) {
        // Only STATUS_ONLINE can change membership. Other events just redraw the client's own row,
        // and only when the controller asks for it and the row exists.
        if (AMSDKStatusEvent.STATUS_ONLINE == event) {
            AMUISDKLogger.d(this, TAG, "handleStateChange ${client.name} $event ${client.isOnline}")
            // Client状态的变化有可能把它从在线列表移动到不在线的列表，反之也可能
            checkClientExist(client)
            sortItems()
            notifyDataSetChanged()
        } else if (listController.needUpdateItemStatus(event)) {
            val memberIndex = getMemberIndex(client)
            if (memberIndex != null) {
                notifyItemChanged(memberIndex)
            }
        }
    }

    /**
     * EVENT_INIT changes nothing here, since the rows come from setMembers.
     */
    fun handleListChange(event: AMSDKClientListEvent, clients: List<AMSDKMeetingClient>) {
        when (event) {
            AMSDKClientListEvent.EVENT_INIT -> {
                // nothing to do
            }
            AMSDKClientListEvent.EVENT_ADD -> {
                clients.forEach {
                    checkClientExist(it)
                }
                sortItems()
                notifyDataSetChanged()
            }
            AMSDKClientListEvent.EVENT_REMOVE -> {
                memberRemoveEvent(clients)
                sortItems()
                notifyDataSetChanged()
            }
        }
    }

    fun onHostStatusChanged() {
        sortItems()
        notifyDataSetChanged()
    }

    /**
     * Keeps the list consistent with the client's current online flag. A mismatch removes the row;
     * a match adds the row only if it is missing, so repeated events create no duplicates.
     */
    private fun checkClientExist(client: AMSDKMeetingClient) {
        val memberIndex: Int? = getMemberIndex(client)
        if (client.isOnline != showOnlineItem) {
            // 该成员状态不符合当前列表
            // 假如在列表中，则移除
            if (memberIndex != null) {
                memberItems.removeAt(memberIndex)
            }
        } else {
            // 该成员状态符合当前列表，假如不在列表中，则添加
            if (memberIndex == null && canAddToList(client)) {
                // The row is appended at the end; callers re-sort afterwards to place it.
                memberItems.add(AMUIListClientItem(client))
            }
        }
    }

    /**
     * The same client types that fetchMeetingData accepts.
     */
    private fun canAddToList(client: AMSDKMeetingClient): Boolean {
        if (client.isTogetherItem()) {
            return false
        }
        return client.clientType == AMSDKClientType.TYPE_MEETING_ROOM
                || client.clientType == AMSDKClientType.TYPE_USER
    }

    /**
     * A null list is a no-op, and clients without a row are skipped.
     */
    private fun memberRemoveEvent(clients: List<AMSDKMeetingClient>?) {
        clients?.forEach { client ->
            val memberIndex: Int? = getMemberIndex(client)
            if (memberIndex != null) {
                memberItems.removeAt(memberIndex)
            }
        }
    }

    private fun sortItems() {
        val itemSortComparator = listController.getItemSortComparator()
        // Collections.sort is stable, so rows the comparator treats as equal keep their current
        // order.
        Collections.sort(memberItems, itemSortComparator)
    }

    companion object {
        private const val TAG = "MemberListAdapter"
    }
}
