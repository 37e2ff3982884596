/*
 * Floating window view that shows one meeting member, either as live video in a texture render
 * view or as an avatar when the member has no ready video. showClient binds a member after tearing
 * down any render view left from the previous member, and release tears down rendering and forgets
 * the member. A render view is registered on a client with addRenderView and must be removed from
 * that same client before it is released, so the client field is replaced only after releaseRender
 * runs.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.floating

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AMUIFloatingShowConfig
import com.alibaba.alimeeting.uisdk.api.IAMUIFloatingLayout
import com.alibaba.alimeeting.uisdk.detail.utils.bindAvatar
import com.alibaba.alimeeting.uisdk.detail.utils.getDisplayName
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.api.render.AMSDKScalingType
import com.obravex.meeting.api.render.AMSDKTextureRenderView

/**
 * 视频小窗：显示一个成员的视频，无视频时显示头像
 */
class AMUIVideoFloatingLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IAMUIFloatingLayout {

    /**
     * Member currently shown; showingClient returns it and releaseRender unregisters the render
     * view from it.
     */
    private var client: AMSDKMeetingClient? = null
    /**
     * Non-null only while the video branch of showClient is in effect.
     */
    private var renderView: AMSDKTextureRenderView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_floating_video, this, true)
    }

    override fun getFloatingId(): String = "floating_video"

    override fun contentView(): View = this

    override fun showingClient(): AMSDKMeetingClient? = client

    override fun startShow(floatingSize: AMUIFloatingShowConfig) {
    }

    fun showClient(client: AMSDKMeetingClient, eglBase: AMSDKEglBase) {
        // Runs before the client field changes, so the old render view is removed from the old
        // member and not from the new one.
        releaseRender()
        this.client = client
        findViewById<TextView>(R.id.floatingClientName).text = client.getDisplayName()
        findViewById<ImageView>(R.id.floatingAudioStatus).setImageResource(
            if (client.isAudioOn) R.drawable.ic_cloud_meeting_new_grid_voice_enable else R.drawable.ic_cloud_meeting_new_grid_voice_mute
        )
        val avatar = findViewById<AMUIAvatarLayout>(R.id.floatingAvatar)
        // Video needs the camera on and the stream ready; otherwise the avatar branch runs and no
        // render view exists.
        if (client.isVideoOn && client.isStreamReady) {
            avatar.visibility = View.GONE
            val view = AMSDKTextureRenderView(context, "Floating ${client.uuid}")
            view.init(eglBase, null)
            view.setScalingType(AMSDKScalingType.SCALE_ASPECT_FILL, AMSDKScalingType.SCALE_ASPECT_BALANCED)
            findViewById<FrameLayout>(R.id.floatingRenderContainer).addView(view)
            client.addRenderView(view)
            renderView = view
        } else {
            client.bindAvatar(avatar)
            avatar.visibility = View.VISIBLE
        }
    }

    private fun releaseRender() {
        // With no render view attached it returns at once, so repeated calls do nothing.
        val view = renderView ?: return
        client?.removeRenderView(view)
        findViewById<FrameLayout>(R.id.floatingRenderContainer).removeView(view)
        view.release()
        renderView = null
    }

    override fun release() {
        releaseRender()
        client = null
    }
}
