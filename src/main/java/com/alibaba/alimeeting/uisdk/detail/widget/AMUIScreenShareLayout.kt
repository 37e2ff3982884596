/*
 * A control bar for the local screen share, with a stop button and the local avatar. Tapping stop
 * asks the current detail presenter whether it is sharing. Only when it is sharing does the tap
 * stop the share, show a toast and record a page event. The avatar is bound once, when the view is
 * built, from the current session's publisher client. The init block runs for every constructor.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.utils.bindAvatar
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout

/**
 * AMUIScreenShareLayout
 */
class AMUIScreenShareLayout : ConstraintLayout {
  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  init {
    LayoutInflater
        .from(context)
        .inflate(R.layout.layout_cloud_meeting_local_screen_share_controller, this, true)
    // The isSharingScreen check makes taps after the share has stopped, or with no presenter, do
    // nothing.
    findViewById<TextView>(R.id.actionStopScreenShare).setOnClickListener {
      val detailPresenter = AMUISessionManager.curDetailPresenter
      val isShareScreenIng = detailPresenter?.isSharingScreen() == true
      if (isShareScreenIng) {
        detailPresenter?.stopShareScreen()
        showMeetingToast(R.string.cloud_meeting_tips_screen_share_stopped)
        onModulePageEvent("Page_MeetingDetail", "StopScreenShare")
      }
    }

    // If there is no current manager or publisher client, nothing is bound and the avatar keeps
    // its default from the layout.
    AMUISessionManager.curManager?.publisherClient?.bindAvatar(findViewById<AMUIAvatarLayout>(R.id.localScreenShareAvatar))
    // Consume clicks so they don't reach the views below
    this.setOnClickListener {}
  }

  /**
   * With no primary constructor, the init block runs inside this constructor right after super, so
   * the other two constructors get the inflation through this chain.
   */
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

}
