/*
 * Full-screen view of one meeting member that shows live video or, when video is off or not ready,
 * an avatar, together with the name and the network icon. showFullScreen makes the view visible
 * and binds the member, updateFullScreenClient rebinds it on status events for that same member,
 * and existFullScreen hides the view and tears down rendering. At most one texture render view
 * exists at a time, and it is registered on curClient. For that reason releaseRender must run
 * while curClient still refers to the member the view was attached to.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.utils.bindAvatar
import com.alibaba.alimeeting.uisdk.detail.utils.getDisplayName
import com.alibaba.alimeeting.uisdk.detail.utils.getNetworkStatusDrawableRes
import com.alibaba.alimeeting.uisdk.detail.utils.isSameClient
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKScalingType
import com.obravex.meeting.api.render.AMSDKTextureRenderView

/**
 * 单个成员全屏展示：单击切换控制栏，双击退出全屏
 */
class AMUIFullScreenLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Null while the view is hidden; only this class assigns it.
     */
    var curClient: AMSDKMeetingClient? = null
        private set

    private var quitListener: IAMUIFullScreenListener? = null
    /**
     * Kept across rebinds of the same member, so video is not recreated on every status event.
     */
    private var renderView: AMSDKTextureRenderView? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Fires only after the double-tap timeout passes, so a double tap never also counts as a
        // single tap.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            quitListener?.onFullScreenSingleTap(this@AMUIFullScreenLayout)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            quitListener?.onQuitFullScreen(this@AMUIFullScreenLayout, "doubleTap")
            return true
        }
    })

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_full_screen, this, true)
        // Returning true claims the gesture, so the later events of the gesture reach the
        // detector.
        setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event); true }
    }

    fun setQuitFullScreenListener(listener: IAMUIFullScreenListener?) {
        quitListener = listener
    }

    fun showFullScreen(client: AMSDKMeetingClient, parent: View?, actionSource: String) {
        // Switching to a different member drops the old render view while curClient still points
        // at the old member; the same member keeps its render view.
        if (curClient != null && !curClient.isSameClient(client)) {
            releaseRender()
        }
        curClient = client
        visibility = View.VISIBLE
        bindClient(client)
        quitListener?.suggestHideControllers()
        onModulePageEvent("Page_MeetingDetail", "EnterFullScreen", "actionSource", actionSource)
    }

    /**
     * itemView is the grid tile the client returns to; it may be null when off the current page.
     */
    fun existFullScreen(itemView: View?, fromModule: String) {
        // Runs while curClient is still set, so the render view is unregistered from its own
        // member.
        releaseRender()
        curClient = null
        visibility = View.GONE
        onModulePageEvent("Page_MeetingDetail", "QuitFullScreen", "fromModule", fromModule)
    }

    /**
     * Refreshes the view when the event concerns the full-screen client; returns whether it did.
     */
    fun updateFullScreenClient(client: AMSDKMeetingClient, event: AMSDKStatusEvent): Boolean {
        // Events for any other member are left to the caller.
        if (!isFullScreenClient(client)) {
            return false
        }
        // Stores the newer client object so that a later unregister goes through it.
        curClient = client
        bindClient(client)
        return true
    }

    fun isFullScreenClient(client: AMSDKMeetingClient): Boolean = curClient.isSameClient(client)

    private fun bindClient(client: AMSDKMeetingClient) {
        findViewById<TextView>(R.id.fullScreenClientName).text = client.getDisplayName()
        findViewById<ImageView>(R.id.fullScreenNetworkStatus).setImageResource(client.getNetworkStatusDrawableRes())
        val avatar = findViewById<AMUIAvatarLayout>(R.id.fullScreenAvatar)
        if (client.isVideoOn && client.isStreamReady) {
            avatar.visibility = View.GONE
            // attachRender reuses an existing render view, so repeated video updates keep the same
            // view.
            attachRender(client)
        } else {
            // Switching to the avatar drops any render view.
            releaseRender()
            client.bindAvatar(avatar)
            avatar.visibility = View.VISIBLE
        }
    }

    private fun attachRender(client: AMSDKMeetingClient) {
        if (renderView != null) return
        // Returns without a render view when no detail presenter supplies an EGL context.
        val eglBase = AMUISessionManager.curDetailPresenter?.getEglBase() ?: return
        val view = AMSDKTextureRenderView(context, "FullScreen ${client.uuid}")
        view.init(eglBase, null)
        view.setMirror(false)
        view.setScalingType(AMSDKScalingType.SCALE_ASPECT_FIT, AMSDKScalingType.SCALE_ASPECT_FIT)
        findViewById<FrameLayout>(R.id.fullScreenRenderContainer).addView(view)
        client.addRenderView(view)
        renderView = view
    }

    private fun releaseRender() {
        val view = renderView ?: return
        curClient?.removeRenderView(view)
        findViewById<FrameLayout>(R.id.fullScreenRenderContainer).removeView(view)
        view.release()
        renderView = null
    }
}
