/*
 * Runs the meeting screen: a paged grid of participant video tiles with a toolbar, navigation bar,
 * tip rows and a single-client full-screen layer. onCreate takes the join config from
 * AMUISessionManager, creates or updates the presenter, attaches itself as its view and checks
 * permissions. When permission is granted, initData builds the grid, joins and subscribes to
 * LiveData events. The presenter's callbacks then add, update or remove tiles in
 * renderListAdapter, and most of them end in adjustViewLayoutParams to refit the grid. Entering
 * full screen turns grid video off and leaving it turns it back on, and the nested
 * AMUITipsViewModel owns the two tip rows.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseBottomSheetFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMessageWrapper
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIChatEmojiShowHelper
import com.alibaba.alimeeting.uisdk.detail.plugins.entry.AMUIMeetingEntryFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem
import com.alibaba.alimeeting.uisdk.detail.renders.AMUIBaseRenderAdapter
import com.alibaba.alimeeting.uisdk.detail.renders.IAMUIRenderItemClickListener
import com.alibaba.alimeeting.uisdk.detail.utils.getDisplayName
import com.alibaba.alimeeting.uisdk.detail.utils.getNetworkStatusDrawableRes
import com.alibaba.alimeeting.uisdk.detail.utils.slideBottomIn
import com.alibaba.alimeeting.uisdk.detail.utils.slideBottomOut
import com.alibaba.alimeeting.uisdk.detail.utils.slideTopIn
import com.alibaba.alimeeting.uisdk.detail.utils.slideTopOut
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIFullScreenLayout
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingNavigationBar
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingTipsView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingToolBar
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPageRecyclerView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPagerGridLayoutManager
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPagerGridSnapHelper
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIScreenShareLayout
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIUIIndicator
import com.alibaba.alimeeting.uisdk.detail.widget.IAMUIFullScreenListener
import com.alibaba.alimeeting.uisdk.event.AMUIEventManager
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.getStatusBarHeight
import com.alibaba.alimeeting.uisdk.utils.getUnifyAppName
import com.alibaba.alimeeting.uisdk.utils.scheduleMain
import com.alibaba.alimeeting.uisdk.utils.setFullScreen
import com.alibaba.alimeeting.uisdk.utils.showAlertDialog
import com.alibaba.alimeeting.uisdk.utils.showConfirmDialog
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.AMSDKShareScreenStatus
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

/**
 * Serves as the render-tile click listener, the presenter's view and the full-screen layout's
 * listener at once. Back presses are swallowed, so the page closes only through the finish calls
 * in its dialogs and callbacks.
 */
class AMUIMeetingDetailActivity : AMUIMeetingBaseActivity(), IAMUIRenderItemClickListener, IAMUIMeetingDetailView, IAMUIFullScreenListener 
{
	// Fixed page identifier handed to the base activity.
	override fun getPageName(): String 
	{
		return "Page_MeetingDetail"
	}

	// Assigned in onCreate only after a join config has been found; the early-finish path returns
	// before this assignment.
	private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter
	// Created in initView and bound to the emoji list, fed by both the local chat observer and
	// onChatMessage, and released in onDestroy.
	private var emojiShowHelper: AMUIChatEmojiShowHelper? = null					//处理加emoji
	// Stays null until initRecyclerView runs from initData, so presenter callbacks that arrive
	// earlier reach it through ?. and change nothing.
	private var renderListAdapter: AMUIBaseRenderAdapter? = null					//加载视频的adapter

	// Built once in onCreate. Each onResume acquires it with a one-second timeout, and onDestroy
	// releases it and clears the field.
	private var wakeLock: PowerManager.WakeLock? = null
	// Set by onError when the room is full and a dial activity can handle the phone-join intent.
	private var pstnAlertDialog: AMUIConfirmDialogFragment? = null							 //会议人数已满时拨打pstn提示弹窗
	// onConfigurationChanged dismisses this sheet if it is added and visible, so a sheet laid out
	// for the old orientation is not left on screen.
	private var showingBottomSheet: AMUIBaseBottomSheetFragment? = null

	override fun onCreate(savedInstanceState: Bundle?) 
	{
		super.onCreate(savedInstanceState)
		// These flags let the meeting page show over the lock screen, wake the display and keep it
		// on, for example when the page opens for an incoming meeting.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
		setContentView(R.layout.layout_cloud_meeting_detail_new)

		// The entry fragment is placed only when no presenter exists or it has not joined yet.
		// Coming back to a meeting that is already joined skips it, so the ongoing layout is shown
		// directly.
		val curSession = AMUISessionManager.getCurDetailPresenter()
		if ((curSession == null) || !curSession.isMeetingJoined()) 
		{
			replaceFragment(R.id.meetingInitialLayout, AMUIMeetingEntryFragment())
		} 
		else 
		{
			AMUISDKLogger.d(this, TAG, "skip entry fragment")
		}

		// With no join config there is nothing to join, so the page shows a toast and finishes
		// before the presenter field is ever set.
		val config = AMUISessionManager.getCurJoinConfig()
		if (config == null) 
		{
			showMeetingToast(R.string.cloud_meeting_tips_detail_failed)
			finish()
			return
		}
		// Gets the same kind of presenter that launchMeeting creates before starting the activity,
		// and registers this activity as the view that receives the presenter's callbacks.
		meetingDetailPresenter = AMUIMeetingDetailPresenter.createOrUpdatePresenter(config)
		meetingDetailPresenter.attachView(this)

		// The floating mini-window is hidden while the full meeting page is in front.
		AMUIFloatingWindowManager.hideFloating()

		initView()
		// Only the camera is checked when the config enables video. The outcome arrives in
		// onPermissionCheckResult, which decides whether initData runs.
		checkMeetingPermission(config.enableVideo)
		val ongoing = findViewById<View>(R.id.meetingOngoingLayout)
		// Keeps the screen on both through the ongoing layout view and through the window flag.
		ongoing.keepScreenOn = true
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		initWakeLock()

		// Posted to the main thread so a screen share already running is restored to full screen
		// only after onCreate finishes setting up the views.
		if (meetingDetailPresenter.isMeetingJoined()) 
		{
			scheduleMain { restoreScreenShareFullScreen() }
		}
	}

	/**
	 * 切回会议页面时恢复全屏（如果有）
	 */
	private fun restoreScreenShareFullScreen() 
	{
		// Looks for the first online client of screen-share type and shows it full screen with
		// source "enterPage". No grid item is passed as the parent view.
		val manager = meetingDetailPresenter.meetingManager
		if (manager != null) 
		{
			val client = manager.onlineClients?.firstOrNull { it.clientType == AMSDKClientType.TYPE_SCREEN_SHARE }
			if (client != null) 
			{
				makeClientFullScreen(client, "enterPage", null)
			}
		}
	}

	private fun initWakeLock() 
	{
		// The safe cast leaves wakeLock null if the service is not a PowerManager; every later use
		// goes through ?. and then does nothing.
		val manager = getSystemService(Context.POWER_SERVICE) as? PowerManager
		if (manager != null) 
		{
			wakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CloudMeeting:meeting")
		}
	}

	// Becomes false only when the user chooses to continue from the video-denied dialog. It is
	// passed to both bars and, inverted, to joinMeeting.
	private var hasCameraPermission = true

	// The grid is built before joining so that join callbacks find a non-null adapter to add tiles
	// to. Observers are registered after joinMeeting has been called.
	private fun initData() 
	{
		initRecyclerView()
		findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).updateCameraPermission(hasCameraPermission)
		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateCameraPermission(hasCameraPermission)
		// The second argument is true exactly when camera permission is missing.
		meetingDetailPresenter.joinMeeting(this, !hasCameraPermission)
		registerObserveMonitor()
	}

	// Observers are kept in fields so the two registered with observeForever can be removed in
	// unregisterObserveMonitor. The other two are tied to this activity's lifecycle.
	private var chatMsgMonitor: Observer<AMUIChatMessageWrapper>? = null
	private var hostStatusMonitor: Observer<AMSDKMeetingClient>? = null
	private var permissionApplyMonitor: Observer<AMUIPermissionApplyItem?>? = null
	private var endMeetingMonitor: Observer<Boolean>? = null

	private fun registerObserveMonitor() 
	{
		// An existing observer is reused if this method runs again, so the same instance is
		// registered and later removed.
		val chatMonitor = chatMsgMonitor ?: Observer<AMUIChatMessageWrapper> { observerMsg ->
			if (observerMsg == null) 
			{
				return@Observer
			}

			// Only the publisher's own messages are handled here; remote ones reach the emoji
			// helper through onChatMessage.
			if (!observerMsg.isPublisher) 
			{
				return@Observer
			}

			// Only "interact" and "ask" messages carry an emoji to animate; every other type is
			// dropped.
			if (observerMsg.msg.type != "interact" && observerMsg.msg.type != "ask") 
			{
				return@Observer
			}

			val msgContent = observerMsg.msg
			emojiShowHelper?.newEmojiMessage(msgContent.identifier, observerMsg.userName, msgContent)
		}
		chatMsgMonitor = chatMonitor
		AMUIChatMsgManager.instance()?.localMsgObservable()?.observeForever(chatMonitor)

		// Any host-status change is routed to onHostPermissionChanged, which handles both the
		// local user and remote clients.
		val hostMonitor = hostStatusMonitor ?: Observer<AMSDKMeetingClient> { client ->
			if (client == null) 
			{
				return@Observer
			}
			onHostPermissionChanged(client)
		}
		AMUIEventManager.instance()?.hostStatusChange?.observeForever(hostMonitor)
		hostStatusMonitor = hostMonitor

		// Any change in pending permission applications redraws the whole grid, so tiles can
		// reflect the new state.
		val applyMonitor = permissionApplyMonitor ?: Observer<AMUIPermissionApplyItem?> {
			renderListAdapter?.notifyDataSetChanged()
		}
		AMUIClientPermissionManager.instance()?.permissionApplyLiveData?.observe(this, applyMonitor)
		permissionApplyMonitor = applyMonitor

		// Any value posted to userEndMeeting closes the page, whatever the Boolean is.
		val endMonitor = endMeetingMonitor ?: Observer<Boolean> {
			finish()
		}
		AMUIEventManager.instance()?.userEndMeeting?.observe(this, endMonitor)
		endMeetingMonitor = endMonitor
	}

	// Removes only the two observeForever observers. The lifecycle-bound ones are dropped by
	// LiveData when this activity is destroyed.
	private fun unregisterObserveMonitor() 
	{
		val chatMonitor = chatMsgMonitor
		if (chatMonitor != null) 
		{
			AMUIChatMsgManager.instance()?.localMsgObservable()?.removeObserver(chatMonitor)
		}

		val hostMonitor = hostStatusMonitor
		if (hostMonitor != null) 
		{
			AMUIEventManager.instance()?.hostStatusChange?.removeObserver(hostMonitor)
		}
	}

	private fun initRecyclerView() 
	{
		// The list height is set to the screen width, which gives a square area for each 2 by 2
		// page. On a 1080 px wide screen the list is 1080 px tall.
		val listParams = findViewById<AMUIPageRecyclerView>(R.id.renderList).layoutParams
		listParams.height = AMUISessionManager.getScreenWidth()
		findViewById<AMUIPageRecyclerView>(R.id.renderList).layoutParams = listParams

		// Each page holds four tiles in a 2 by 2 grid, and pages scroll horizontally; the page
		// listener keeps the indicator and page index in step.
		val gridLayoutManager = AMUIPagerGridLayoutManager(2, 2, AMUIPagerGridLayoutManager.HORIZONTAL)
		gridLayoutManager.setPageListener(pageListener)
		// The adapter is created once and reused. A fresh layout manager and snap helper are
		// attached on every call.
		if (renderListAdapter == null) 
		{
			renderListAdapter = AMUIBaseRenderAdapter.createAdapter(this, meetingDetailPresenter.getEglBase(), gridLayoutManager, findViewById<AMUIPageRecyclerView>(R.id.renderList),
			meetingDetailPresenter.gridClients)
		}

		renderListAdapter?.setRenderListClickListener(this)

		findViewById<AMUIPageRecyclerView>(R.id.renderList).adapter = renderListAdapter
		findViewById<AMUIPageRecyclerView>(R.id.renderList).layoutManager = gridLayoutManager

		val snapHelper = AMUIPagerGridSnapHelper()
		snapHelper.attachToRecyclerView(findViewById<AMUIPageRecyclerView>(R.id.renderList))
	}

	// When the user pages, this keeps three things in step: the grid's current page index, which
	// tiles the adapter treats as visible, and the selected dot.
	private val pageListener = object : AMUIPagerGridLayoutManager.IAMUIPageListener 
	{
		override fun onSelectPageChange(lastPageIndex: Int, newPageIndex: Int) 
		{
			meetingDetailPresenter.gridClients.curPageIndex = newPageIndex

			renderListAdapter?.onVisiblePageChanged(lastPageIndex, newPageIndex)

			findViewById<AMUIUIIndicator>(R.id.pageIndicator).setSelection(newPageIndex)
		}

		// Page count changes are ignored here; adjustViewLayoutParams sets the indicator's item
		// count from gridClients.pageCount instead.
		override fun onPageSizeChanged(pageSize: Int) 
		{
		}
	}

	// Audio is checked first and is fatal: both buttons of its dialog finish the page. A video
	// denial lets the user continue without a camera. For example, audioDenied false and
	// videoDenied true shows the video dialog, and its left button sets hasCameraPermission false
	// and runs initData. If both are denied, only the audio dialog appears.
	override fun onPermissionCheckResult(audioDenied: Boolean, videoDenied: Boolean) 
	{
		if (!audioDenied && !videoDenied) 
		{
			initData()
			return
		}

		if (audioDenied) 
		{
			val unifyAppName = getUnifyAppName(AMUISessionManager.getCurJoinConfig())
			val confirmDialog = AMUIConfirmDialogFragment().setTitle(getString(R.string.meeting_permission_audio_not_allow_title,
			unifyAppName)).setMessage(getString(R.string.meeting_permission_audio_not_allow_tip)).setLeftBtnText(getString(R.string.meeting_audio_perm_cancel)).setRightBtnText(getString(R.string.cloud_meeting_enter_permission_setting)).setLeftClickListener(View.OnClickListener {
				finish()
			}).setRightClickListener(View.OnClickListener {
				// Opens the system permission settings and then finishes, so the user re-enters
				// the meeting after granting.
				enterSystemPermissionSetting()
				finish()
			})
			confirmDialog.safeShow(this, "confirm_dialog")
			return
		}

		if (videoDenied) 
		{
			val unifyAppName = getUnifyAppName(AMUISessionManager.getCurJoinConfig())
			val confirmDialog = AMUIConfirmDialogFragment().setTitle(getString(R.string.meeting_permission_video_not_allow_title,
			unifyAppName)).setMessage(getString(R.string.meeting_permission_video_not_allow_tip)).setLeftBtnText(getString(R.string.meeting_video_perm_cancel)).setRightBtnText(getString(R.string.cloud_meeting_enter_permission_setting)).setLeftClickListener(View.OnClickListener {
				// The flag must change before initData, because initData passes it to both bars
				// and to joinMeeting.
				hasCameraPermission = false
				initData()
			}).setRightClickListener(View.OnClickListener {
				enterSystemPermissionSetting()
				finish()
			})
			confirmDialog.safeShow(this, "confirm_dialog")
			return
		}
	}

	private fun initView() 
	{
		// The toolbar is pushed below the status bar only when a positive height is reported;
		// otherwise the layout margins are kept.
		val statusBarHeight = getStatusBarHeight()
		if (statusBarHeight > 0) 
		{
			val toolBarParams = findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).layoutParams as ConstraintLayout.LayoutParams
			toolBarParams.topMargin = statusBarHeight
			findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).layoutParams = toolBarParams
		}

		findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).setContainerActivity(this)

		setFullScreen()
		// This first access to the lazy tips model creates it, which needs setContentView to have
		// run. Tapping the main-speaker tip opens that speaker full screen.
		this.meetingTipsModel.setMainSpeakerAction { client ->
			makeClientFullScreen(client, "tapMainSpeaker", null)
		}
		// Re-entering a joined meeting syncs the audio and camera buttons from the publisher's
		// current state.
		if (meetingDetailPresenter.isMeetingJoined()) 
		{
			val publisher = meetingDetailPresenter.publisherClient
			if (publisher != null) 
			{
				syncPublisherBtnState(publisher)
			}
		}

		emojiShowHelper = AMUIChatEmojiShowHelper(this)
		emojiShowHelper?.bindRecyclerView(findViewById<RecyclerView>(R.id.emojiMessageList))

		// Replays the current local screen-share state so the bars and the local share layout
		// match it from the start.
		if (meetingDetailPresenter.isSharingScreen()) 
		{
			onShareScreenStatusChange(AMSDKShareScreenStatus.STARTED)
		} 
		else 
		{
			onShareScreenStatusChange(AMSDKShareScreenStatus.STOPPED)
		}
	}

	override fun onQuitFullScreen(view: View, actionSource: String) 
	{
		quitFullscreen(actionSource)
	}

	// The full-screen layout asks for the controls to be hidden, and shouldHide=true forces the
	// hide path.
	override fun suggestHideControllers() 
	{
		switchMeetingControlVisibility(false, true)
	}

	override fun onFullScreenSingleTap(view: View) 
	{
		// A single tap in full screen toggles the controls, because force=false takes the nav
		// bar's current visibility into account.
		switchMeetingControlVisibility(false, false)
	}

	override fun onRenderClientDoubleClick(adapterPosition: Int, relateClient: AMSDKMeetingClient?, parent: View) 
	{
		// With a null adapter the count is taken as 1, which blocks full screen. Full screen is
		// allowed only when more than one tile exists and the tile has a client.
		val clientCount = renderListAdapter?.itemCount ?: 1
		if ((clientCount > 1) && relateClient != null) 
		{
			makeClientFullScreen(relateClient, "doubleTap", parent)
		}
	}

	// In landscape a tap toggles the controls whatever the tile count. In portrait, several tiles
	// only bring back the tips view, and a single tile does nothing.
	override fun onRenderClientSingleClick(adapterPosition: Int, relateClient: AMSDKMeetingClient?) 
	{
		val clientCount = renderListAdapter?.itemCount ?: 1
		if (clientCount == 1) 
		{
			if (AMUISessionManager.isScreenLand()) 
			{
				switchMeetingControlVisibility(false, false)
			}
		} 
		else 
		{
			if (AMUISessionManager.isScreenLand()) 
			{
				switchMeetingControlVisibility(false, false)
			} 
			else 
			{
				meetingTipsModel.switchToVisible()
			}
		}
	}

	// The controls are hidden when shouldHide is true, or when force is false and the nav bar is
	// currently visible; otherwise they are shown. So (false,false) toggles, (true,false) always
	// shows and (any,true) always hides.
	private fun switchMeetingControlVisibility(force: Boolean = false, shouldHide: Boolean = false) 
	{
		val navBarVisible = findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).visibility == View.VISIBLE
		if ((!force && navBarVisible) || shouldHide) 
		{
			findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).hide()
			findViewById<AMUIMeetingTipsView>(R.id.meetingTipsView).slideTopOut()
			findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).slideBottomOut()
		} 
		else 
		{
			// The toolbar receives whether at least one member is online when it is shown.
			findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).show(meetingDetailPresenter.onlineMemberCount >= 1)
			findViewById<AMUIMeetingTipsView>(R.id.meetingTipsView).slideTopIn()
			findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).slideBottomIn()
		}
	}

	// The whole grid is redrawn only when the publisher has a tile; an index of -1 means the
	// publisher is not in the adapter.
	override fun onBeautifyStatusChanged(open: Boolean) 
	{
		val publisher = meetingDetailPresenter.publisherClient
		if (publisher != null) 
		{
			val adapter = renderListAdapter
			val index = adapter?.getClientIndex(publisher) ?: -1
			if (index == -1) 
			{
				return
			}

			renderListAdapter?.notifyDataSetChanged()
		}
	}

	override fun onResume() 
	{
		super.onResume()
		// Renders and the local video button are restored only once joined. Before joining, the
		// entry fragment owns the screen.
		if (meetingDetailPresenter.isMeetingJoined()) 
		{
			renderListAdapter?.onPageResume()

			findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateLocalVideoStatus()
		}

		// firstLaunchMeeting lives in the companion object, so the enterDetail record is written
		// on the first resume only, while the class stays loaded.
		if (firstLaunchMeeting) 
		{
			AMUISDKLogger.recordProcess("meeting.ui.enterDetail")
			firstLaunchMeeting = false
		}

		// A pending floating request is consumed here and shows the main speaker, or the publisher
		// when there is none. In that case publisherClient must be non-null, because !! throws
		// otherwise.
		if (AMUIFloatingWindowManager.checkAndClearFloatingRequest()) 
		{
			var showFloatingClient = meetingDetailPresenter.mainSpeaker
			if (showFloatingClient == null) 
			{
				showFloatingClient = meetingDetailPresenter.publisherClient!!
			}
			AMUIFloatingWindowManager.showMeetingAliveFloating(this, showFloatingClient, meetingDetailPresenter.getEglBase())
		}

		// Each resume re-acquires the wake lock with a 1000 ms timeout, after which the system
		// releases it on its own.
		wakeLock?.acquire(1000L)
	}

	override fun onPause() 
	{
		super.onPause()
		// Leaving the foreground stops video on the visible grid page and pauses the tile renders.
		meetingDetailPresenter.gridClients.changeCurrentPageVideoStatus(false)

		renderListAdapter?.onPagePause()
	}

	// Handles initial and added clients as well as removed ones; every other list event is
	// ignored.
	override fun onClientListChange(list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent, onlineCount: Int, offlineCount: Int) 
	{
		when (event) 
		{
			AMSDKClientListEvent.EVENT_ADD, AMSDKClientListEvent.EVENT_INIT -> 
			{
				// Ringing clients are included so their tiles appear before they connect, while
				// the join toasts below count only online ones.
				val onlineClients = ArrayList<AMSDKMeetingClient>()
				for (client in list) 
				{
					// 包括在线和响铃的
					if (client.isOnline || client.isRinging) 
					{
						onlineClients.add(client)
					}
				}

				// An add with no online or ringing clients returns early and leaves the layout
				// unchanged.
				if (onlineClients.isEmpty()) 
				{
					return
				}

				// In MCU mode only the publisher, the MCU mix and screen shares get tiles.
				// Otherwise every online or ringing client is added, after the traffic-saving
				// video state has been applied.
				if (meetingDetailPresenter.isMcu()) 
				{
					addMCUClients(onlineClients)
				} 
				else 
				{
					findViewById<AMUIPageRecyclerView>(R.id.renderList).checkRenderListAnim(meetingDetailPresenter.onlineMemberCount)
					checkSaveFlow(onlineClients)
					renderListAdapter?.addClients(onlineClients)
				}

				// The initial list only announces the current main speaker, while later additions
				// produce join toasts.
				if (event == AMSDKClientListEvent.EVENT_INIT) 
				{
					val mainSpeaker = onlineClients.firstOrNull { it.isMainSpeaker }
					if (mainSpeaker != null) 
					{
						meetingTipsModel.showMainSpeaker(mainSpeaker)
					}
				} 
				else 
				{
					showJoinToast(onlineClients)
				}

				adjustViewLayoutParams(AMUISessionManager.isScreenLand())
			}

			// A removal refits the layout only when the list is non-empty.
			AMSDKClientListEvent.EVENT_REMOVE -> 
			{
				if (list.isNotEmpty()) 
				{
					renderListAdapter?.removeClients(list)
					showLeaveToast(list)
					adjustViewLayoutParams(AMUISessionManager.isScreenLand())
				}
			}

			else -> 
			{
			}
		}
	}

	/**
	 * 合并多个Join提示
	 */
	private fun showJoinToast(clients: List<AMSDKMeetingClient>?) 
	{
		// No toasts appear while the entry layout is still visible, so the participants already
		// present at join time are not announced.
		if (clients == null) 
		{
			return
		}

		if (findViewById<FrameLayout>(R.id.meetingInitialLayout).visibility == View.VISIBLE) 
		{
			return
		}

		val onlineClients = ArrayList<AMSDKMeetingClient>()
		for (client in clients) 
		{
			if (client.isOnline) 
			{
				onlineClients.add(client)
			}
		}

		// Fewer than three online clients get one toast each, in which the publisher and MCU are
		// skipped. Three or more get one combined toast with the first three names and the total.
		// With 5 clients it shows names 0, 1 and 2 plus the count 5. That count includes every
		// online client in the list.
		if (onlineClients.size < 3) 
		{
			for (client in onlineClients) 
			{
				showJoinToast(client)
			}
		} 
		else 
		{
			val tip = getString(R.string.cloud_meeting_join_multiple_tip, onlineClients[0].getDisplayName(), onlineClients[1].getDisplayName(), onlineClients[2].getDisplayName(), onlineClients.size)
			showMeetingToast(tip)
		}
	}

	// The local share state drives both bars and the local share overlay. Starting a share turns
	// off video on the visible grid page, and stopping it turns that video back on; other statuses
	// are ignored.
	override fun onShareScreenStatusChange(status: AMSDKShareScreenStatus) 
	{
		when (status) 
		{
			AMSDKShareScreenStatus.STOPPED -> 
			{
				findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateScreenShareStatus(status)
				findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).updateScreenShareStatus(status)
				findViewById<AMUIScreenShareLayout>(R.id.localScreenShareLayout).visibility = View.GONE
				meetingDetailPresenter.gridClients.changeCurrentPageVideoStatus(true)
			}
			AMSDKShareScreenStatus.STARTED -> 
			{
				findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateScreenShareStatus(status)
				findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).updateScreenShareStatus(status)
				findViewById<AMUIScreenShareLayout>(R.id.localScreenShareLayout).visibility = View.VISIBLE
				meetingDetailPresenter.gridClients.changeCurrentPageVideoStatus(false)
			}
			else -> 
			{
			}
		}
	}

	// Also checks the entry layout here, because onClientOnlineStatusChange calls this
	// single-client version directly.
	private fun showJoinToast(client: AMSDKMeetingClient) 
	{
		// 不通知自己加入会议，不通知MCU加入会议
		if (client.isPublisher || (client.clientType == AMSDKClientType.TYPE_MCU)) 
		{
			return
		}

		if (findViewById<FrameLayout>(R.id.meetingInitialLayout).visibility == View.VISIBLE) 
		{
			return
		}

		val tip = getString(R.string.cloud_meeting_join_single_tip, client.getDisplayName())
		showMeetingToast(tip)
	}

	// Applies nothing before joining. Traffic saving takes priority and turns page video off;
	// otherwise video is turned on only if the join config enables it. When neither applies, the
	// page's video state is left as it is.
	private fun checkSaveFlow(onlineClients: List<AMSDKMeetingClient>) 
	{
		if (!meetingDetailPresenter.isMeetingJoined()) 
		{
			return
		}

		val saveTraffic = meetingDetailPresenter.isSaveTrafficOpen()
		var allowVideo = false
		val joinConfig = AMUISessionManager.getCurJoinConfig()
		if (joinConfig != null) 
		{
			allowVideo = joinConfig.enableVideo
		}

		if (saveTraffic) 
		{
			meetingDetailPresenter.gridClients.changeCurrentPageVideoStatus(false)
		} 
		else if (allowVideo) 
		{
			meetingDetailPresenter.gridClients.changeCurrentPageVideoStatus(true)
		}
	}

	// MCU mode shows only the publisher, MCU mix and screen-share tiles; other participants get no
	// tile.
	private fun addMCUClients(onlineClients: List<AMSDKMeetingClient>) 
	{
		val mcuClients = ArrayList<AMSDKMeetingClient>()
		for (client in onlineClients) 
		{
			if (client.isPublisher || (client.clientType == AMSDKClientType.TYPE_MCU) || (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE)) 
			{
				mcuClients.add(client)
			}
		}

		renderListAdapter?.addClients(mcuClients)
	}

	// Single-client form of the MCU filter, used when one client comes online.
	private fun addMCUClient(client: AMSDKMeetingClient) 
	{
		val clientType = client.clientType
		if ((clientType == AMSDKClientType.TYPE_MCU) || client.isPublisher || (clientType == AMSDKClientType.TYPE_SCREEN_SHARE)) 
		{
			renderListAdapter?.addClient(client)
		}
	}

	// Uses the same threshold of three as the join toasts, but without an online filter. With 4
	// leavers, one toast names the first three and the count 4.
	private fun showLeaveToast(clients: List<AMSDKMeetingClient>) 
	{
		if (findViewById<FrameLayout>(R.id.meetingInitialLayout).visibility == View.VISIBLE) 
		{
			return
		}

		if (clients.size < 3) 
		{
			for (client in clients) 
			{
				showLeaveToast(client)
			}
		} 
		else 
		{
			val tip = getString(R.string.cloud_meeting_leave_multiple_tip, clients[0].getDisplayName(), clients[1].getDisplayName(), clients[2].getDisplayName(), clients.size)
			showMeetingToast(tip)
		}
	}

	private fun showLeaveToast(client: AMSDKMeetingClient) 
	{
		val tip = getString(R.string.cloud_meeting_leave_single_tip, client.getDisplayName())
		showMeetingToast(tip)
	}

	// Refreshes the tips for the online count, sets the indicator to the page count and, when
	// members are online, the member badge. It then constrains the render list inside its
	// ConstraintLayout parent and logs and returns if the parent is another layout.
	private fun adjustViewLayoutParams(landscape: Boolean = AMUISessionManager.isScreenLand()) 
	{
		meetingTipsModel.checkTipsByOnlineCounts(meetingDetailPresenter.onlineMemberCount)
		val adapter = renderListAdapter
		if (adapter != null) 
		{
			val onlineCount = adapter.itemCount
			val pageCount = meetingDetailPresenter.gridClients.pageCount
			val indicator = findViewById<AMUIUIIndicator>(R.id.pageIndicator)
			indicator?.setItemCount(pageCount)

			val memberCount = meetingDetailPresenter.onlineMemberCount
			if (memberCount > 0) 
			{
				findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).updateMemberCount(memberCount, meetingDetailPresenter.allMemberCount)
			}

			// A single tile is pinned to all four parent edges and centered vertically, so it
			// takes the whole container.
			if (onlineCount == 1) 
			{
				val constraintSet = ConstraintSet()

				val layoutContainer = findViewById<AMUIPageRecyclerView>(R.id.renderList).parent as? ConstraintLayout
				if (layoutContainer == null) 
				{
					AMUISDKLogger.w(this, TAG, "adjustViewLayoutParams, video render list is not in constraintLayout, render count == 1")
					return
				}

				val videoLayoutId = findViewById<AMUIPageRecyclerView>(R.id.renderList).id

				constraintSet.connect(videoLayoutId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
				constraintSet.connect(videoLayoutId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
				constraintSet.connect(videoLayoutId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
				constraintSet.connect(videoLayoutId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

				constraintSet.centerVertically(videoLayoutId, ConstraintSet.PARENT_ID)
				constraintSet.applyTo(layoutContainer)
			} 
			else 
			{
				// The column count must be positive, because the portrait height below divides by
				// it.
				if (adapter.curRenderCol() <= 0) 
				{
					AMUISDKLogger.w(this, TAG, "adjustViewLayoutParams, curCol <= 0")
					return
				}

				val layoutContainer = findViewById<AMUIPageRecyclerView>(R.id.renderList).parent as? ConstraintLayout
				if (layoutContainer == null) 
				{
					AMUISDKLogger.w(this, TAG, "adjustViewLayoutParams, video render list is not in constraintLayout")
					return
				}

				val videoLayoutId = findViewById<AMUIPageRecyclerView>(R.id.renderList).id
				// In landscape the list fills the parent, since both dimensions use
				// MATCH_CONSTRAINT between the parent edges.
				if (landscape) 
				{
					val constraintSet = ConstraintSet()

					constraintSet.connect(videoLayoutId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
					constraintSet.connect(videoLayoutId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
					constraintSet.connect(videoLayoutId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
					constraintSet.connect(videoLayoutId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

					constraintSet.constrainWidth(videoLayoutId, ConstraintSet.MATCH_CONSTRAINT)
					constraintSet.constrainHeight(videoLayoutId, ConstraintSet.MATCH_CONSTRAINT)

					constraintSet.applyTo(layoutContainer)
				} 
				else 
				{
					// Height is screen width / columns * rows, using integer division, and is
					// capped at the screen width. With width 1080 and 2 columns, 1 row gives 540,
					// 2 rows give 1080 and 3 rows give 1620, capped to 1080. The list is then
					// centered on guideLine.
					val rowHeight = AMUISessionManager.getScreenWidth() / adapter.curRenderCol() * adapter.curRenderRow()
					val containerHeight = if (rowHeight > AMUISessionManager.getScreenWidth()) AMUISessionManager.getScreenWidth() else rowHeight

					val constraintSet = ConstraintSet()

					constraintSet.connect(videoLayoutId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
					constraintSet.connect(videoLayoutId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
					constraintSet.constrainHeight(videoLayoutId, containerHeight)
					constraintSet.constrainWidth(videoLayoutId, ConstraintSet.MATCH_CONSTRAINT)

					constraintSet.centerVertically(videoLayoutId, R.id.guideLine)
					constraintSet.applyTo(layoutContainer)
				}
			}
		}
	}

	/**
	 * emoji展示 动画
	 */
	override fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient) 
	{
		// Remote messages are forwarded to the chat manager.
		// "ask" and "interact" show an emoji here only for others, because the publisher's own
		// arrive through the local message observer.
		if (!client.isPublisher) 
		{
			// Only remote messages are forwarded to the chat manager, wrapped with the sender's
			// name and publisher flag.
			AMUIChatMsgManager.instance()?.onChatMessage(AMUIChatMessageWrapper(msg, client.isPublisher, client.name))
		}

		// 能显示表情的 type 只有 'interact' 和 'ask'
		when (msg.type) 
		{
			"plainText" -> 
			{
				if (client.isPublisher) 
				{
					return
				}
			}
			"ask" -> 
			{
				if (!client.isPublisher) 
				{
					emojiShowHelper?.newEmojiMessage(msg.identifier, client.name, msg)
				}
			}
			"interact" -> 
			{
				if (!client.isPublisher) 
				{
					emojiShowHelper?.newEmojiMessage(msg.identifier, client.name, msg)
				}
			}
		}
	}

	// Routes each status event to the matching tile update. Ringing changes also add or remove
	// tiles outside MCU mode. Every event is then passed to the full-screen layer, and finally the
	// publisher's buttons are synced.
	override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) 
	{
		when (event) 
		{
			AMSDKStatusEvent.STATUS_MAIN_SPEAKER -> 
			{
				meetingTipsModel.showMainSpeaker(client)
			}

			AMSDKStatusEvent.STATUS_STREAM_READY -> 
			{
				// Stream-ready passes true as the second argument to updateClient; talking, audio,
				// video and network updates use the default.
				renderListAdapter?.updateClient(client, true)
			}

			AMSDKStatusEvent.STATUS_TALKING, AMSDKStatusEvent.STATUS_AUDIO, AMSDKStatusEvent.STATUS_VIDEO -> 
			{
				renderListAdapter?.updateClient(client)
			}

			AMSDKStatusEvent.STATUS_NETWORK_QUALITY -> 
			{
				renderListAdapter?.updateClient(client)
				// Network quality updates both the tile and the top tip row, in which the local
				// user and the main speaker are the only clients reported.
				networkQualityHandle(client)
			}

			AMSDKStatusEvent.STATUS_RINGING -> 
			{
				if (!meetingDetailPresenter.isMcu()) 
				{
					// A client that starts ringing gets a tile. One that stops ringing and is
					// offline loses it, and one that stops ringing because it came online is
					// updated in place.
					if (client.isRinging) 
					{
						renderListAdapter?.addClient(client)
					} 
					else if (!client.isRinging && !client.isOnline) 
					{
						renderListAdapter?.removeClient(client)
					} 
					else if (!client.isRinging && client.isOnline) 
					{
						renderListAdapter?.updateClient(client)
					}
				}

				adjustViewLayoutParams(AMUISessionManager.isScreenLand())
			}

			else -> 
			{
			}
		}

		// 全屏的view跟随event变化
		if (findViewById<AMUIFullScreenLayout>(R.id.singleFullScreenLayout).updateFullScreenClient(client, event)) 
		{
			// When the full-screen layout reports that it showed this client's change, the
			// toolbar's network icon is refreshed for that client.
			findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateMeetingInfoDrawable(client.getNetworkStatusDrawableRes())
		}

		syncPublisherBtnState(client)
	}

	// Does nothing for remote clients. The audio button always follows the publisher, while the
	// camera button follows it only when the join config enables video.
	private fun syncPublisherBtnState(client: AMSDKMeetingClient) 
	{
		if (!client.isPublisher) 
		{
			return
		}

		findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).updateAudioStatus(client.isAudioOn)
		val joinConfig = AMUISessionManager.getCurJoinConfig()
		if (joinConfig != null && joinConfig.enableVideo) 
		{
			findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).updateCameraStatus(client.isVideoOn)
		}
	}

	private fun networkQualityHandle(client: AMSDKMeetingClient) 
	{
		meetingTipsModel.showClientNetworkStatus(client)
	}

	// Switches from the entry layout to the ongoing layout once the meeting manager reports JOINED
	// or REJOINING. It is called from online-status changes and from onHostJoined.
	private fun checkMeetingJoinedUI() 
	{
		val manager = meetingDetailPresenter.meetingManager
		if (manager == null) 
		{
			return
		}

		if ((manager.status == AMSDKMeetingStatus.STATUS_JOINED) || (manager.status == AMSDKMeetingStatus.STATUS_REJOINING)) 
		{
			hideInitialLayout()
			findViewById<View>(R.id.meetingOngoingLayout).visibility = View.VISIBLE
			onMeetingLockStatusChanged(manager.isMeetingLocked)
			meetingTipsModel.checkTipsByOnlineCounts(meetingDetailPresenter.onlineMemberCount)
		}
	}

	// The fragment is removed and its container hidden. That container's visibility is what
	// suppresses join and leave toasts.
	private fun hideInitialLayout() 
	{
		removeFragmentIn(R.id.meetingInitialLayout)
		findViewById<FrameLayout>(R.id.meetingInitialLayout).visibility = View.GONE
	}

	// Shows one client full screen. Remote clients get video enabled unless traffic saving is on.
	// The grid is told which client is full screen and stops video on its visible page, and the
	// toolbar shows that client's network icon.
	private fun makeClientFullScreen(client: AMSDKMeetingClient?, actionSource: String, parent: View? = null) 
	{
		if (client == null) 
		{
			return
		}

		if (!client.isPublisher) 
		{
			val saveTraffic = meetingDetailPresenter.isSaveTrafficOpen()
			if (!saveTraffic) 
			{
				client.enableVideo(true, null)
			}
		}

		// The quit listener is set before showFullScreen, so callbacks from the layout always find
		// this activity.
		findViewById<AMUIFullScreenLayout>(R.id.singleFullScreenLayout).setQuitFullScreenListener(this)
		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateFullScreenStatus(true, client)
		findViewById<AMUIFullScreenLayout>(R.id.singleFullScreenLayout).showFullScreen(client, parent, actionSource)
		meetingDetailPresenter.gridClients.updateFullScreenClient(client)
		meetingDetailPresenter.gridClients.changeCurrentPageVideoStatus(false)
		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateMeetingInfoDrawable(client.getNetworkStatusDrawableRes())
	}

	// Leaves full screen and restores what makeClientFullScreen changed: controls are forced
	// visible, emojis are shown again and grid video is turned back on.
	private fun quitFullscreen(fromModule: String) 
	{
		val client = findViewById<AMUIFullScreenLayout>(R.id.singleFullScreenLayout).curClient
		var itemView: View? = null
		val adapter = renderListAdapter
		if (adapter != null) 
		{
			// Looks up the tile of the full-screen client so the layout can exit toward it.
			// findViewHolderForAdapterPosition returns null for -1 or for a tile that is not laid
			// out, and the exit then goes without an item view.
			val clientIndex = adapter.getClientIndex(client)
			val viewHolder = findViewById<AMUIPageRecyclerView>(R.id.renderList).findViewHolderForAdapterPosition(clientIndex)
			itemView = viewHolder?.itemView
		}

		findViewById<AMUIFullScreenLayout>(R.id.singleFullScreenLayout).existFullScreen(itemView, fromModule)
		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateFullScreenStatus(false, null)
		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).resetMeetingInfoDrawable()
		// 需要把会控菜单栏展示出来
		switchMeetingControlVisibility(true, false)
		emojiShowHelper?.show()

		meetingDetailPresenter.gridClients.updateFullScreenClient(null)
		meetingDetailPresenter.gridClients.changeCurrentPageVideoStatus(true)
	}

	// Lazy because findViewById needs the content view set. Its first access is in initView.
	private val meetingTipsModel: AMUITipsViewModel by lazy {
		AMUITipsViewModel(findViewById<AMUIMeetingTipsView>(R.id.meetingTipsView))
	}

	// Dismisses a visible bottom sheet, then refreshes the layout after a delay that depends on
	// the API level. API 26 and up wait 75 ms, API 23 to 25 wait 300 ms and older versions wait
	// 500 ms; for example, API 28 waits 75 ms.
	override fun onConfigurationChanged(newConfig: Configuration) 
	{
		super.onConfigurationChanged(newConfig)
		val bottomSheet = showingBottomSheet
		if (bottomSheet != null && bottomSheet.isAdded && bottomSheet.isVisible) 
		{
			showingBottomSheet?.dismiss()
		}

		val delay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 75 else
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 300 else 500
		scheduleMain({ refreshLayoutAfterConfigChange() }, delay.toLong())
	}

	// In portrait the controls are always shown. The span count is updated before
	// adjustViewLayoutParams, which reads the adapter's current rows and columns, and all tiles
	// are then redrawn.
	private fun refreshLayoutAfterConfigChange() 
	{
		if (!AMUISessionManager.isScreenLand()) 
		{
			switchMeetingControlVisibility(true, false)
		}

		renderListAdapter?.updateSpanCount()

		adjustViewLayoutParams(AMUISessionManager.isScreenLand())

		renderListAdapter?.notifyDataSetChanged()
	}

	override fun onMeetingLockStatusChanged(meetingLocked: Boolean) 
	{
	}

	// Before joining, only the publisher's own client is handled. An online client is added as a
	// tile, and a screen share also goes full screen. An offline one leaves full screen if needed
	// and is removed. Either way the layout is refit at the end.
	override fun onClientOnlineStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent, onlineCount: Int, offlineCount: Int) 
	{
		if (!meetingDetailPresenter.isMeetingJoined()) 
		{
			// 如果未入会，仅仅处理自己视频的加入
			if (!client.isPublisher) 
			{
				return
			}
		}
		if (client.isOnline) 
		{
			// The grid animation check and the joined-UI switch run for every online arrival,
			// including the publisher's own before joining completes.
			findViewById<AMUIPageRecyclerView>(R.id.renderList).checkRenderListAnim(meetingDetailPresenter.onlineMemberCount)
			checkMeetingJoinedUI()
			if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE) 
			{
				makeClientFullScreen(client, "screenShare", null)
				// The grid is told the uuid of the sharing client, and the offline branch clears
				// it again with null.
				meetingDetailPresenter.gridClients.onScreenShareClientChange(client.uuid)
				val tip = getString(R.string.cloud_meeting_share_tip, client.getDisplayName())
				showMeetingToast(tip)
			} 
			else 
			{
				// 当前不是在 saveFlow，且用户已经开启了摄像头，则打开
				if (meetingDetailPresenter.isSaveTrafficOpen()) 
				{
					client.enableVideo(false, null)
				} 
				else if (!client.isPublisher) 
				{
					val joinConfig = AMUISessionManager.getCurJoinConfig()
					if ((joinConfig != null) && joinConfig.enableVideo) 
					{
						client.enableVideo(true, null)
					}
				}

				showJoinToast(client)
			}

			if (meetingDetailPresenter.isMcu()) 
			{
				addMCUClient(client)
			} 
			else 
			{
				renderListAdapter?.addClient(client)
			}
		} 
		else 
		{
			// Clearing the screen-share client before quitFullscreen lets the grid restore normal
			// paging when the share ends.
			if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE) 
			{
				meetingDetailPresenter.gridClients.onScreenShareClientChange(null)
			}

			if (findViewById<AMUIFullScreenLayout>(R.id.singleFullScreenLayout).isFullScreenClient(client)) 
			{
				quitFullscreen("screenShareStop")
				if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE) 
				{
					val tip = getString(R.string.cloud_meeting_stop_share_tip, client.getDisplayName())
					showMeetingToast(tip)
				}
			}

			renderListAdapter?.removeClient(client)

			// Leave toasts are skipped for screen-share and MCU clients, which are not people
			// leaving.
			if ((client.clientType != AMSDKClientType.TYPE_SCREEN_SHARE) && (client.clientType != AMSDKClientType.TYPE_MCU)) 
			{
				showLeaveToast(client)
			}

			meetingTipsModel.onClientOffline(client)
		}

		adjustViewLayoutParams(AMUISessionManager.isScreenLand())
	}

	// For the publisher, an inactive stream with the camera on asks whether to turn the camera
	// off, and confirming calls enableCamera(false). For a remote client, an inactive stream shows
	// the video-closed tip.
	override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) 
	{
		if (client.isPublisher) 
		{
			if (!streamActive && client.isVideoOn) 
			{
				showConfirmDialog(R.string.cloud_meeting_dialog_prompt, R.string.cloud_meeting_network_close_video_tip, R.string.cloud_meeting_network_close_cancel, R.string.cloud_meeting_network_close_confirm, null, {
					meetingDetailPresenter.enableCamera(false)
				})
			}
		} 
		else if (!streamActive) 
		{
			meetingTipsModel.showVideoClosedSuggestTips()
		}
	}

	// A user-initiated end or an empty notice finishes at once; any other notice is shown first in
	// a dialog.
	override fun onMeetingFinish(finishNotice: String?, userAction: Boolean) 
	{
		dismissProgressDialog()
		if (userAction || finishNotice == null || finishNotice.length <= 0) 
		{
			finish()
		} 
		else 
		{
			showLeaveDialog(finishNotice)
		}
	}

	// A null message is shown as an empty string. Both the button callback and the dismiss
	// callback finish the page.
	private fun showLeaveDialog(errorMsg: String?) 
	{
		showAlertDialog(R.string.cloud_meeting_dialog_prompt, errorMsg ?: "", R.string.cloud_meeting_common_confirm, {
			finish()
		}, {
			finish()
		})
	}

	// Errors that are not room-full show the leave dialog. Room-full first tries joining by phone:
	// trimming drops characters up to space, so a blank number skips this path. The confirm
	// dialog's confirm button starts the dial intent, ignores any failure to start it and then
	// finishes.
	override fun onError(errorMsg: String?, roomFull: Boolean) 
	{
		dismissProgressDialog()
		if (!roomFull) 
		{
			showLeaveDialog(errorMsg)
		} 
		else 
		{
			val pstnJoinPhoneNum = meetingDetailPresenter.pstnJoinPhoneNum

			if (pstnJoinPhoneNum != null && !TextUtils.isEmpty(pstnJoinPhoneNum.trim { it <= ' ' })) 
			{
				val intent = AMUIMeetingDetailPresenter.getPSTNIntent(pstnJoinPhoneNum)
				val pm = packageManager
				// resolveActivity returns null when no app handles the dial intent, and the page
				// then only shows the number with a button that finishes.
				if (intent.resolveActivity(pm) != null) 
				{
					pstnAlertDialog = showConfirmDialog(-1, R.string.cloud_meeting_error_tips_full_room_suggest_pstn, R.string.cloud_meeting_common_cancel, R.string.cloud_meeting_common_confirm, {
						finish()
					}, {
						try 
						{
							startActivity(intent)
						} 
						catch (e: Exception) 
						{
						}
						finish()
					}, "alert_dialog")
				} 
				else 
				{
					AMUIAlertDialogFragment().setInfo(getString(R.string.cloud_meeting_error_tips_full_room_suggest_no_dialpage, pstnJoinPhoneNum)).setButtonText(getString(R.string.cloud_meeting_tip_known)).setOnClickListener(View.OnClickListener {
						finish()
					}).safeShow(this, "no_dial_alert")
				}
			} 
			else 
			{
				// Without a phone number, the exit alert goes to the top fragment activity; if
				// there is none, no dialog is shown.
				val topActivity = AMUISessionManager.getTopFragmentActivity(this)
				if (topActivity != null) 
				{
					val tip = getString(R.string.cloud_meeting_error_tips_full_room_suggest_exit)
					topActivity.showAlertDialog(-1, tip, R.string.cloud_meeting_common_confirm, {
						finish()
					}, {
						finish()
					})
				}
			}
		}
	}

	override fun finishView() 
	{
		finish()
	}

	// Releases the wake lock, the emoji helper and the observers, then detaches tile renders
	// unless the floating window or screen sharing is still in use.
	override fun onDestroy() 
	{
		super.onDestroy()
		// release can throw if the timed hold from onResume has already expired. The field is
		// cleared either way.
		try 
		{
			wakeLock?.release()
		} 
		catch (e: Exception) 
		{
		} 
		finally 
		{
			wakeLock = null
		}

		emojiShowHelper?.release()

		unregisterObserveMonitor()

		try 
		{
			// Render views are detached only while no floating window is showing and no screen
			// share is running.
			if (!AMUIFloatingWindowManager.isShowing() && !meetingDetailPresenter.isSharingScreen()) 
			{
				val manager = AMUISessionManager.getCurManager()
				if (manager != null) 
				{
					val onlineClients = manager.onlineClients
					if (onlineClients != null) 
					{
						for (client in onlineClients) 
						{
							client.removeAllRenderView()
						}
					}
				}
			}
		} 
		catch (e: Exception) 
		{
			// If the first attempt throws, for example because meetingDetailPresenter was never
			// assigned after the early finish in onCreate, the same cleanup is retried through the
			// session's current presenter.
			e.printStackTrace()

			val detailPresenter = AMUISessionManager.getCurDetailPresenter()

			if (detailPresenter != null && !AMUIFloatingWindowManager.isShowing() && !detailPresenter.isSharingScreen()) 
			{
				val manager1 = AMUISessionManager.getCurManager()
				if (manager1 != null) 
				{
					val onlineClients = manager1.onlineClients
					if (onlineClients != null) 
					{
						for (client in onlineClients) 
						{
							client.removeAllRenderView()
						}
					}
				}
			}
		}
	}

	// Hides the entry layout, applies traffic saving and fills the grid, then refreshes the
	// toolbar and publisher buttons. The adapter's join work and the layout refit are posted so
	// they run after these changes.
	override fun onMeetingJoined() 
	{
		val publisherClient = meetingDetailPresenter.publisherClient
		AMUISDKLogger.d(this, TAG, "onMeetingJoined video:" + publisherClient?.isVideoOn + "  stream:" + publisherClient?.isStreamReady + " audio:" + publisherClient?.isAudioOn + " saveTraffic:" + meetingDetailPresenter.isSaveTrafficOpen())
		hideInitialLayout()
		val manager = AMUISessionManager.getCurManager()
		if (manager != null) 
		{
			findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).updateInviteMenuStatus(manager.isMeetingLocked)
			if (meetingDetailPresenter.isSaveTrafficOpen()) 
			{
				checkSaveFlow(manager.onlineClients)
			}

			// Outside MCU mode the grid is filled from allClients, treated as empty when null. It
			// keeps clients that are online, ringing or the publisher, so the local tile is
			// included even before it reports online.
			if (!meetingDetailPresenter.isMcu()) 
			{
				val allOnlineOrRingingClients = ArrayList<AMSDKMeetingClient>()
				for (client in manager.allClients.orEmpty()) 
				{
					if (client.isRinging || client.isOnline || client.isPublisher) 
					{
						allOnlineOrRingingClients.add(client)
					}
				}

				renderListAdapter?.addClients(allOnlineOrRingingClients)
			}
		}

		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateLocalVideoStatus()
		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).setUpActions()
		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateMeetingLockStatus()
		val publisher = meetingDetailPresenter.publisherClient
		if (publisher != null) 
		{
			syncPublisherBtnState(publisher)
		}

		// Posted to the render list's queue so the adapter's join handling and the layout refit
		// run on a later main-thread pass.
		findViewById<AMUIPageRecyclerView>(R.id.renderList).post {
			renderListAdapter?.onMeetingJoined()

			adjustViewLayoutParams(AMUISessionManager.isScreenLand())
		}
	}

	override fun updateMeetingTime(timeInMills: Long) 
	{
		// Timer ticks that arrive after finishing starts are ignored.
		if (isFinishing) 
		{
			return
		}

		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateMeetingTime(timeInMills)
	}

	// Chooses one alert text: a combined text when both audio and video are denied, otherwise the
	// single matching one, and none when neither is. Only when there is a text does it alert and
	// refresh the local video button and all tiles.
	override fun onPermissionDeniedByHost(audioDenied: Boolean, videoDenied: Boolean) 
	{
		var msgId = -1
		if (audioDenied && videoDenied) 
		{
			// audio video all disabled
			msgId = R.string.cloud_meeting_publisher_join_alert_vanda_closed_by_meeting_permission
		} 
		else if (audioDenied) 
		{
			msgId = R.string.cloud_meeting_publisher_join_alert_audio_closed_by_meeting_permission
		} 
		else if (videoDenied) 
		{
			msgId = R.string.cloud_meeting_publisher_join_alert_video_closed_by_meeting_permission
		}

		if (msgId != -1) 
		{
			val tip = getString(msgId)
			showAlertDialog(-1, tip, R.string.cloud_meeting_publisher_join_alert_fun_closed_by_meeting_permission_confirm, null, null)
			findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).updateLocalVideoStatus()
			renderListAdapter?.notifyDataSetChanged()
		}
	}

	override fun onAudioOutputChanged(audioDeviceType: AMUIAudioDeviceType, firstTime: Boolean) 
	{
		// The toolbar also receives whether the meeting is joined, together with the new output
		// device.
		findViewById<AMUIMeetingToolBar>(R.id.meetingToolBar).onAudioOutputChanged(audioDeviceType, firstTime, meetingDetailPresenter.isMeetingJoined())
	}

	override fun onClientPermissionChanged(permission: AMSDKPermission, granted: Boolean) 
	{
	}

	override fun onHostJoined(client: AMSDKMeetingClient) 
	{
		checkMeetingJoinedUI()
	}

	// For a remote client, becoming host gives a toast, and losing host does nothing. For the
	// local user, the notice goes to the top activity, or this one when there is none. If the top
	// activity is a meeting page, becoming host shows the nav bar's co-host alert; otherwise a
	// dialog tagged "master_alert" is shown there.
	private fun onHostPermissionChanged(client: AMSDKMeetingClient) 
	{
		if (!client.isPublisher) 
		{
			if (client.isHost) 
			{
				val tip = getString(R.string.cloud_meeting_make_cohost_success_tips, client.getDisplayName())
				showMeetingToast(tip)
			}
		} 
		else 
		{
			val topActivity = AMUISessionManager.getTopFragmentActivity()
			val targetActivity = topActivity ?: this
			var hostConfirmTip = ""
			if (client.isHost) 
			{
				if (targetActivity is AMUIMeetingDetailActivity) 
				{
					findViewById<AMUIMeetingNavigationBar>(R.id.navigationBar).showCoHostAlert()
				} 
				else 
				{
					hostConfirmTip = getString(R.string.cloud_meeting_cohost_maked_alert_tips)
					targetActivity.showAlertDialog(-1, hostConfirmTip, R.string.cloud_meeting_common_confirm, null, null, "master_alert")
				}
			} 
			else 
			{
				hostConfirmTip = getString(R.string.cloud_meeting_cohost_removed_alert_tips)
				targetActivity.showAlertDialog(-1, hostConfirmTip, R.string.cloud_meeting_common_confirm, null, null, "master_alert")
			}
		}
	}

	// Acts only when the join config enables video, traffic saving is off and the camera was on
	// before going to the background. It then enables the publisher's video at once and schedules
	// EnablePublisherVideoAction 1000 ms later.
	override fun onBackgroundToForeground(saveFlowOpen: Boolean, videoOnBeforeBK: Boolean) 
	{
		if (!meetingDetailPresenter.joinConfig.enableVideo) 
		{
			// 前提是用户没有关闭视频订阅，这里直接返回
			return
		}

		if (!saveFlowOpen && videoOnBeforeBK) 
		{
			val manager = AMUISessionManager.getCurManager()
			if (manager != null) 
			{
				val client = manager.publisherClient
				if (client != null) 
				{
					client.enableVideo(true, null)
				}
			}

			scheduleMain(EnablePublisherVideoAction, 1000L)
		}
	}

	override fun onBackPressed() 
	{
		// super is not called, so the back key never closes the meeting page.
		return // 禁止用户点击返回按钮关闭
	}

	// Drives the two rows of the tips view. Row 1 carries status messages: alone in the meeting,
	// weak or lost network, no video. Row 2 names the main speaker and opens that speaker full
	// screen when tapped.
	internal class AMUITipsViewModel(val tipsView: AMUIMeetingTipsView) 
	{
		/**
		 * Set when the user taps row 1 away, and reset whenever a new row 1 message is shown.
		 */
		internal var isTips1ClosedByClick = false

		internal var mainSpeakerAction: ((AMSDKMeetingClient) -> Unit)? = null

		internal var curMainSpeaker: AMSDKMeetingClient? = null

		/**
		 * The lazy listeners create one instance each, which is reused on every show.
		 */
		private val tips1ClickListener: View.OnClickListener by lazy {
			View.OnClickListener {
				isTips1ClosedByClick = true
				tipsView.hideTips1()
			}
		}

		/**
		 * The tap acts only when both an action and a current speaker are set. It hides row 2
		 * before running the action.
		 */
		private val tips2ClickListener: View.OnClickListener by lazy {
			View.OnClickListener {
				val action = mainSpeakerAction
				val speaker = curMainSpeaker
				if (action != null && speaker != null) 
				{
					tipsView.hideTips2()
					action(speaker)
				}
			}
		}

		fun setMainSpeakerAction(action: ((AMSDKMeetingClient) -> Unit)?) 
		{
			this.mainSpeakerAction = action
		}

		fun switchToVisible() 
		{
			if (tipsView.visibility == View.VISIBLE) 
			{
				return
			}

			tipsView.visibility = View.VISIBLE
		}

		/**
		 * The view is made visible only when changeMainSpeakerTipsStatus actually shows the
		 * speaker row.
		 */
		fun showMainSpeaker(client: AMSDKMeetingClient) 
		{
			if (changeMainSpeakerTipsStatus(client)) 
			{
				tipsView.visibility = View.VISIBLE
			}
		}

		fun onClientOffline(client: AMSDKMeetingClient) 
		{
			// Row 2 is hidden only when the client that left is the one it names, matched by uuid.
			if (isCurrentMainSpeaker(client)) 
			{
				tipsView.hideTips2()
			}
		}

		fun checkTipsByOnlineCounts(onlineCount: Int) 
		{
			// With zero or one member online, the alone message is shown and the speaker row
			// hidden. With two or more, row 1 is cleared; for example, a count of 2 hides it.
			if (onlineCount <= 1) 
			{
				showTips1(R.string.cloud_meeting_single_enter_tips)
				tipsView.hideTips2()
			} 
			else 
			{
				tipsView.hideTips1()
			}
		}

		fun showClientNetworkStatus(client: AMSDKMeetingClient) 
		{
			val networkStatus = client.networkStatus

			val context = tipsView.context
			// Weak and disconnected states are reported only for the local user or the current
			// main speaker; other clients are ignored.
			if (networkStatus == AMSDKNetworkStatus.WEAK) 
			{
				if (client.isPublisher) 
				{
					showTips1(R.string.cloud_meeting_network_quliay_badself)
				} 
				else if (isCurrentMainSpeaker(client)) 
				{
					val tip = context.getString(R.string.cloud_meeting_network_quality_bad, client.getDisplayName())
					showTips1(tip)
				}
			} 
			else if (networkStatus == AMSDKNetworkStatus.DISCONNECT) 
			{
				if (client.isPublisher) 
				{
					showTips1(R.string.cloud_meeting_disconnected_self)
				} 
				else if (isCurrentMainSpeaker(client)) 
				{
					val tip = context.getString(R.string.cloud_meeting_disconnected, client.getDisplayName())
					showTips1(tip)
				}
			} 
			else if (client.isPublisher || isCurrentMainSpeaker(client)) 
			{
				// 自己的网络状态优先级最高, 发言人网络状态控制第二优先级
				tipsView.hideTips1()
			}
		}

		fun showVideoClosedSuggestTips() 
		{
			showTips1(R.string.cloud_meeting_no_video_streaming)
		}

		/**
		 * Both overloads reset the closed-by-click flag, because a new message should count as
		 * unread.
		 */
		private fun showTips1(tipsId: Int) 
		{
			isTips1ClosedByClick = false
			val tips = tipsView.context.getString(tipsId)
			tipsView.showTips1(tips, tips1ClickListener)
		}

		private fun showTips1(tips: String) 
		{
			isTips1ClosedByClick = false
			tipsView.showTips1(tips, tips1ClickListener)
		}

		/**
		 * Remembers the speaker even when row 2 stays hidden, so a later offline check can still
		 * match it. The count comes from the session's current presenter, with a missing session
		 * counted as zero, and the row shows only when more than one member is online.
		 */
		private fun changeMainSpeakerTipsStatus(mixClient: AMSDKMeetingClient?): Boolean 
		{
			if (mixClient == null) 
			{
				tipsView.hideTips2()
				return false
			}

			curMainSpeaker = mixClient

			val context = tipsView.context
			val session = AMUISessionManager.getCurDetailPresenter()

			// 判断session不为空，且人数大于1
			if ((session?.onlineMemberCount ?: 0) > 1) 
			{
				tipsView.hideTips1()
				val tips = context.getString(R.string.cloud_meeting_main_speaker, mixClient.getDisplayName())
				tipsView.showTips2(tips, tips2ClickListener)
				return true
			}
			tipsView.hideTips2()
			return false
		}

		/**
		 * Clients are matched by uuid rather than by object identity, through the null-tolerant
		 * TextUtils.equals, and only when a speaker has been set.
		 */
		private fun isCurrentMainSpeaker(client: AMSDKMeetingClient?): Boolean 
		{
			if (curMainSpeaker != null && TextUtils.equals(client?.uuid, curMainSpeaker?.uuid)) 
			{
				return true
			}

			return false
		}
	}

	companion object {
		private const val TAG = "AMUIMeetingDetailPage"

		/**
		 * Process-wide flag; onResume sets it false after recording the first entry.
		 */
		internal var firstLaunchMeeting = true

		/**
		 * The presenter is created or updated before the activity starts. A non-Activity context
		 * needs FLAG_ACTIVITY_NEW_TASK to start an activity. Any exception is printed and
		 * swallowed, so the caller gets no failure signal.
		 */
		@JvmStatic
		fun launchMeeting(context: Context, config: AMUIMeetingJoinConfig) {
			try {
				AMUIMeetingDetailPresenter.createOrUpdatePresenter(config)
				val intent = Intent(context, AMUIMeetingDetailActivity::class.java)
				if (context !is Activity) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				}
				context.startActivity(intent)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

}
