/*
 * Lets the user drag a floating window across the screen and snaps it to a side edge when
 * released. A touch listener on the content view records the finger and window origin on down,
 * moves the window by the raw finger offset, and treats a short, small gesture as a click. Each
 * candidate position goes through checkViewPosition, which uses the UI controller's hook when it
 * returns a point and otherwise clamps within the edge insets. layoutParams must be assigned
 * before any touch or updateFloatingPosition call. updateFloatingPosition re-clamps with snapping
 * and remembers the orientation and the resulting position.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.floating

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.alibaba.alimeeting.uisdk.api.AMUIEdgeInsets
import com.alibaba.alimeeting.uisdk.api.AMUIFloatingShowConfig
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.api.IAMUIFloatingLayout
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import kotlin.math.abs

/**
 * @suppress
 */
class AMUIFloatingDragHelper(
    private val floatingLayout: IAMUIFloatingLayout,
    private val floatingEdgeInsets: AMUIEdgeInsets,
    private val floatingShowDetail: AMUIFloatingShowConfig,
    private var clickListener: View.OnClickListener?
) {
    /**
     * Raw screen coordinates at ACTION_DOWN. Each move adds the total finger offset to
     * windowStartX/Y, so errors do not pile up across events.
     */
    private var startRawX: Float = 0f
    private var startRawY: Float = 0f
    private var windowStartX: Int = 0
    private var windowStartY: Int = 0
    private var isMoving: Boolean = false
    private var lastDownTime: Long = 0L

    /**
     * Orientation and position recorded by the latest updateFloatingPosition call.
     */
    private var lastScreenPortrait: Boolean = true
    private var lastWindowPosition: Point = Point()

    init {
        installerTouchListener()
    }

    private fun installerTouchListener() {
        floatingLayout.contentView().setOnTouchListener { _, ev ->
            return@setOnTouchListener onTouchEvent(ev)
        }
    }

    internal fun release() {
        floatingLayout.contentView().setOnTouchListener(null)
    }

    /**
     * Reading this before assignment throws UninitializedPropertyAccessException, so touches must
     * not arrive before it is set.
     */
    internal lateinit var layoutParams: WindowManager.LayoutParams

    /**
     * Always snaps to a side. winParams and the recorded position are updated before
     * updateViewLayout, so if that call throws, the exception is only printed and those values
     * stay changed. If there is no window manager, nothing happens.
     */
    internal fun updateFloatingPosition(screenPortrait: Boolean) {
        val winParams = layoutParams
        AMUIFloatingWindowManager.windowManager?.let { windowManager ->
            try {
                val suggestPoint = checkViewPosition(
                    context = floatingLayout.contentView().context,
                    floatingEdgeInsets = floatingEdgeInsets,
                    showDetail = floatingShowDetail,
                    suggestX = winParams.x,
                    suggestY = winParams.y,
                    screenWidth = AMUISessionManager.screenWidth,
                    screenHeight = AMUISessionManager.screenHeight,
                    adsorb = true
                )
                winParams.x = suggestPoint.x
                winParams.y = suggestPoint.y

                lastScreenPortrait = screenPortrait
                lastWindowPosition.x = suggestPoint.x
                lastWindowPosition.y = suggestPoint.y

                windowManager.updateViewLayout(floatingLayout as View, winParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Every event is consumed, so the content view gets no other touch handling.
     */
    private fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startRawX = event.rawX
                startRawY = event.rawY

                windowStartX = layoutParams.x
                windowStartY = layoutParams.y

                lastDownTime = System.currentTimeMillis()
                isMoving = false
            }

            MotionEvent.ACTION_MOVE -> {
                updateViewPosition(event)
                isMoving = true
            }
            MotionEvent.ACTION_UP -> {
                val stopRawX = event.rawX
                val stopRawY = event.rawY

                // A tap lasts under 800 ms and moves less than 10 px on each axis. For example,
                // down at (100,200) and up at (105,207) after 300 ms counts as a click, and the
                // window is not snapped.
                if (System.currentTimeMillis() - lastDownTime < 800
                    && abs(startRawX - stopRawX) < 10f && abs(startRawY - stopRawY) < 10f
                ) {
                    // onItemClicked
                    clickListener?.onClick(floatingLayout as? View)
                    AMUISDKLogger.d(this, "VideoFloatingLayout", "onItemClicked")
                    return true
                }

                // A real drag ends by snapping to the nearer side.
                updateViewPosition(event, adsorb = true)
            }
        }
        return true
    }

    private fun updateViewPosition(ev: MotionEvent, adsorb: Boolean = false) {
        val winParams = layoutParams
        AMUIFloatingWindowManager.windowManager?.let { windowManager ->
            val suggestX = windowStartX + (ev.rawX - startRawX).toInt()
            val suggestY = windowStartY + (ev.rawY - startRawY).toInt()
            val suggestPoint = checkViewPosition(
                context = floatingLayout.contentView().context,
                floatingEdgeInsets = floatingEdgeInsets,
                showDetail = floatingShowDetail,
                suggestX = suggestX,
                suggestY = suggestY,
                screenWidth = AMUISessionManager.screenWidth,
                screenHeight = AMUISessionManager.screenHeight,
                adsorb = adsorb
            )
            try {
                winParams.x = suggestPoint.x
                winParams.y = suggestPoint.y
                windowManager.updateViewLayout(floatingLayout as View, winParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        internal fun checkViewPosition(
            context: Context, floatingEdgeInsets: AMUIEdgeInsets, showDetail: AMUIFloatingShowConfig,
            suggestX: Int, suggestY: Int, screenWidth: Int, screenHeight: Int, adsorb: Boolean = false
        ): Point {
            // The internal rule runs when there is no uiController or when its hook returns null.
            return AliMeetingUIManager.uiController?.checkFloatingViewPosition(
                context, floatingEdgeInsets, showDetail, suggestX, suggestY, screenWidth, screenHeight, adsorb
            ) ?: let {
                checkFloatingViewPositionInternal(
                    context, floatingEdgeInsets, showDetail, suggestX, suggestY, screenWidth, screenHeight, adsorb
                )
            }
        }

        @JvmStatic
        internal fun checkFloatingViewPositionInternal(
            context: Context, floatingEdgeInsets: AMUIEdgeInsets, showDetail: AMUIFloatingShowConfig,
            suggestX: Int, suggestY: Int, screenWidth: Int, screenHeight: Int, adsorb: Boolean
        ): Point {
            var checkX = suggestX
            var checkY = suggestY

            val screenW: Int
            val screenH: Int

            // In landscape the given width and height are swapped
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenW = screenHeight
                screenH = screenWidth
            } else {
                screenW = screenWidth
                screenH = screenHeight
            }

            // Each axis is clamped to one side only. With screenW 1080, width 300, right inset 20
            // and checkX 900: 900+300+20=1220 > 1080, so checkX becomes 760.
            if (checkX - floatingEdgeInsets.left < 0) {
                checkX = floatingEdgeInsets.left
            } else if (checkX + showDetail.with + floatingEdgeInsets.right > screenW) {
                checkX = screenW - floatingEdgeInsets.right - showDetail.with
            }

            if (checkY - floatingEdgeInsets.top < 0) {
                checkY = floatingEdgeInsets.top
            } else if (checkY + showDetail.height + floatingEdgeInsets.bottom > screenH) {
                checkY = screenH - floatingEdgeInsets.bottom - showDetail.height
            }

            // Only x snaps, by comparing the window centre with the screen middle. With checkX 760
            // and width 300, the centre is 910 > 540, so the window goes to 1080-20-300=760 at the
            // right edge.
            if (adsorb) {
                if (checkX + showDetail.with / 2 <= screenW / 2) {
                    checkX = floatingEdgeInsets.left
                } else {
                    checkX = screenW - floatingEdgeInsets.right - showDetail.with
                }
            }

            return Point(checkX, checkY)
        }
    }


}
