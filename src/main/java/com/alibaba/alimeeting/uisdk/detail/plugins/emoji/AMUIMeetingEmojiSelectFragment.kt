/*
 * Bottom sheet with five emoji buttons and a cancel button. A tap on an emoji reports its index to
 * the listener set through setEmojiSelectListener, records a SelectEmoji page event with that
 * index, and closes the sheet. Cancel only closes it.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emoji

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.onFragmentPageEvent
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIFixedHeightHCenterBottomSheetFragment
import com.alibaba.alimeeting.uisdk.utils.getBottomSheetHeight

/**
 * 表情选择面板
 */
class AMUIMeetingEmojiSelectFragment : AMUIFixedHeightHCenterBottomSheetFragment(),
    View.OnClickListener {
    private var emojiListener: IAMUIEmojiSelectListener? = null
    override fun createContentViewInternal(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): View {
        // Click listeners are attached as soon as the view is inflated, and the listener field is
        // read only at click time, so setEmojiSelectListener just has to be called before the
        // first tap.
        return inflater.inflate(R.layout.fragment_cloud_meeting_emoji_select, parent, false).also {
            initViews(it)
        }
    }

    /**
     * 设置表情选择监听回调
     */
    fun setEmojiSelectListener(listener: IAMUIEmojiSelectListener): AMUIMeetingEmojiSelectFragment {
        emojiListener = listener
        return this
    }

    override fun enablePageEvent() = true

    override fun getFragmentName(): String {
        return "Page_MeetingEmoji"
    }

    private fun initViews(contentView: View) {
        contentView.findViewById<View>(R.id.emojiLike).setOnClickListener(this)
        contentView.findViewById<View>(R.id.emojiApplaud).setOnClickListener(this)
        contentView.findViewById<View>(R.id.emojiRaise).setOnClickListener(this)
        contentView.findViewById<View>(R.id.emojiOk).setOnClickListener(this)
        contentView.findViewById<View>(R.id.emojiVote).setOnClickListener(this)
        contentView.findViewById<View>(R.id.btnCancel).setOnClickListener(this)
    }

    override fun updateFragmentHeight(context: Context): Int {
        // getBottomSheetHeight receives 178, and only its pxHeight is used as the sheet height.
        return getBottomSheetHeight(context, 178).pxHeight
    }

    override fun onClick(v: View) {
        val id = v.id
        // Without a listener, any tap, emoji or cancel, just closes the sheet and logs no event.
        val emojiListener = emojiListener ?: run {
            dismiss()
            return
        }
        // Indices are mapped as applaud 0, raise 1, like 2, ok 3 and vote 4, which is not the
        // order used in initViews. Cancel and any other id yield null.
        val idx = when (id) {
            R.id.emojiApplaud -> {
                emojiListener.onEmojiSelected(0)
                0
            }
            R.id.emojiRaise -> {
                emojiListener.onEmojiSelected(1)
                1
            }
            R.id.emojiLike -> {
                emojiListener.onEmojiSelected(2)
                2
            }
            R.id.emojiOk -> {
                emojiListener.onEmojiSelected(3)
                3
            }
            R.id.emojiVote -> {
                emojiListener.onEmojiSelected(4)
                4
            }
            else -> null
        }
        // Only an emoji tap is logged, and only after the listener has already run.
        if (idx != null) {
            onFragmentPageEvent(this, "SelectEmoji", "type", idx.toString())
        }
        dismiss()
    }
}
