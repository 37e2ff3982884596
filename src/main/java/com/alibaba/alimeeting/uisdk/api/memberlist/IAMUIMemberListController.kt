/*
 * IAMUIMemberListController is an open base class that the member list calls to create
 * ViewHolders, bind header bars and client rows, sort items, and decide which status events
 * refresh rows. Most default bodies forward to AMUIDefaultMemberListController and pass this
 * controller along with the call. Client binding takes one path: bindClientItem checks the
 * client's online flag and sends it to bindOnlineClient or bindOfflineClient. clientClickListener
 * is the one piece of mutable state, and it is read each time a row is bound. Subclasses can
 * override any open method to replace part or all of this behaviour.
 */
package com.alibaba.alimeeting.uisdk.api.memberlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIDefaultMemberListController
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

import java.util.Comparator

/**
 * 成员列表控制器，默认实现委托给[com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIDefaultMemberListController]。
 *
 * 如果需要自定义部分或全部的成员列表Item展示，可以继承本类并重写相应方法。
 */
abstract class IAMUIMemberListController {

    /**
     * These view-type ids are shared by getViewHolder, bindBarItem and AMUIListBarItem. They must
     * stay distinct, because the list uses the number to choose which ViewHolder to create and
     * reuse.
     */
    companion object {
        /**
         * 成员条目
         */
        const val VIEW_TYPE_CLIENT_ITEM = 1
        /**
         * 在线成员分组Bar
         */
        const val VIEW_TYPE_BAR_ONLINE = 2
        /**
         * 离线成员分组Bar
         */
        const val VIEW_TYPE_BAR_OFFLINE = 3
    }

    /**
     * This value is read at bind time rather than captured, so a change only reaches rows bound
     * afterwards. Null is passed through unchanged.
     */
    var clientClickListener: IAMUIClientClickListener? = null

    /**
     * The result is looked up in AMUIConfigCenter on every call. bindClientItem uses it as
     * showOfflineAction for offline rows.
     */
    fun hasHostPermission(): Boolean {
        return AMUIConfigCenter.hasHostPermission()
    }

    fun isHostEnabled(): Boolean {
        return AMUIConfigCenter.isHostEnabled()
    }


    /**
     * 是否需要更新列表参会者的条目
     */
    open fun needUpdateItemStatus(event: AMSDKStatusEvent):Boolean{
        // The whole decision is delegated. Override this to refresh rows on more or fewer status
        // events.
        return AMUIDefaultMemberListController.needUpdateItemStatusDefault(event)
    }

    /**
     * 根据Item的 viewType，返回对应的RecyclerView的ViewHolder。
     *
     */
    open fun getViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return AMUIDefaultMemberListController.getViewHolderDefault(inflater, parent, viewType)
    }

    /**
     * Bar条目处理
     * @see [getBarItems],[getItemSortComparator]
     */
    open fun bindBarItem(
        context: Context,
        viewHolder: RecyclerView.ViewHolder,
        viewType: Int,
        totalCount: Int,
        onlineCounts: Int,
        offlineCounts: Int
    ) {
        AMUIDefaultMemberListController.bindBarItemDefault(
            context,
            viewHolder,
            viewType,
            totalCount,
            onlineCounts,
            offlineCounts,
            this
        )
    }

    /**
     * 客户端条目处理，按在线状态分别交给[bindOnlineClient]或[bindOfflineClient]
     */
    open fun bindClientItem(
        context: Context,
        viewHolder: RecyclerView.ViewHolder,
        client: AMSDKMeetingClient
    ) {
        // For example, a client with isOnline false and host permission granted reaches
        // bindOfflineClient with showOfflineAction true. A subclass that overrides bindClientItem
        // skips this split.
        if (client.isOnline) {
            bindOnlineClient(context, viewHolder, client, clientClickListener)
        } else {
            bindOfflineClient(
                context,
                viewHolder,
                client,
                hasHostPermission(),
                clientClickListener
            )
        }
    }

    /**
     * 绑定已离线参会客户端（对于Viewholder的处理）
     */
    open fun bindOfflineClient(
        context: Context,
        viewHolder: RecyclerView.ViewHolder,
        client: AMSDKMeetingClient,
        showOfflineAction: Boolean,
        listener: IAMUIClientClickListener?
    ) {
        AMUIDefaultMemberListController.bindClientItemDefault(
            context,
            viewHolder,
            client,
            showOfflineAction,
            listener,
            this
        )
    }

    /**
     * 绑定在线参会客户端（对于Viewholder的处理）
     */
    open fun bindOnlineClient(
        context: Context,
        viewHolder: RecyclerView.ViewHolder,
        client: AMSDKMeetingClient,
        listener: IAMUIClientClickListener?
    ) {
        // Online rows always pass false for showOfflineAction, so the offline action can only be
        // requested for offline rows.
        AMUIDefaultMemberListController.bindClientItemDefault(
            context,
            viewHolder,
            client,
            false,
            listener,
            this
        )
    }

    /**
     * 列表条目的排序比较器，可自定义所有条目的排序策略。
     */
    open fun getItemSortComparator(): Comparator<IAMUIListItem> {
        // A new comparator is built on each call, using the host-enabled flag as it is at that
        // moment. A caller that keeps the comparator also keeps that old flag. The flag is read
        // from AMUIConfigCenter directly, not through isHostEnabled.
        return AMUIDefaultMemberListController.AMUIMemberListItemSortComparator(
            AMUIConfigCenter.isHostEnabled()
        )
    }

    /**
     * 获取除[AMUIListClientItem]集合外，其它的[AMUIListBarItem]集合；默认返回null。
     */
    open fun getBarItems(fragmentIndex: Int): List<AMUIListBarItem>? {
        // The default null adds no bar items. The fragmentIndex argument lets a subclass return a
        // different set of bars for each fragment.
        return null
    }

    /**
     * @return 离线客户端执行呼叫动作的监听，默认返回null
     */
    open fun getOfflineCallActionListener(): IAMUIClientCallListener? {
        // A subclass returns a non-null listener here to supply the call action for offline
        // clients.
        return null
    }

    open fun hideOfflineBarIfNoClient(): Boolean{
        return true;
    }

    /**
     * This is the callback that getOfflineCallActionListener returns. It receives a view and the
     * offline client to call.
     */
    interface IAMUIClientCallListener {
        fun callClient(view: View, client: AMSDKMeetingClient)
    }
}
