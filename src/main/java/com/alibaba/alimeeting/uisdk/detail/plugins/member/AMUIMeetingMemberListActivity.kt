/*
 * Shows the meeting's members in a two-page pager under a custom tab layout, with invite and
 * mute-all actions in a footer. onCreate finishes at once with a toast when there is no current
 * session manager; otherwise it builds the pager, wires the tabs and registers lifecycle-bound
 * observers on AMUIEventManager and the permission-apply LiveData. Each observer forwards its
 * event to the pager's fragments that are AMUIMemberListPage instances. Most observers also call
 * checkClientsStatus, which redraws the tab titles and the mute-all button. The receiver fields
 * let registerStatusEvent reuse observers, and onDestroy clears them.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseViewPagerFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.handleInviteAction
import com.alibaba.alimeeting.uisdk.detail.handleMuteAllAction
import com.alibaba.alimeeting.uisdk.detail.handleMuteAllClient
import com.alibaba.alimeeting.uisdk.detail.handleMuteAllViewStatus
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMemberListTabItemView
import com.alibaba.alimeeting.uisdk.event.AMUIClientListChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIClientStateChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingFinishEvent
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.widget.AMUICustomViewUpdater
import com.alibaba.alimeeting.uisdk.widget.AMUIMeetingMemberTabLayout
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import kotlin.math.min

/**
 * Acts as the click listener for the invite and mute-all layouts; the back icon has its own
 * listener.
 */
class AMUIMeetingMemberListActivity : AMUIMeetingBaseActivity() , View.OnClickListener{

    /*-----------Status Observer START--------------*/
    private var meetingFinishEventReceiver: Observer<AMUIMeetingFinishEvent>? = null//会议结束事件的观察者
    private var clientStateChangeEventReceiver: Observer<AMUIClientStateChangeEvent>? = null//会中的用户开关音频、视频事件的观察者
    private var listStateChangeEventReceiver: Observer<AMUIClientListChangeEvent>? = null//会中的用户列表变化事件的观察者
    private var lockStatusEventReceiver: Observer<Boolean>? = null//会议锁定事件的观察者
    private var hostStatusEventReceiver: Observer<AMSDKMeetingClient>? = null //主持人状态变化
    /*-----------Status Observer END--------------*/
    private var viewPagerAdapter: AMUIMemberListPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the session check so the error path and every later
        // findViewById call have a view tree.
        setContentView(R.layout.activity_cloud_meeting_member_list)
        // Returning right after finish() keeps the tabs, observers and click listeners from being
        // set up without a session.
        if (AMUISessionManager.getCurManager() == null){
            showMeetingToast(R.string.cloud_meeting_member_list_error)
            finish()
            return
        }
        initTabView()
        registerStatusEvent()
        // updateLockStatus below may replace or clear this listener, so this call only gives the
        // default.
        findViewById<RelativeLayout>(R.id.inviteClientLayout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.muteAllClientLayout).setOnClickListener(this)
        // With hosting disabled the meeting is treated as unlocked: false is passed, so the invite
        // action is left enabled.
        updateLockStatus(
            if (AMUIConfigCenter.isHostEnabled()) {
                AMUISessionManager.getCurManager()?.isMeetingLocked ?: false
            } else false
        )
        // permissionApplyMonitor is a property initializer, so it already exists by the time
        // onCreate runs.
        AMUIClientPermissionManager.instance()?.permissionApplyLiveData?.observe(this, permissionApplyMonitor)
        findViewById<ImageView>(R.id.iconTitleBack).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    private val permissionApplyMonitor = object : Observer<AMUIPermissionApplyItem?> {
        override fun onChanged(t: AMUIPermissionApplyItem?) {
            // as? turns other fragment types into nulls, which the safe call skips; a null apply
            // item is still forwarded to each page.
            viewPagerAdapter?.fragments?.map { it as? AMUIMemberListPage }?.forEach { it?.onPermissionApplyListChanged(t) }
        }
    }

    /**
     * The default is read from the config center on each call; the click handler passes an
     * explicit value so the button flips before the config catches up.
     */
    private fun validateMuteAllAction(shouldMuteAll: Boolean = AMUIConfigCenter.shouldMuteAllClient()) {
        handleMuteAllViewStatus(findViewById<TextView>(R.id.txtMuteAllClient), findViewById<RelativeLayout>(R.id.muteAllClientLayout), true, shouldMuteAll)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the tab counts and mute-all state on every return to the foreground, since
        // events may have changed them while paused.
        checkClientsStatus()
    }

    companion object {
        private const val TAG = "MeetingMemberListPage"
    }


    private fun initTabView(){
        // The adapter creates both pages up front, so getItem below returns the same fragment
        // instances the pager shows.
        viewPagerAdapter = AMUIMemberListPagerAdapter(supportFragmentManager, AMUIMemberListPageProviderImpl())
        findViewById<ViewPager>(R.id.viewPager).adapter = viewPagerAdapter
        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : AMUIMeetingMemberTabLayout.AMUIOnTabSelectedListener{
            override fun onTabSelected(tabItem: AMUIMeetingMemberTabLayout.AMUITabItem) {
                findViewById<ViewPager>(R.id.viewPager).currentItem = tabItem.position
                (tabItem.customView as? AMUIMemberListTabItemView)?.setItemSelect(true)
                // 1 - position picks the other tab of exactly two: selecting 0 deselects 1, and
                // selecting 1 deselects 0.
                findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).getTabAt(1 - tabItem.position)?.setItemSelect(false)
                (viewPagerAdapter?.getItem(tabItem.position) as? AMUIBaseViewPagerFragment)?.startPage()
                (viewPagerAdapter?.getItem(1 - tabItem.position) as? AMUIBaseViewPagerFragment)?.endPage()
            }

            override fun onTabUnselected(tabItem: AMUIMeetingMemberTabLayout.AMUITabItem) {

            }

            override fun onTabReselected(tabItem: AMUIMeetingMemberTabLayout.AMUITabItem) {

            }
        })
        (viewPagerAdapter?.getItem(0) as? AMUIBaseViewPagerFragment)?.startPage()
        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).setViewUpdater(object : AMUICustomViewUpdater {
            override fun updateView(position: Int, view: AMUIMemberListTabItemView) {
                // Position 0 shows the presenter's onlineMemberCount and any other position shows
                // offlineMemberCount; both fall back to 0 when there is no detail presenter.
                if (position == 0){
                    view.setOrientation(false)
                    view.setTitle(
                        view.context.getString(R.string.cloud_meeting_member_tab_title_online_attends, AMUISessionManager.getCurDetailPresenter()?.onlineMemberCount ?: 0)
                    )
                } else {
                    view.setOrientation(true)
                    view.setTitle(
                        view.context.getString(R.string.cloud_meeting_member_tab_title_offline_attends, AMUISessionManager.getCurDetailPresenter()?.offlineMemberCount ?: 0)
                    )
                }
            }
        })
        // Runs the updater once so the titles carry counts before any event arrives.
        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).notifyDataSourceChanged()
    }

    /**
     * Called from onResume and the event observers; it rereads the current counts and mute-all
     * config rather than taking any event data.
     */
    fun checkClientsStatus() {
        validateMuteAllAction()
        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).notifyDataSourceChanged()
        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtTitle).text = getString(R.string.cloud_meeting_member_list_title)
    }



    override fun hasFragment(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The LiveData registrations were bound to this activity and end with its lifecycle;
        // clearing the fields lets a later registerStatusEvent build new observers.
        meetingFinishEventReceiver = null
        clientStateChangeEventReceiver = null
        listStateChangeEventReceiver = null
        lockStatusEventReceiver = null
        hostStatusEventReceiver = null
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.inviteClientLayout -> {
                // v!! cannot fail here, because a matching id means v?.id was non-null.
                handleInviteAction(pageName = "Page_MeetingParticipantsOnline", view = v!!, activity = this, detail = AMUISessionManager.getCurJoinConfig()?.meetingDetail)
            }
            R.id.muteAllClientLayout -> {
                // The callback rereads shouldMuteAllClient rather than using the value passed in.
                handleMuteAllAction(this, AMUIConfigCenter.shouldMuteAllClient()){
                    // After muting everyone the button is switched to the unmute state at once by
                    // passing false.
                    if (AMUIConfigCenter.shouldMuteAllClient()) {
                        handleMuteAllClient(pageName = "Page_MeetingParticipantsOnline", mute = true)
                        validateMuteAllAction(shouldMuteAll = false)
                    } else {
                        // Unmuting needs a join config whose canHostUnMuteClientDirectly is true;
                        // otherwise the callback does nothing.
                        AMUISessionManager.getCurJoinConfig()?.run {
                            if (this.canHostUnMuteClientDirectly) {
                                handleMuteAllClient(pageName = "Page_MeetingParticipantsOnline", mute = false)
                                validateMuteAllAction(shouldMuteAll = true)
                            }
                        }
                    }
                }
            }
        }
    }

    /*----------------监听所有与会者状态变化START--------------------------*/
    private fun registerStatusEvent() {
        // The create helpers register as a side effect, so the elvis keeps an existing receiver
        // and skips a second registration.
        meetingFinishEventReceiver = meetingFinishEventReceiver ?: createAndRegisterMeetingFinishEvent()
        clientStateChangeEventReceiver = clientStateChangeEventReceiver ?: createAndRegisterStateEvent()
        listStateChangeEventReceiver = listStateChangeEventReceiver ?: createAndRegisterClientListEvent()
        lockStatusEventReceiver = lockStatusEventReceiver ?: object : Observer<Boolean> {
            override fun onChanged(meetingLocked: Boolean?) {
                // A null lock value is ignored and leaves the invite action as it was.
                if (meetingLocked == null)
                    return
                updateLockStatus(meetingLocked)
            }
        }
        AMUIEventManager.instance()?.meetingLockStatus?.observe(this, lockStatusEventReceiver ?: return)
        hostStatusEventReceiver = hostStatusEventReceiver ?: object : Observer<AMSDKMeetingClient> {
            override fun onChanged(host: AMSDKMeetingClient?) {
                AMUISDKLogger.d(this@AMUIMeetingMemberListActivity, TAG, "receive host status changed event ${host?.uuid}")
                // The header is refreshed even for a null host; only the forwarding to the pages
                // needs a host.
                checkClientsStatus()
                if (host == null)
                    return
                viewPagerAdapter?.fragments?.mapNotNull { it as? AMUIMemberListPage }?.forEach { it.onHostStatusChanged(host) }
            }
        }
        AMUIEventManager.instance()?.hostStatusChange?.observe(this, hostStatusEventReceiver ?: return)
    }

    private fun updateLockStatus(meetingLocked: Boolean) {
        // Users with host permission always keep the invite action, whatever the lock state; the
        // lock only matters for everyone else.
        if (AMUIConfigCenter.isHostEnabled() && AMUIConfigCenter.hasHostPermission()) {
            findViewById<TextView>(R.id.txtActionInvite).isEnabled = true
            findViewById<TextView>(R.id.txtActionInvite).alpha = 1f
            findViewById<RelativeLayout>(R.id.inviteClientLayout).setOnClickListener(this)
            return
        } else if (meetingLocked) {
            // For example, with hosting enabled, no host permission and a locked meeting, the
            // label is greyed to 0.4 alpha and the layout stops taking clicks.
            findViewById<TextView>(R.id.txtActionInvite).isEnabled = false
            findViewById<TextView>(R.id.txtActionInvite).alpha = .4f
            findViewById<RelativeLayout>(R.id.inviteClientLayout).setOnClickListener(null)
        } else {
            findViewById<TextView>(R.id.txtActionInvite).isEnabled = true
            findViewById<TextView>(R.id.txtActionInvite).alpha = 1f
            findViewById<RelativeLayout>(R.id.inviteClientLayout).setOnClickListener(this)
        }
    }

    private fun createAndRegisterMeetingFinishEvent(): Observer<AMUIMeetingFinishEvent> {
        val result = object : Observer<AMUIMeetingFinishEvent> {
            override fun onChanged(meetingFinishEvent: AMUIMeetingFinishEvent?) {
                // Any emission closes the page, a null event included, because the value is never
                // read.
                finish()
            }
        }
        AMUIEventManager.instance()?.meetingFinishEvent()?.observe(this, result)
        return result
    }

    private fun createAndRegisterClientListEvent(): Observer<AMUIClientListChangeEvent> {
        val result = object : Observer<AMUIClientListChangeEvent> {
            override fun onChanged(event: AMUIClientListChangeEvent?) {
                // This runs before the null check, so even a null list event refreshes the counts
                // and the mute-all button.
                checkClientsStatus()
                validateMuteAllAction()
                if (event == null)
                    return
                viewPagerAdapter?.fragments?.map { it as? AMUIMemberListPage }?.forEach {
                    if (it != null) {
                        AMUISDKLogger.d(this@AMUIMeetingMemberListActivity, getPageName(), "onClientListChanged $it")
                        // Each page gets the change kind and the affected clients in the event's
                        // own field order.
                        it.onClientListChanged(event.event, event.clients)
                    }
                }
            }
        }
        AMUIEventManager.instance()?.clientListChange?.observe(this, result)
        return result
    }

    private fun createAndRegisterStateEvent(): Observer<AMUIClientStateChangeEvent> {
        val result = object : Observer<AMUIClientStateChangeEvent> {
            override fun onChanged(clientStateChange: AMUIClientStateChangeEvent?) {
                // Unlike the list observer, a null state event causes no refresh at all.
                if (clientStateChange == null)
                    return
                viewPagerAdapter?.fragments?.map { it as? AMUIMemberListPage }?.forEach {
                    it?.onClientStatusChanged(clientStateChange.event, clientStateChange.client)
                }
                // Only online and audio changes refresh the header; other status kinds are
                // forwarded to the pages alone.
                if ((clientStateChange.event == AMSDKStatusEvent.STATUS_ONLINE) ||
                    (clientStateChange.event == AMSDKStatusEvent.STATUS_AUDIO)) {
                    checkClientsStatus()
                    validateMuteAllAction()
                }
            }
        }
        AMUIEventManager.instance()?.clientStatus?.observe(this, result)
        return result
    }

    /**
     * Keeps one fixed array of two fragments built by the provider for indices 0 and 1; the
     * visible count can shrink without dropping them.
     */
    class AMUIMemberListPagerAdapter(fm: FragmentManager, private var pageProvider: IAMUIMemberListPageProvider) : FragmentPagerAdapter(fm) {
        /**
         * The array is public so the activity can reach each page directly when forwarding events.
         */
        val fragments = Array(2) {pageProvider.createListPage(it)}
        private var availableSize = 2

        @SuppressLint("NotifyDataSetChanged")
        fun changeCounts(counts: Int): Boolean {
            val originSize = count
            if (counts in 1..2) {
                availableSize = counts
            }
            if (count != originSize) {
                notifyDataSetChanged()
                return true
            }
            return false
        }

        override fun getItem(position: Int): Fragment {
            // Indexes the fixed array, so the activity's getItem(1 - position) calls reach the
            // second page even when the count is 1.
            return fragments[position]
        }

        override fun getCount(): Int {
            // Caps the visible count at the number of built fragments.
            return min(availableSize, fragments.size)
        }
    }


}
