/*
 * Abstract fragment that shows the meeting member list. It inflates the list layout, builds the
 * RecyclerView adapter, then attaches a presenter whose status, list, host and ready events are
 * forwarded into that adapter. Tapping a row opens one of three things: an operation menu for an
 * online client, an alert for an external user with no phone number, or an offline menu when host
 * features are on and the user has host permission. Menu picks go to handleAction with this
 * fragment as listener, which leads back to overrides here (mute, hang up, call, co-host) that
 * reach the presenter or host manager, often after a confirm dialog. Subclasses supply
 * fragmentIndex and isOnlineList.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIClientClickListener
import com.alibaba.alimeeting.uisdk.core.onFragmentPageEvent
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.IAMUIDismissListener
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.detail.utils.getDisplayName
import com.alibaba.alimeeting.uisdk.detail.utils.isExternalUser
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.host.AMSDKClientPermission
import com.obravex.meeting.api.host.AMSDKClientPermissionCallBack
import com.obravex.meeting.api.host.AMSDKHostManager
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import kotlinx.android.synthetic.main.fragment_cloud_meeting_member_list.view.*

abstract class AMUIMemberListFragment : AMUIMemberListPage(),
    IAMUIMemberListView,
    IAMUIClientClickListener,
    IAMUIMemberMenuClickListener, AMUILeaveMeetingFragment.IAMUILeaveMeetingListener {

    companion object {
        private const val TAG = "AMUIMemberListFragment"
    }

    // Built in initViews, so it stays null until onCreateView has run; every handler reaches it
    // through safe calls, and events that arrive before then are silently dropped.
    internal var memberListAdapter: AMUIMemberListAdapter? = null

    // Created with the fragment but only used once initViews attaches it; releaseView ends its
    // work when the view goes away.
    private var memberListPresenter: AMUIMeetingMemberListPresenter? = AMUIMeetingMemberListPresenter()

    // Stops hangUpSelf from stacking a second leave sheet. It is set just before the sheet shows
    // and cleared only in onLeaveFragmentDismiss.
    private var isLeaveFragmentShowing = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // initViews runs on the new root before it is returned, so the adapter exists and the data
        // fetch has started by the time the fragment's view is attached.
        return inflater.inflate(R.layout.fragment_cloud_meeting_member_list, container, false)?.apply {
            initViews(this, this@AMUIMemberListFragment.isOnlineList())
        }
    }

    // Order matters: the adapter is created and set before the presenter attaches and fetches. A
    // presenter answer such as onMeetingClientsReady writes into memberListAdapter, and its safe
    // call would drop the result if the adapter did not exist yet.
    private fun initViews(rootView: View, isOnlineList: Boolean) {
        val context = rootView.context
        rootView.meetingMemberList.layoutManager = LinearLayoutManager(context)
        // The online flag and fragment index are fixed at construction, so a subclass's answers
        // are read once per created view.
        memberListAdapter =
            AMUIMemberListAdapter(context, isOnlineList, fragmentIndex())
        memberListAdapter?.setListClickListener(this)
        rootView.meetingMemberList.adapter = memberListAdapter
        memberListPresenter?.attachView(this)
        memberListPresenter?.fetchMeetingData()
    }

    // Passed unchanged to the adapter constructor in initViews.
    abstract fun fragmentIndex(): Int

    // Read once in onCreateView and handed to the adapter as its online-list mode.
    abstract fun isOnlineList(): Boolean

    override fun onDestroyView() {
        super.onDestroyView()
        releaseView()
    }

    private fun releaseView() {
        memberListPresenter?.onDestroy()
    }

    override fun onClientStatusChanged(event: AMSDKStatusEvent, client: AMSDKMeetingClient) {
        memberListAdapter?.handleStateChange(event, client)
    }

    override fun onClientListChanged(event: AMSDKClientListEvent, clients: List<AMSDKMeetingClient>) {
        memberListAdapter?.handleListChange(event, clients)
    }

    override fun onHostStatusChanged(client: AMSDKMeetingClient) {
        this.memberListAdapter?.onHostStatusChanged()
    }

    // After filling the adapter, the hosting activity is asked to recheck client status, but only
    // when it is an AMUIMeetingMemberListActivity; any other host skips that step.
    override fun onMeetingClientsReady(userItems: MutableList<AMSDKMeetingClient>, roomItems: MutableList<AMSDKMeetingClient>) {
        this.memberListAdapter?.setMembers(userItems, roomItems)
        (this.activity as? AMUIMeetingMemberListActivity)?.checkClientsStatus()
    }

    // The branches are exclusive and checked in order: online client, then external user without
    // extension or cell phone, then host with host features. An offline client that matches none
    // of them gets no response to the tap.
    override fun onClientClicked(view: View, client: AMSDKMeetingClient) {
        val activity = activity ?: return
        if (client.isOnline) {

            // let user choose which client option he like.
            val clientOperateMenuFragment = AMUIMemberOperateMenuFragment()
            val menus = mutableListOf<AMUIOperateMenu>()
            // getOperationMenus fills the empty list in place and returns whether some items
            // depend on permissions that must be fetched from the server.
            val needGetServer = menus.getOperationMenus(view.context, client)
            clientOperateMenuFragment.setData(client, menus)
            if (needGetServer) {
                // refresh the permission dependent menu items once the server answers
                checkClientPermission(client) { actionId, enable ->
                    clientOperateMenuFragment.updateMenuItem(actionId, enable)
                }
            }

            // When the menu closes, any permission-apply history kept for this client's uuid is
            // cleared.
            clientOperateMenuFragment.setDismissListener(object : IAMUIDismissListener {
                override fun onDismiss() {
                    AMUIClientPermissionManager.instance()?.clearClientApplyHistory(client.uuid)
                }
            })
            clientOperateMenuFragment.setClickListener(clientOperateClickListener)
            clientOperateMenuFragment.safeShow(activity, "memeber_menu")
            onFragmentPageEvent(this, "EnterClientOperation")

        } else if (isExternalUser(client)
            && TextUtils.isEmpty(client.getAttribute("extensionPhone"))
            && TextUtils.isEmpty(client.getAttribute("cellPhone"))) {

            // external user without any phone number, show an alert
            AMUIAlertDialogFragment()
                .setInfo(getString(R.string.cloud_meeting_external_user_tip, getDisplayName(client)))
                .setButtonText(getString(R.string.cloud_meeting_tip_known))
                .safeShow(activity, "confirm_dialog")

        } else if (AMUIConfigCenter.isHostEnabled() && AMUIConfigCenter.hasHostPermission()) {

            // if user is host, let user choose the operate option
            val clientOperateMenuFragment = AMUIMemberOperateMenuFragment()
            clientOperateMenuFragment.setData(client, getOffLineClientDefaultOperationMenus(view.context, client))
            clientOperateMenuFragment.setClickListener(offlineOperateClickListener)
            clientOperateMenuFragment.safeShow(activity, "memeber_menu")
            onFragmentPageEvent(this, "EnterClientOperation")
        }
    }

    // Lazily built the first time an online menu is given its click listener, then shared by every
    // later online menu.
    private val clientOperateClickListener: IAMUIClientMenuClickListener by lazy {
        object : IAMUIClientMenuClickListener {
            override fun onClientMenuClicked(view: View, client: AMSDKMeetingClient, menu: AMUIOperateMenu,
                                             newConfigValue: Boolean) {
                handleAction(activity, menu, this@AMUIMemberListFragment, client, newConfigValue)
            }
        }
    }

    // Used only by the offline menu that hosts open on offline clients.
    private val offlineOperateClickListener: IAMUIClientMenuClickListener by lazy {
        object : IAMUIClientMenuClickListener {
            override fun onClientMenuClicked(view: View, client: AMSDKMeetingClient, menu: AMUIOperateMenu,
                                             newConfigValue: Boolean) {
                // A list controller's call listener takes every item of the offline menu; without
                // one (the default) the item is handled like the online menu's.
                memberListAdapter?.listController?.getOfflineCallActionListener()?.callClient(view, client)
                    ?: handleAction(activity, menu, this@AMUIMemberListFragment, client, newConfigValue)
            }
        }
    }

    // Asks the host manager for the client's permissions. On success the updater is called three
    // times, once each for audio, video and screen share. On failure the error is only logged and
    // the menu keeps the items it was built with. With no current manager or host manager, the
    // request is never sent and the updater never runs.
    private fun checkClientPermission(client: AMSDKMeetingClient, menuUpdater: (Int, Boolean) -> Unit) {
        AMUISessionManager.curManager?.hostManager?.getClientPermission(client.uuid, object : AMSDKClientPermissionCallBack {
            override fun onSuccess(permission: AMSDKClientPermission) {
                menuUpdater(AMUIOperateMenuId.SET_CLIENT_PERMISSION_AUDIO, permission.unMuteAudio)
                menuUpdater(AMUIOperateMenuId.SET_CLIENT_PERMISSION_VIDEO, permission.unMuteVideo)
                menuUpdater(AMUIOperateMenuId.SET_CLIENT_PERMISSION_SCREEN_SHARE, permission.share)
            }

            override fun onFailed(errorCode: String, errorMsg: String?) {
                AMUISDKLogger.w(this, TAG, "getClientPermission failed, $errorCode, $errorMsg")
            }
        })
    }

    // Passes the inverted current state. If audio is on now, false is sent; if it is off, true is
    // sent. Your own client goes to muteSelf, anyone else to muteHim.
    override fun muteClient(client: AMSDKMeetingClient, isNowAudioOn: Boolean) {
        if (client.isPublisher) {
            memberListPresenter?.muteSelf(client, !isNowAudioOn)
        } else {
            memberListPresenter?.muteHim(client, !isNowAudioOn)
        }
    }

    // Hanging up yourself goes through the leave flow. For another client, a confirm dialog comes
    // first, and presenter.hangupClient runs only when the right button is pressed.
    override fun hangUpClient(client: AMSDKMeetingClient) {
        if (client.isPublisher) {
            hangUpSelf(client)
        } else {
            val activity = activity ?: return
            AMUIConfirmDialogFragment()
                .setTitle(getString(R.string.cloud_meeting_member_hangup_title, getDisplayName(client)))
                .setMessage(getString(R.string.cloud_meeting_member_hangup_tip))
                .setLeftBtnText(getString(R.string.cloud_meeting_common_cancel))
                .setRightBtnText(getString(R.string.cloud_meeting_common_confirm))
                .setRightClickListener(View.OnClickListener {
                    memberListPresenter?.hangupClient(client)
                }).safeShow(activity, "confirm_dialog")
        }
    }

    // Returns without doing anything if the fragment is detached or a leave sheet is already open.
    private fun hangUpSelf(client: AMSDKMeetingClient) {
        val activity = activity ?: return
        if (isLeaveFragmentShowing) {
            return
        }
        if (client.isHost) {
            // 当前自己是主持人的逻辑处理
            val curManager = AMUISessionManager.curManager ?: return
            // 无其他主持人状态检测
            val onlineClients = curManager.onlineClients
            // A lone host may leave: with one online client, the size check fails and the code
            // falls through to the leave sheet. With three online clients and no other host, the
            // alert shows and the sheet does not open, so the host must first make someone a
            // co-host.
            if (onlineClients.size != 1 && !AMUIConfigCenter.hasOtherHost(onlineClients)) {
                AMUIAlertDialogFragment()
                    .setTitle(getString(R.string.cloud_meeting_leave_meeting_need_make_cohost_alert_title))
                    .setInfo(getString(R.string.cloud_meeting_leave_meeting_need_make_cohost_alert_summary))
                    .setButtonText(getString(R.string.cloud_meeting_common_confirm))
                    .safeShow(activity, "leave_confirm")
                return
            }
        }
        // Set before showing, so a repeated tap while the sheet is opening is blocked by the check
        // above.
        isLeaveFragmentShowing = true
        val leaveFragment = AMUILeaveMeetingFragment()
        leaveFragment.setLeaveListener(this)
        leaveFragment.safeShow(activity, "leave_fragment")
    }

    // Leaves this meeting for this user only, reports the end with false, and closes the activity.
    // Nothing happens when there is no current detail presenter.
    override fun onLeaveMeetingClick(view: View) {
        onFragmentPageEvent(this, "UserLeaveMeeting")
        AMUISessionManager.curDetailPresenter?.let { detailPresenter ->
            detailPresenter.leaveMeeting()
            AMUISessionManager.onUserEndMeeting(view, false)
            activity?.finish()
        }
    }

    // Same steps as onLeaveMeetingClick, but finishMeeting ends the meeting, and the end is
    // reported with true.
    override fun onFinishMeetingClick(view: View) {
        onFragmentPageEvent(this, "UserFinishMeeting")
        AMUISessionManager.curDetailPresenter?.let { detailPresenter ->
            detailPresenter.finishMeeting()
            AMUISessionManager.onUserEndMeeting(view, true)
            activity?.finish()
        }
    }

    // Clearing the flag allows hangUpSelf to open the sheet again. Only a dismissal the user
    // caused is logged as a cancel event.
    override fun onLeaveFragmentDismiss(userAction: Boolean) {
        isLeaveFragmentShowing = false
        if (userAction) {
            onFragmentPageEvent(this, "CancelLeaveMeeting")
        }
    }

    override fun callClient(client: AMSDKMeetingClient, callType: AMSDKCallType) {
        memberListPresenter?.callClient(client, callType)
    }

    // Stopping an outgoing call uses the same presenter hangupClient path as hanging up a member.
    override fun stopCalling(client: AMSDKMeetingClient) {
        memberListPresenter?.hangupClient(client)
    }

    override fun onPermissionApplyListChanged(apply: AMUIPermissionApplyItem?) {
        memberListAdapter?.onPermissionApplyListChanged(apply)
    }

    // Works as a toggle on the client's current host flag: a host is offered removal, anyone else
    // is offered co-host. Nothing happens when there is no host manager.
    override fun changeClientMasterPermission(client: AMSDKMeetingClient) {
        val hostManager = AMUISessionManager.curManager?.hostManager ?: return
        if (client.isHost) {
            removeClientCoHost(client, hostManager)
        } else {
            setClientCoHost(client, hostManager)
        }
    }

    private fun removeClientCoHost(client: AMSDKMeetingClient, hostManager: AMSDKHostManager) {
        // Falls back to the app's top activity when this fragment has no activity. If that top
        // activity is not a FragmentActivity, the dialog is not shown.
        val activity = activity ?: AMUIAppStateManager.instance.topActivity as? FragmentActivity ?: return
        AMUIConfirmDialogFragment()
            .setTitle(getString(R.string.cloud_meeting_remove_cohost_confirm_alert_title, getDisplayName(client)))
            .setMessage(getString(R.string.cloud_meeting_remove_cohost_confirm_alert_summary))
            .setLeftBtnText(getString(R.string.cloud_meeting_common_cancel))
            .setRightBtnText(getString(R.string.cloud_meeting_remove_cohost_confirm_button))
            .setRightClickListener(View.OnClickListener {
                hostManager.removeCoHost(client.uuid, object : AMSDKActionCallBack {
                    override fun onSuccess() {
                        // Redraws all rows so that host markers reflect the change; a success
                        // toast then names the client.
                        memberListAdapter?.notifyDataSetChanged()
                        showMeetingToast(activity, getString(R.string.cloud_meeting_remove_cohost_success_tips, getDisplayName(client)))
                    }

                    override fun onFailed(errCode: String, errorMsg: String?) {
                        showMeetingToast(R.string.cloud_meeting_remove_cohost_failed_tips)
                    }
                })
            }).safeShow(activity, "remove_host_confirm")
    }

    private fun setClientCoHost(client: AMSDKMeetingClient, hostManager: AMSDKHostManager) {
        // Same fallback as removeClientCoHost: this fragment's activity first, then the top
        // FragmentActivity, else no dialog.
        val activity = activity ?: AMUIAppStateManager.instance.topActivity as? FragmentActivity ?: return
        AMUIConfirmDialogFragment()
            .setTitle(getString(R.string.cloud_meeting_make_cohost_confirm_alert_title, getDisplayName(client)))
            .setMessage(getString(R.string.cloud_meeting_make_cohost_confirm_alert_summary))
            .setLeftBtnText(getString(R.string.cloud_meeting_common_cancel))
            .setRightBtnText(getString(R.string.cloud_meeting_common_confirm))
            .setRightClickListener(View.OnClickListener {
                hostManager.makeCoHost(client.uuid, object : AMSDKActionCallBack {
                    override fun onSuccess() {
                        memberListAdapter?.notifyDataSetChanged()
                        showMeetingToast(activity, getString(R.string.cloud_meeting_make_cohost_success_tips, getDisplayName(client)))
                    }

                    override fun onFailed(errCode: String, errorMsg: String?) {
                        // Error "94006" shows the host-overflow tip and "94008" is ignored without
                        // a toast; every other code shows the generic make-co-host failure tip.
                        when (errCode) {
                            "94006" -> showMeetingToast(R.string.cloud_meeting_make_cohost_failed_tips_host_overflow)
                            "94008" -> { // ignore
                            }
                            else -> showMeetingToast(R.string.cloud_meeting_make_cohost_failed_tips)
                        }
                    }
                })
            }).safeShow(activity, "make_host_confirm")
    }
}
