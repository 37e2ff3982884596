/*
 * Shows a bottom sheet with a meeting's invite details (subject, time, code, password, link) and
 * copies them to the clipboard. create stores the meeting detail, and the base sheet then asks
 * updateFragmentHeight for a height and createContentViewInternal for the view. initViews fills
 * the rows, hides empty ones, and posts layout fixes that shrink over-wide texts and the sheet
 * itself once sizes are measured. onClick copies the chosen value, shows a toast, dismisses the
 * sheet and reports a page event. isScrollWork, set from the height calculation, decides whether
 * the inner scroll view keeps its touch gestures from the parent.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetail
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onFragmentPageEvent
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIFixedHeightHCenterBottomSheetFragment
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingFormat
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.getBottomSheetHeight
import com.alibaba.alimeeting.uisdk.utils.setClipboardText
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.alibaba.alimeeting.uisdk.utils.toPx

/**
 * Bottom sheet fragment that is its own click listener for every button and copy action in the
 * layout.
 */
class AMUIMeetingInviteFragment : AMUIFixedHeightHCenterBottomSheetFragment(), View.OnClickListener {

    companion object {
        /**
         * 创建会议邀请信息页面
         */
        fun create(detail: AMUIMeetingDetail?): AMUIMeetingInviteFragment {
            return AMUIMeetingInviteFragment().apply {
                this.meetingDetail = detail
            }
        }
    }

    /**
     * Set by updateFragmentHeight and read by the scroll touch listener; it stays false until the
     * height has been calculated.
     */
    private var isScrollWork = false
    private var meetingDetail: AMUIMeetingDetail? = null

    /**
     * Asks getBottomSheetHeight for a sheet based on 346, keeps its needScroll flag for touch
     * handling and returns its pixel height.
     */
    override fun updateFragmentHeight(context: Context): Int {
        val result = getBottomSheetHeight(context, 346)
        isScrollWork = result.needScroll
        return result.pxHeight
    }

    override fun createContentViewInternal(inflater: LayoutInflater, parent: ViewGroup): View {
        val contentView = inflater.inflate(R.layout.fragment_cloud_meeting_invite, parent, false)
        initViews(contentView, parent)
        return contentView
    }

    private fun initViews(contentView: View, parent: ViewGroup) {
        // Copied into a local so the null check smart-casts it for the rest of the method.
        val meetingDetail = meetingDetail
        if (meetingDetail == null) {
            AMUISDKLogger.w(this, "FixedHeightBottomSheet", "skip init view as meetingDetail == null")
            return
        }
        contentView.findViewById<TextView>(R.id.txtMeetingSubject).text = meetingDetail.subject
        // With no current join config the code falls back to an empty value, so
        // checkItemVisibility hides the code row.
        val meetingCode = AMUISessionManager.getCurJoinConfig()?.meetingCode ?: ""
        // 会议标题
        contentView.findViewById<TextView>(R.id.txtMeetingSubject).text = meetingDetail.subject
        // 会议时间
        contentView.findViewById<TextView>(R.id.txtMeetingTime).text =
            getString(
                R.string.meeting_share_meeting_info_time,
                AMUIMeetingFormat.formatDetailTime(
                    contentView.context,
                    meetingDetail.beginDate,
                    meetingDetail.endDate
                )
            )
        // 会议号
        checkItemVisibility(
            contentView.findViewById<RelativeLayout>(R.id.layoutMeetingCode),
            contentView.findViewById<TextView>(R.id.txtMeetingCode),
            R.string.meeting_share_meeting_info_code,
            meetingCode
        )
        // 会议密码
        checkItemVisibility(
            contentView.findViewById<RelativeLayout>(R.id.layoutMeetingPassword),
            contentView.findViewById<TextView>(R.id.txtMeetingPassword),
            R.string.meeting_share_meeting_info_password,
            meetingDetail.password
        )
        // 会议链接
        if (meetingDetail.shareLink.isNullOrEmpty()) {
            contentView.findViewById<RelativeLayout>(R.id.layoutMeetingLink).visibility = View.GONE
        } else {
            contentView.findViewById<RelativeLayout>(R.id.layoutMeetingLink).visibility = View.VISIBLE
        }
        // 处理复制项动态宽度
        postCheckCopyActionItem(
            contentView.findViewById<RelativeLayout>(R.id.layoutMeetingCode),
            contentView.findViewById<TextView>(R.id.txtMeetingCode),
            contentView.findViewById<TextView>(R.id.actionCopyCode)
        )
        postCheckCopyActionItem(
            contentView.findViewById<RelativeLayout>(R.id.layoutMeetingPassword),
            contentView.findViewById<TextView>(R.id.txtMeetingPassword),
            contentView.findViewById<TextView>(R.id.actionCopyPassword)
        )
        postCheckCopyActionItem(
            contentView.findViewById<RelativeLayout>(R.id.layoutMeetingLink),
            contentView.findViewById<TextView>(R.id.txtMeetingLink),
            contentView.findViewById<TextView>(R.id.actionCopyLink)
        )
        contentView.findViewById<ImageView>(R.id.btnCopyInvite).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.btnCancel).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.actionCopyCode).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.actionCopyPassword).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.actionCopyLink).setOnClickListener(this)
        // When the content needs scrolling, the scroll view asks its parents not to intercept the
        // gesture; returning false lets the scroll view still handle the event itself.
        contentView.findViewById<ScrollView>(R.id.scrollContent).setOnTouchListener { _, _ ->
            contentView.findViewById<ScrollView>(R.id.scrollContent).requestDisallowInterceptTouchEvent(isScrollWork)
            false
        }

        // Posted so layoutMeetingContent has been measured. If the content plus 60 converted to
        // pixels is shorter than the parent, both views shrink to that height; for example, 400 px
        // of content with 60 becoming 180 px gives 580, which replaces a parent height of 800.
        contentView.post {
            val contentHeight = contentView.findViewById<LinearLayout>(R.id.layoutMeetingContent).measuredHeight
            val calculateHeight = contentHeight + 60.toPx(contentView.context)
            if (parent.measuredHeight > calculateHeight) {
                contentView.layoutParams.height = calculateHeight
                parent.layoutParams.height = calculateHeight
            }
        }
    }

    /**
     * Applies the same shrink-to-content rule to the parent and its contentLayout, and calls the
     * base check inside the post so it sees the reduced height.
     */
    override fun checkContentView(parent: View) {
        parent.post {
            val contentHeight = parent.findViewById<LinearLayout>(R.id.layoutMeetingContent).measuredHeight
            val calculateHeight = contentHeight + 60.toPx(parent.context)
            if (parent.measuredHeight > calculateHeight) {
                parent.layoutParams.height = calculateHeight
                parent.findViewById<View>(R.id.contentLayout).layoutParams.height = calculateHeight
            }
            super.checkContentView(parent)
        }
    }

    /**
     * Hides the whole row for a null or empty value; otherwise fills the resource format with the
     * value and shows the row.
     */
    private fun checkItemVisibility(parent: View, textView: TextView, resId: Int, candidateValue: String?) {
        if (candidateValue.isNullOrEmpty()) {
            parent.visibility = View.GONE
        } else {
            textView.text = getString(resId, candidateValue)
            parent.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the copy action visible by narrowing the start text to the space left over. For
     * example, a 1000 px row minus end margins 16 + 16, an end width of 200 and start margins 32 +
     * 0 leaves 736, so a start text measured at 900 is set to 736 wide.
     */
    private fun postCheckCopyActionItem(parent: RelativeLayout, itemStart: TextView, itemEnd: TextView) {
        parent.post {
            val itemEndLayoutParams = itemEnd.layoutParams as RelativeLayout.LayoutParams
            val itemStartLayoutParams = itemStart.layoutParams as RelativeLayout.LayoutParams
            val actualDisplayWidth = parent.width -
                itemEndLayoutParams.marginEnd - itemEndLayoutParams.marginStart -
                itemEnd.measuredWidth - itemStartLayoutParams.marginStart - itemStartLayoutParams.marginEnd
            if (actualDisplayWidth < itemStart.measuredWidth) {
                itemStartLayoutParams.width = actualDisplayWidth
                itemStart.layoutParams = itemStartLayoutParams
            }
        }
    }

    /**
     * Every copy branch shows its toast, dismisses with state loss allowed and reports its named
     * event, whether or not anything was copied.
     */
    override fun onClick(v: View) {
        val context = v.context
        when (v.id) {
            R.id.actionCopyCode -> {
                // Reads the row's displayed text, which is the formatted resource string and not
                // only the raw meeting code.
                val content = view?.findViewById<TextView>(R.id.txtMeetingCode)?.text
                if (content.isNullOrEmpty()) {
                    AMUISDKLogger.w(this, "FixedHeightBottomSheet", "copy meetingCode failed as null")
                } else {
                    setClipboardText(context, content)
                }
                showMeetingToast(context, R.string.cloud_meeting_tips_meeting_code_copied)
                dismissAllowingStateLoss()
                onFragmentPageEvent(this, "CopyMeetingCode")
            }
            R.id.actionCopyPassword -> {
                val content = view?.findViewById<TextView>(R.id.txtMeetingPassword)?.text
                if (content.isNullOrEmpty()) {
                    AMUISDKLogger.w(this, "FixedHeightBottomSheet", "copy meetingPassword failed as null")
                } else {
                    setClipboardText(context, content)
                }
                showMeetingToast(context, R.string.cloud_meeting_tips_password_copied)
                dismissAllowingStateLoss()
                onFragmentPageEvent(this, "CopyPassWord")
            }
            R.id.actionCopyLink -> {
                // The link and the invite message come from meetingDetail, not from the views, so
                // they are copied without any resource formatting.
                val content = meetingDetail?.shareLink
                if (content.isNullOrEmpty()) {
                    AMUISDKLogger.w(this, "FixedHeightBottomSheet", "copy meetingLink failed as null")
                } else {
                    setClipboardText(context, content)
                }
                showMeetingToast(context, R.string.cloud_meeting_tips_link_copied)
                dismissAllowingStateLoss()
                onFragmentPageEvent(this, "CopyMeetingLink")
            }
            R.id.btnCopyInvite -> {
                val content = meetingDetail?.shareMessage
                if (content.isNullOrEmpty()) {
                    AMUISDKLogger.w(this, "FixedHeightBottomSheet", "copy meetingShareMessage failed as null")
                } else {
                    setClipboardText(context, content)
                }
                showMeetingToast(context, R.string.cloud_meeting_tips_share_message_copied)
                dismissAllowingStateLoss()
                onFragmentPageEvent(this, "CopyInviteInfo")
            }
            R.id.btnCancel -> {
                // Cancel uses plain dismiss, unlike the copy actions, and shows no toast.
                dismiss()
                onFragmentPageEvent(this, "Cancel")
            }
        }
    }

    /**
     * Turns on page event reporting for this sheet in the base class.
     */
    override fun enablePageEvent(): Boolean {
        return true
    }

    /**
     * Page name that the base class uses for this sheet's page events.
     */
    override fun getFragmentName(): String {
        return "Page_MeetingInvite"
    }
}
