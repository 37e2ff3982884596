/*
 * Shows the loading screen used while a meeting is being entered. It displays a looping frame
 * animation, the meeting subject from the current detail presenter, and a hang-up button that may
 * appear only after a configured delay. The animation is built lazily by checkAndStartAnim, which
 * both initView and onResume call. onDestroyView stops the animation and drops it, so the next
 * view gets a fresh one bound to its own ImageView.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.entry

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseFragment
import com.alibaba.alimeeting.uisdk.detail.widget.SequenceAnim
import com.alibaba.alimeeting.uisdk.detail.widget.SequenceAnimFactory.createSequenceAnimWithFps

/**
 * @suppress
 */
class AMUIMeetingEntryFragment : AMUIBaseFragment() {

    var loadingImg: ImageView? = null
    var loadingAnim: SequenceAnim? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cloud_meeting_loading, container, false)
        initView(view.context, view)
        return view
    }

    override fun onResume() {
        super.onResume()
        checkAndStartAnim()
    }

    /**
     * Does nothing if the layout has no loading image. An existing animation is reused, so the
     * calls from initView and onResume never build two; a new one plays the frame array at 10 fps.
     */
    private fun checkAndStartAnim() {
        loadingImg?.let {
            loadingAnim = loadingAnim ?: createSequenceAnimWithFps(
                it,
                R.array.cloud_anim_slice_loading,
                10
            )
            loadingAnim?.start()
        }
    }

    private fun initView(context: Context, parent: View) {
        loadingImg = parent.findViewById(R.id.loadingAnimation)

        checkAndStartAnim()

        // With no presenter or no meeting detail, the title keeps whatever text the layout gives
        // it.
        val meetingDetail = AMUISessionManager.curDetailPresenter?.meetingDetail
        if (meetingDetail != null) {
            parent.findViewById<TextView>(R.id.meetingTitle).apply {
                text = meetingDetail.subject
            }
        }

        // 延迟显示挂断按钮
        val delayShowMills = AMUISessionManager.curJoinConfig?.loadingFinishShowDelayMills ?: 0L
        // A missing join config counts as 0, so the button shows at once. With 3000, the button
        // stays hidden for 3 s; INVISIBLE keeps its space in the layout, so nothing shifts when it
        // appears.
        if (delayShowMills > 0L) {
            parent.findViewById<ImageView>(R.id.btnHangUp).visibility = View.INVISIBLE
            parent.findViewById<ImageView>(R.id.btnHangUp).postDelayed({
                parent.findViewById<ImageView>(R.id.btnHangUp).visibility = View.VISIBLE
            }, delayShowMills)
        } else {
            parent.findViewById<ImageView>(R.id.btnHangUp).visibility = View.VISIBLE
        }
        // The presenter is hung up before the hosting activity is finished.
        parent.findViewById<ImageView>(R.id.btnHangUp).setOnClickListener {
            AMUISessionManager.curDetailPresenter?.hangup()
            onModulePageEvent("Page_MeetingDetail", "CancelEntering")
            activity?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loadingAnim?.stop()
        // Cleared so checkAndStartAnim builds a new animation for the ImageView of the next
        // onCreateView.
        loadingAnim = null
    }
}
