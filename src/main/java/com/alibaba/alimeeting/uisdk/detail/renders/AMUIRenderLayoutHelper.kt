/*
 * Binds one meeting participant to a video tile found inside `parent`, showing either a live
 * texture render view or the participant's avatar, plus name, network, audio, beauty and
 * permission indicators. `setClient` can be called from any thread and always runs
 * `setClientInternal` on the main thread. That method creates or releases the single owned
 * `renderView`, moves it between clients, and then calls `updateClientStatus` to refresh the
 * overlays. `renderView`, `meetingClient` and `renderClientSize` are shared state across these
 * calls, and a `renderClientSize` of 1 switches to the single-render layout with an enlarged
 * avatar and hidden overlays. The helper also acts as the render view's event listener, and
 * `release` tears the tile down.
 */
package com.alibaba.alimeeting.uisdk.detail.renders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionManager
import com.alibaba.alimeeting.uisdk.detail.utils.bindAvatar
import com.alibaba.alimeeting.uisdk.detail.utils.getDisplayName
import com.alibaba.alimeeting.uisdk.detail.utils.getNetworkStatusDrawableRes
import com.alibaba.alimeeting.uisdk.detail.utils.hasSmallVideo
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRingTextHelper
import com.alibaba.alimeeting.uisdk.detail.widget.SequenceAnim
import com.alibaba.alimeeting.uisdk.detail.widget.SequenceAnimFactory
import com.alibaba.alimeeting.uisdk.detail.widget.stopSequenceAnim
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.isInMainThread
import com.alibaba.alimeeting.uisdk.utils.scheduleMain
import com.alibaba.alimeeting.uisdk.utils.toPx
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.api.render.AMSDKRendererEvents
import com.obravex.meeting.api.render.AMSDKScalingType
import com.obravex.meeting.api.render.AMSDKTextureRenderView

class AMUIRenderLayoutHelper(
    var parent : View
) : AMSDKRendererEvents {

    companion object {
        private const val TAG = "AMUIRenderLayout"
    }

    /**
     * Every view field is assigned in `init` from `parent`, so `parent` must contain all of these
     * ids before the helper is constructed.
     */
    private lateinit var txtClientName: TextView
    private lateinit var imgClientAvatar: AMUIAvatarLayout
    private lateinit var imgNetStatus: ImageView
    private lateinit var imgAudioStatus: ImageView
    private lateinit var renderContainer: FrameLayout
    private lateinit var txtClientStatus : TextView
    private lateinit var ringStatusHelper : AMUIRingTextHelper
    private lateinit var imgBeautifyIndicator: ImageView
    private lateinit var permissionApplyFlag: ImageView

    /**
     * The render size passed to the last `setClient` call; the value 1 selects the single-render
     * layout in `updateClientStatus` and in the null-client branch, and also hides the beauty
     * indicator.
     */
    private var renderClientSize = 1
    /**
     * The one render view this helper owns; it is created lazily by `initRenderView` and set to
     * null by `releaseRenderView`.
     */
    private var renderView: AMSDKTextureRenderView? = null

    /**
     * The client from the last `setClient` call that had a non-null client and context; `release`
     * does not clear it, so a later release still detaches the view from this client.
     */
    var meetingClient: AMSDKMeetingClient? = null
        private set

    init {
        txtClientName = parent.findViewById(R.id.renderClientName)
        imgClientAvatar = parent.findViewById(R.id.renderClientAvatar)
        imgNetStatus = parent.findViewById(R.id.renderClientNetworkStatus)
        imgAudioStatus = parent.findViewById(R.id.renderClientAudioIndicator)
        renderContainer = parent.findViewById(R.id.renderContainer)
        txtClientStatus = parent.findViewById(R.id.renderClientStatus)
        ringStatusHelper = AMUIRingTextHelper(txtClientStatus)
        imgBeautifyIndicator = parent.findViewById(R.id.renderClientBeautyIndicator)
        permissionApplyFlag = parent.findViewById(R.id.icPermissionApplyFlag)
        renderClientSize = 1
    }

    /**
     * The `visible` argument becomes `updateStatus` inside: when false, video is never shown and
     * the status overlays are not refreshed.
     */
    fun setClient(context: Context?,  client: AMSDKMeetingClient?, eglBase: AMSDKEglBase, renderSize : Int, visible : Boolean) {
        if(isInMainThread()) {
            setClientInternal(context, client, eglBase, renderSize, visible)
        } else {
            scheduleMain {
                setClientInternal(context, client, eglBase, renderSize, visible)
            }
        }
    }

    private fun setClientInternal(context: Context?,  meetingClient: AMSDKMeetingClient?, eglBase: AMSDKEglBase, renderClientSize : Int, updateStatus : Boolean) {
        this.renderClientSize = renderClientSize
        if (meetingClient != null && context != null) {
            // The local publisher is always treated as connected; a remote client counts as
            // connected unless its status is DISCONNECT.
            val netStatusNormal =
                meetingClient.isPublisher || meetingClient.networkStatus != AMSDKNetworkStatus.DISCONNECT
            // Video is shown only when every condition holds. For example, a remote client with
            // video on and the stream ready but a DISCONNECT status falls to the avatar branch.
            if(updateStatus
                && meetingClient.isVideoOn && meetingClient.isStreamReady && meetingClient.hasSmallVideo()
                && netStatusNormal
                && updateStatus
            ) {
                if (imgClientAvatar.visibility != View.GONE) {
                    imgClientAvatar.visibility = View.GONE
                }
                if (renderContainer.visibility != View.VISIBLE) {
                    renderContainer.visibility = View.VISIBLE
                }
                // A render view that already exists and is not released is reused; the log id
                // falls back to `uuid` when `userId` is null.
                initRenderView(context, eglBase, renderContainer, meetingClient.userId ?: meetingClient.uuid)
                renderView?.visibility = View.VISIBLE
                // `this.meetingClient` still holds the previous client at this point. When the
                // uuid differs, the view is detached from the old client before being attached to
                // the new one, so two clients never feed the same view.
                if(this.meetingClient != null && this.meetingClient!!.uuid != meetingClient.uuid)
                    this.meetingClient!!.removeRenderView(renderView)
                meetingClient.addRenderView(renderView)
            } else {
                // The render view is released here rather than only hidden. `releaseRenderView`
                // detaches it from the previously bound client, which is still stored in
                // `this.meetingClient`.
                releaseRenderView()
                if (renderContainer.visibility != View.GONE) {
                    renderContainer.visibility = View.GONE
                }
                if (renderView?.visibility != View.GONE) {
                    renderView?.visibility = View.GONE
                }
                meetingClient.bindAvatar(imgClientAvatar)
                if (imgClientAvatar.visibility != View.VISIBLE) {
                    imgClientAvatar.visibility = View.VISIBLE
                }
            }
            // This is assigned only after the render view has been moved, so the steps above can
            // still reach the previous client.
            this.meetingClient = meetingClient
            if (updateStatus)  updateClientStatus(context, meetingClient)
        } else {
            // With no client or context, only the layout is adjusted by size; `meetingClient` and
            // any existing render view are left as they are.
            if(renderClientSize == 1) {
                fullScreenAvatar()
                changeStatusVisibilityForFullScreen(false)
            } else {
                changeStatusVisibilityForFullScreen(true)
            }
            permissionApplyFlag.visibility = View.GONE
        }
    }

    private fun updateClientStatus(context: Context, meetingClient: AMSDKMeetingClient) {
        // In single-render mode the permission flag and the name, network and audio overlays stay
        // hidden, and the avatar is enlarged.
        if(renderClientSize == 1) {
            permissionApplyFlag.visibility = View.GONE
            updateClientWithSingleRender()
            return
        }
        // When the permission manager instance is null, the result is not `true`, so the flag is
        // hidden.
        if (AMUIClientPermissionManager.instance()?.hasPermissionApply(meetingClient.uuid) == true)
            permissionApplyFlag.visibility = View.VISIBLE
        else permissionApplyFlag.visibility = View.GONE
        changeStatusVisibilityForFullScreen(true)

        if (meetingClient.isPublisher) {
            txtClientName.text = context.getString(R.string.cloud_meeting_flag_self)
        } else {
            txtClientName.text = meetingClient.getDisplayName();
        }

        // The network drawable is always set, but for the publisher the icon is hidden immediately
        // after.
        val netStatusRes = meetingClient.getNetworkStatusDrawableRes()
        imgNetStatus.setBackgroundResource(netStatusRes)
        if (meetingClient.isPublisher) {
            imgNetStatus.visibility = View.GONE
        }

        showBeautifyIndicator(meetingClient)

        // While the client is ringing, the ring text replaces the audio indicator.
        if(meetingClient.isRinging) {
            imgAudioStatus.visibility = View.GONE
            ringStatusHelper.show()
        } else {
            if (meetingClient.isTalking && meetingClient.isAudioOn) {
                // The speaking animation is cached in the view's tag, so repeated status updates
                // restart the same animation at 30 fps instead of creating a new one.
                val tag = imgAudioStatus.tag
                var anim: SequenceAnim?
                anim = if (tag is SequenceAnim) {
                    tag
                } else {
                    SequenceAnimFactory.createSequenceAnimWithFps(
                        imgAudioStatus,
                        R.array.cloud_anim_slice_speak,
                        30
                    )
                }
                imgAudioStatus.setTag(anim)
                anim.start()
            } else {
                // This stops any cached animation stored in the tag and shows a static enabled or
                // muted icon, depending on `isAudioOn`.
                val resId = if (meetingClient.isAudioOn) R.drawable.ic_cloud_meeting_new_grid_voice_enable else R.drawable.ic_cloud_meeting_new_grid_voice_mute
                imgAudioStatus.stopSequenceAnim(imgAudioStatus.tag, resId, false)
            }
            imgAudioStatus.visibility = View.VISIBLE
            ringStatusHelper.hide()
        }

        when {
            // The client-type overrides run last, so they win over the visibilities set above. An
            // MCU tile uses INVISIBLE, which keeps the overlays' layout space.
            meetingClient.clientType == AMSDKClientType.TYPE_MCU -> {
                txtClientName.visibility = View.INVISIBLE
                imgNetStatus.visibility = View.INVISIBLE
                imgAudioStatus.visibility = View.INVISIBLE
            }
            // A screen-share tile drops the audio icon and shows the sharing text in the status
            // view.
            meetingClient.clientType == AMSDKClientType.TYPE_SCREEN_SHARE -> {
                imgAudioStatus.visibility = View.GONE
                txtClientStatus.setText(R.string.cloud_meeting_is_sharing)
                txtClientStatus.visibility = View.VISIBLE
            }
        }
    }

    private fun updateClientWithSingleRender() {
        fullScreenAvatar()
        changeStatusVisibilityForFullScreen(false)
    }

    /**
     * A new view is created only when none exists or the existing one reports that it is released.
     * It is initialised with this helper as its event listener, unmirrored, with the two scaling
     * types, and added to `container`.
     */
    private fun initRenderView(context: Context, eglBase: AMSDKEglBase, container: ViewGroup, id : String) {
        if(renderView == null || renderView?.isReleased() == true) {
            AMUISDKLogger.d(this,TAG, "initRenderView ${id} ")
            val renderItem = AMSDKTextureRenderView(context, "RenderItem ${id} ")
            renderItem.init(eglBase, this)
            renderItem.setMirror(false)
            renderItem.setScalingType(
                AMSDKScalingType.SCALE_ASPECT_FILL,
                AMSDKScalingType.SCALE_ASPECT_BALANCED
            )
            container.addView(renderItem)
            renderView = renderItem
        } else {
            AMUISDKLogger.d(this,TAG, "skip initRenderView ${meetingClient?.name} ${renderView}")
        }
    }

    /**
     * This resets the tile's widgets and drops the animation cache. `meetingClient` is kept, so
     * `setClient` can rebind the tile later.
     */
    fun release() {
        releaseRenderView()
        imgAudioStatus.stopSequenceAnim(imgAudioStatus.tag)
        imgAudioStatus.tag = null
        imgClientAvatar.visibility = View.GONE
        txtClientName.text = ""
        imgNetStatus.visibility = View.GONE
        imgAudioStatus.visibility = View.GONE
    }

    /**
     * The view is detached from the bound client and removed from the container before it is
     * released; `renderView` is then nulled in every case.
     */
    private fun releaseRenderView() {
        if (renderView != null) {
            meetingClient?.removeRenderView(renderView)
            renderContainer.removeView(renderView)
            renderView?.release()
        }
        renderView = null
    }

    /**
     * The avatar is resized to a square of `80.toPx` only when its layout params are
     * `FrameLayout.LayoutParams`; any other params type leaves the size unchanged.
     */
    private fun fullScreenAvatar() {
        // 修改头像大小
        val avatarLayoutParams = imgClientAvatar.layoutParams
        if (avatarLayoutParams is FrameLayout.LayoutParams) {
            avatarLayoutParams.width = 80.toPx(parent.context)
            avatarLayoutParams.height = avatarLayoutParams.width
            imgClientAvatar.layoutParams = avatarLayoutParams
        }
    }

    /**
     * The flags are re-checked on the main thread when the posted block runs. Because of that, the
     * avatar stays visible if the client turned video off after the frame arrived.
     */
    override fun onFirstFrameRendered() {
        scheduleMain {
            meetingClient?.let {
                if (it.isStreamReady && it.isVideoOn) {
                    imgClientAvatar.visibility = View.GONE
                }
            }
        }
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
    }

    /**
     * Only the name, network and audio views are toggled here; the beauty indicator and permission
     * flag are handled separately.
     */
    private fun changeStatusVisibilityForFullScreen(show: Boolean) {
        if (show) {
            txtClientName.visibility = View.VISIBLE
            imgNetStatus.visibility = View.VISIBLE
            imgAudioStatus.visibility = View.VISIBLE
        } else {
            txtClientName.visibility = View.GONE
            imgNetStatus.visibility = View.GONE
            imgAudioStatus.visibility = View.GONE
        }
    }

    /**
     * The indicator appears only for the publisher with video on in multi-tile mode, and only when
     * a current session exists and reports the beautifier as available. In every other case it is
     * hidden.
     */
    private fun showBeautifyIndicator(meetingClient: AMSDKMeetingClient) {
        if (meetingClient.isPublisher && meetingClient.isVideoOn && renderClientSize != 1) {
            val session = AMUISessionManager.getCurManager()
            if (session == null) {
                imgBeautifyIndicator.visibility = View.GONE
                return
            }

            if (!session.isBeautifierAvailable) {
                imgBeautifyIndicator.visibility = View.GONE
                return
            }

            imgBeautifyIndicator.visibility = View.VISIBLE

            if (session.isBeautifierOpened) {
                imgBeautifyIndicator.setImageResource(R.drawable.ic_cloud_meeting_beauty_on)
            } else {
                imgBeautifyIndicator.setImageResource(R.drawable.ic_cloud_meeting_beauty_off)
            }
        } else {
            imgBeautifyIndicator.visibility = View.GONE
        }

    }
}
