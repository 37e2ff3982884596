/*
 * Supplies the default member list behaviour: which status events call for a row refresh, which
 * layout backs bar rows versus member rows, how each row is bound, and how rows are ordered. The
 * instance overrides only forward to companion functions, which take the controller as a parameter
 * so its per-controller hooks are still consulted. Bar rows show the online or offline count,
 * while member rows are bound by the client view holder's setUp, which reads config and permission
 * state on every bind. Ordering comes from a comparator that yields online bar, online members,
 * offline bar, then offline members.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.memberlist.AMUIListBarItem
import com.alibaba.alimeeting.uisdk.api.memberlist.AMUIListClientItem
import com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIClientClickListener
import com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIListItem
import com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIMemberListController
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.getPermissionApplyDescription
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.detail.utils.bindAvatar
import com.alibaba.alimeeting.uisdk.detail.utils.getDisplayName
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRingTextHelper
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

import java.util.Comparator

/**
 * desc   : 默认的成员列表控制器
 */
class AMUIDefaultMemberListController : IAMUIMemberListController() {

    /**
     * Returns true only for the main speaker, stream ready, audio and ringing events; every other
     * status event returns false.
     */
    override fun needUpdateItemStatus(event: AMSDKStatusEvent): Boolean {
        return needUpdateItemStatusDefault(event)
    }

    override fun getViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return getViewHolderDefault(inflater, parent, viewType)
    }

    override fun bindBarItem(
        context: Context,
        viewHolder: RecyclerView.ViewHolder,
        viewType: Int,
        totalCount: Int,
        onlineCounts: Int,
        offlineCounts: Int
    ) {
        // Passes this controller so that its own hideOfflineBarIfNoClient answer decides whether
        // an empty offline bar is hidden.
        bindBarItemDefault(
            context, viewHolder, viewType, totalCount, onlineCounts, offlineCounts, this
        )
    }

    override fun bindClientItem(
        context: Context,
        viewHolder: RecyclerView.ViewHolder,
        client: AMSDKMeetingClient
    ) {
        // The host permission result is passed as showOfflineAction, which alone decides whether
        // offline rows show the action entry and accept clicks.
        bindClientItemDefault(context, viewHolder, client, hasHostPermission(), clientClickListener, this)
    }

    override fun getItemSortComparator(): Comparator<IAMUIListItem> {
        // A new comparator is built on each call, so it reflects the host setting in force when
        // the list asks for it.
        return getItemSortComparatorDefault()
    }

    companion object {
        internal fun needUpdateItemStatusDefault(event: AMSDKStatusEvent): Boolean {
            if (event == AMSDKStatusEvent.STATUS_MAIN_SPEAKER
                || event == AMSDKStatusEvent.STATUS_STREAM_READY
                || event == AMSDKStatusEvent.STATUS_AUDIO
                || event == AMSDKStatusEvent.STATUS_RINGING
            ) {
                return true
            }
            return false
        }

        internal fun getViewHolderDefault(
            inflater: LayoutInflater,
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // Both bar types share one layout; any other view type, including an unknown value,
            // gets a member row holder.
            if (viewType == IAMUIMemberListController.VIEW_TYPE_BAR_ONLINE ||
                viewType == IAMUIMemberListController.VIEW_TYPE_BAR_OFFLINE
            ) {// bar
                val view = inflater.inflate(
                    R.layout.layout_cloud_meeting_member_list_conf_bar, parent, false
                )
                return AMUIBarViewHolder(view)
            } else {// item
                val view = inflater.inflate(
                    R.layout.layout_cloud_meeting_member_list_item, parent, false
                )
                return AMUIClientItemViewHolder(view)
            }
        }

        internal fun bindBarItemDefault(
            context: Context,
            viewHolder: RecyclerView.ViewHolder,
            viewType: Int,
            totalCount: Int,
            onlineCounts: Int,
            offlineCounts: Int,
            controller: IAMUIMemberListController
        ) {
            // A holder of any other type is skipped without error, so a mismatch between viewType
            // and holder simply leaves the row unbound.
            if (viewHolder is AMUIBarViewHolder) {
                if (viewType == IAMUIMemberListController.VIEW_TYPE_BAR_ONLINE) {
                    viewHolder.barTitleView.text = context.getString(
                        R.string.cloud_meeting_member_list_bar_title_online,
                        onlineCounts
                    )
                } else {
                    // 离线成员列表
                    viewHolder.barTitleView.text = context.getString(
                        R.string.cloud_meeting_member_list_bar_title_offline,
                        offlineCounts
                    )
                    // The online bar is never hidden; the offline bar is hidden only when its
                    // count is zero or below and the controller opts in. Visibility is set in both
                    // branches because holders are recycled and may still carry GONE from an
                    // earlier bind.
                    if (offlineCounts <= 0 && controller.hideOfflineBarIfNoClient()) {
                        viewHolder.itemView.visibility = View.GONE
                    } else {
                        viewHolder.itemView.visibility = View.VISIBLE
                    }
                }
            }
        }

        internal fun bindClientItemDefault(
            context: Context,
            viewHolder: RecyclerView.ViewHolder,
            client: AMSDKMeetingClient,
            showOfflineAction: Boolean,
            listener: IAMUIClientClickListener?,
            controller: IAMUIMemberListController
        ) {
            // Only member row holders are bound; the online and offline cases make the same setUp
            // call, with online state handled inside setUp.
            if (viewHolder is AMUIClientItemViewHolder) {
                if (client.isOnline) {
                    viewHolder.setUp(context, client, showOfflineAction, listener)
                } else {
                    viewHolder.setUp(context, client, showOfflineAction, listener)
                }
            }
        }

        internal fun getItemSortComparatorDefault(): Comparator<IAMUIListItem> {
            // Host enablement is read once here and fixed for the comparator's lifetime.
            return AMUIMemberListItemSortComparator(AMUIConfigCenter.isHostEnabled())
        }
    }

    /**
     * Holds only the title view; the count text is filled in by bindBarItemDefault.
     */
    private class AMUIBarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var barTitleView: TextView = itemView.findViewById(R.id.bar_title)
    }

    /**
     * Member row that acts as its own click listener, so a click is forwarded for whichever client
     * was bound last rather than one captured in a lambda.
     */
    private open class AMUIClientItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        protected var avatar: AMUIAvatarLayout = itemView.findViewById(R.id.userAvatar)
        protected var name: TextView = itemView.findViewById(R.id.userName)
        protected var clientStateDes: TextView = itemView.findViewById(R.id.userDescription)
        protected var voiceIndicator: ImageView = itemView.findViewById(R.id.icAudioStatus)
        protected var userFlag: TextView = itemView.findViewById(R.id.userFlag)
        protected var actionEntry: ImageView = itemView.findViewById(R.id.actionEntry)
        protected var perApplyFlag: ImageView = itemView.findViewById(R.id.icPermissionApplyFlag)
        protected var ringHelper: AMUIRingTextHelper =
            AMUIRingTextHelper(itemView.findViewById(R.id.txtClientStatus))
        /**
         * Both fields are replaced on every setUp, so a recycled row always reports the client it
         * currently shows.
         */
        protected var curClient: AMSDKMeetingClient? = null
        protected var curClickListener: IAMUIClientClickListener? = null

        override fun onClick(v: View) {
            // Guards against clicks on a row bound with a null client.
            curClient ?: return
            curClickListener?.onClientClicked(v, curClient!!)
        }

        fun setUp(
            context: Context,
            client: AMSDKMeetingClient?,
            showOfflineAction: Boolean,
            listener: IAMUIClientClickListener?
        ) {
            // Client and listener are stored before the null check, so a null bind also clears the
            // stale client that onClick would otherwise report.
            curClient = client
            curClickListener = listener
            if (null == client) {
                itemView.setOnClickListener(null)
                // On a null client only the click handler is cleared; avatar, name and flags keep
                // whatever the previous bind set.
                return
            }
            // 成员角色
            if (client.isHost) {
                userFlag.visibility = View.VISIBLE
                userFlag.setText(R.string.cloud_meeting_flag_host)
            } else {
                userFlag.visibility = View.GONE
            }

            bindAvatar(client, avatar)
            name.text = client.getDisplayName()

            // 判断会议是否启用了主持人功能以及是否打开了权限管理
            val isHostEnabled: Boolean = AMUIConfigCenter.isHostEnabled()
            // Host-level actions require both that the meeting has host mode on and that the local
            // user holds host permission.
            val publisherHasHostPermission = isHostEnabled && AMUIConfigCenter.hasHostPermission()

            updateClientState(context, client, publisherHasHostPermission)

            voiceIndicator.isSelected = client.isAudioOn
            // The audio indicator reflects isAudioOn but is shown only for online members.
            voiceIndicator.visibility = if (client.isOnline) View.VISIBLE else View.GONE

            // Offline rows take a separate path: clickability depends only on showOfflineAction,
            // the permission-apply flag is always hidden, and the ring status follows isRinging.
            // The early return means the host rules below apply to online rows only.
            if (!client.isOnline) {
                if (showOfflineAction) {
                    actionEntry.visibility = View.VISIBLE
                    itemView.setOnClickListener(this)
                } else {
                    actionEntry.visibility = View.GONE
                    itemView.setOnClickListener(null)
                }
                perApplyFlag.visibility = View.GONE
                // 呼叫状态显示
                if (client.isRinging) {
                    ringHelper.show()
                } else {
                    ringHelper.hide()
                }
                return
            }

            // The apply flag appears only when the local user has host permission and the
            // permission manager exists and reports a pending request; a null manager counts as no
            // request.
            if (publisherHasHostPermission) {
                // 是否有权限申请
                if (AMUIClientPermissionManager.instance()?.hasPermissionApply(client.uuid) == true) {
                    perApplyFlag.visibility = View.VISIBLE
                } else {
                    perApplyFlag.visibility = View.GONE
                }
            } else {
                perApplyFlag.visibility = View.GONE
            }

            // 点击响应
            if (isHostEnabled) {
               // With host mode on, an online row is clickable if the local user holds host
               // permission, the row is the local user's own, or canShowProfileMenu allows it.
               if (publisherHasHostPermission || client.isPublisher
                    || AMUIConfigCenter.canShowProfileMenu(client)
                ) {
                    // 自己可以操作自己
                    actionEntry.visibility = View.VISIBLE
                    itemView.setOnClickListener(this)
                } else {
                    actionEntry.visibility = View.GONE
                    itemView.setOnClickListener(null)
                }
            } else {
                // 没有开启主持人
                val curManager = AMUISessionManager.getCurManager()
                // Stays false when there is no current session manager or no publisher client,
                // which makes the creator's own-row case below unreachable.
                var publisherIsCreator = false
                curManager?.publisherClient?.let {
                    publisherIsCreator = it.isCreator
                }
                // 都打开了
                if (AMUIConfigCenter.onlyHostCanHangUpClient() &&
                    AMUIConfigCenter.onlyHostCanMuteAudio()
                ) {
                    // When both host-only restrictions are on, a row is clickable only for the
                    // creator's own row or when canShowProfileMenu allows it. If either
                    // restriction is off, every online row is clickable.
                    if ((publisherIsCreator && client.isPublisher)
                        || (AMUIConfigCenter.canShowProfileMenu(client))
                    ) {
                        actionEntry.visibility = View.VISIBLE
                        itemView.setOnClickListener(this)
                    } else {
                        actionEntry.visibility = View.GONE
                        itemView.setOnClickListener(null)
                    }
                } else {
                    actionEntry.visibility = View.VISIBLE
                    itemView.setOnClickListener(this)
                }
            }
        }

        private fun updateClientState(
            context: Context,
            client: AMSDKMeetingClient,
            publisherHasHostPermission: Boolean
        ) {
            // Color and alpha are reset on every bind because recycled rows may carry styling from
            // another client.
            clientStateDes.setTextColor(ContextCompat.getColor(context, R.color.cloud_meeting_member_list_client_status))
            clientStateDes.alpha = 0.4f
            // The self label takes priority, so the local user's row never shows a
            // permission-apply description even if it has requests.
            if (client.isPublisher) { // 自己的话为{自己}
                    clientStateDes.setText(R.string.cloud_meeting_flag_self)
                    clientStateDes.visibility = View.VISIBLE
                } else if (publisherHasHostPermission) { // 主持人有权限申请的一些状态显示
                val applySet = AMUIClientPermissionManager.instance()?.getClientApplySet(client.uuid)
                // The description is shown only for a non-empty apply set; a null manager, a
                // missing set or an empty set all hide the line.
                if (applySet != null && !applySet.isEmpty()) {
                        val permissionApplyDescription =
                            getPermissionApplyDescription(context, applySet)
                        clientStateDes.text = permissionApplyDescription
                        clientStateDes.visibility = View.VISIBLE
                    } else {
                        clientStateDes.visibility = View.GONE
                    }
                } else {
                    clientStateDes.visibility = View.GONE
                }
        }
    }

    /**
     * 成员列表按照指定规则排序：在线 > 离线； 本端 > 远端；
     * 有权限申请的在前，申请时间最近的在前；
     * 会议室 > 会议成员； 开启主持人时 主持人 > 普通与会者；最后按显示名称排序。
     *
     * 规则优先级依次降低
     */
    class AMUIMemberListItemSortComparator(private val isHostEnabled: Boolean) :
        Comparator<IAMUIListItem> {

        /**
         * Captured once when the comparator is built; if it is null, every client is treated as
         * having no permission request.
         */
        private var permissionManager: AMUIClientPermissionManager? =
            AMUIClientPermissionManager.instance()

        /**
         * 比较两个成员列表成员项
         */
        private fun compareClientItem(
            client1: AMSDKMeetingClient,
            client2: AMSDKMeetingClient
        ): Int {
            // 1. 在线 > 离线
            if (client1.isOnline != client2.isOnline) {
                // Example: client1 offline and client2 online gives 1, so client1 sorts after
                // client2.
                return if (!client1.isOnline) {
                    1
                } else {
                    -1
                }
            }

            // 2. 本端 > 远端
            if (client1.isPublisher) {
                // The local user's row precedes any other member with the same online state.
                return -1
            }
            if (client2.isPublisher) {
                return 1
            }

            // 3. 是否有人申请开启摄像头、打开麦克风
            if (isHostEnabled && AMUIConfigCenter.hasHostPermission()) {
                // A null result means the request rule could not decide, so comparison falls
                // through to the next rule.
                val ret = compareClientApplyItems(client1, client2)
                if (ret != null) {
                    return ret
                }
            }

            // 4. 会议室 > 会议成员
            val isVMR1: Boolean = client1.clientType == AMSDKClientType.TYPE_MEETING_ROOM
            val isVMR2: Boolean = client2.clientType == AMSDKClientType.TYPE_MEETING_ROOM
            if (isVMR1 != isVMR2) {
                // Meeting room clients precede other client types.
                return if (isVMR1) -1 else 1
            }

            // 5. 开启主持人时 主持人 > 普通与会者，其余按显示名称排序
            val displayName1 = client1.getDisplayName() ?: ""
            val displayName2 = client2.getDisplayName() ?: ""

            // Host rows go first only in host mode; among equal host status the order falls back
            // to the name.
            return if (isHostEnabled) {
                val isHost1 = client1.isHost
                val isHost2 = client2.isHost
                if (isHost1 == isHost2) {
                    displayName1.compareTo(displayName2)
                } else {
                    if (isHost1) -1 else 1
                }
            } else {
                // 不开启主持人时， 排序规则不需要区分是否是主持人
                displayName1.compareTo(displayName2)
            }
        }

        private fun compareClientApplyItems(
            client1: AMSDKMeetingClient, client2: AMSDKMeetingClient
        ): Int? {
            val uuid1 = client1.uuid
            val uuid2 = client2.uuid
            // A member with a pending request precedes one without.
            val hasApply1 = permissionManager?.hasPermissionApply(uuid1) ?: false
            val hasApply2 = permissionManager?.hasPermissionApply(uuid2) ?: false
            if (hasApply1 != hasApply2) {
                return if (hasApply1) -1 else 1
            } else if (hasApply1 || hasApply2) {
                // When both have requests, the larger timestamp (more recent) goes first: time1 =
                // 200 and time2 = 100 gives -1. A time of 0 counts as no recorded request and goes
                // last; if both are 0 the rule defers by returning null.
                val time1 = permissionManager?.latestApplyTime(uuid1) ?: 0L
                val time2 = permissionManager?.latestApplyTime(uuid2) ?: 0L
                if (time1 == 0L && time2 == 0L) {
                    return null
                } else if (time1 == 0L) {
                    return 1  // 最近没申请，排后面
                } else if (time2 == 0L) {
                    return -1
                } else if (time2 < time1) {
                    // 申请时间最近的前面
                    return -1
                } else {
                    // Equal timestamps return 0 here rather than deferring, so later rules such as
                    // the name are not consulted.
                    return if (time2 == time1) 0 else 1
                }
            }
            return null
        }

        /**
         * 比较成员项目和bar条目
         */
        private fun compareClientAndBar(client: AMSDKMeetingClient, barItemType: Int): Int {
            // The online bar precedes every member, online or offline.
            if (barItemType == IAMUIMemberListController.VIEW_TYPE_BAR_ONLINE) {
                return 1
            }
            // The offline bar sits after online members and before offline members.
            return if (client.isOnline) -1 else 1
        }

        /**
         * Dispatches on the pair of item kinds; any pair not matched below compares equal.
         */
        override fun compare(item1: IAMUIListItem, item2: IAMUIListItem): Int {
            // member - member
            if (item1 is AMUIListClientItem && item2 is AMUIListClientItem) {
                return compareClientItem(
                    item1.client, item2.client
                )
            }

             if (item1 is AMUIListClientItem && item2 is AMUIListBarItem) {
                return compareClientAndBar(item1.client, item2.getItemViewType())

            }
            if (item1 is AMUIListBarItem && item2 is AMUIListClientItem) {
                // Negated so that bar-before-member and member-after-bar give consistent answers.
                return -compareClientAndBar(
                    item2.client, item1.getItemViewType()
                )
            }

            if (item1 is AMUIListBarItem && item2 is AMUIListBarItem) {
                return compareBarItem(item1.getItemViewType(), item2.getItemViewType())
            }
            return 0
        }

        private fun compareBarItem(item1Type: Int, item2Type: Int): Int {
            if (item1Type == item2Type) {
                return 0
            }
            // The online bar precedes the offline bar.
            return if (item1Type == IAMUIMemberListController.VIEW_TYPE_BAR_ONLINE) {
                -1
            } else {
                1
            }
        }

    }
}
