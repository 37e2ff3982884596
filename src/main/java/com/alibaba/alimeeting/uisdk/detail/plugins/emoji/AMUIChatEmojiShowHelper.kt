/*
 * Shows incoming emoji chat messages as a short, fading stack in a RecyclerView and removes each
 * one after a fixed delay. newEmojiMessage appends an entry to the adapter and posts a delayed
 * Handler message carrying the entry's id. When that message fires, the Handler callback removes
 * the entry. The adapter holds at most three entries, drops the oldest when full, and gives newer
 * rows higher alpha. show and hide do nothing until bindRecyclerView is called, and release only
 * drops the view reference, so pending removals still reach the adapter.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emoji

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.typeToEmojiRes
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.typeToPermissionDescription
import com.alibaba.alimeeting.uisdk.utils.toPx
import com.obravex.meeting.api.AMSDKChatMessage

/**
 * Emoji 消息显示处理
 */
internal class AMUIChatEmojiShowHelper(context: Context) {
    private val emojiAdapter =
        AMUIEmojiAdapter(LayoutInflater.from(context), MAX_SHOW_SIZE, arrayOf(1f, 0.6f, 0.3f))
    /**
     * Looper.myLooper()!! throws if the helper is built on a thread without a Looper, and removals
     * then run on that thread. Returning true marks MSG_REMOVE_MSG as handled, and other message
     * codes fall through.
     */
    private val mainHandler = Handler(Looper.myLooper()!!) {
        if (it.what == MSG_REMOVE_MSG) {
            (it.obj as? Long)?.let { msgId ->
                emojiAdapter.removeEmoji(msgId)
            }
            return@Handler true
        }
        false
    }
    private var recyclerView: RecyclerView? = null

    fun bindRecyclerView(view: RecyclerView) {
        this.recyclerView = view
        val lm = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        // stackFromEnd keeps the rows pinned to the bottom, so the newest entry sits lowest.
        lm.stackFromEnd = true
        view.layoutManager = lm
        view.adapter = emojiAdapter
        view.addItemDecoration(AMUISpaceItemDecoration(8.toPx(view.context)))
    }

    fun newEmojiMessage(emoji: Int, fromUser: String?, msg: AMSDKChatMessage) {
        // The timestamp doubles as the entry id and the removal key, so two emojis in the same
        // millisecond share an id, and each delayed removal takes the first match.
        val now = System.currentTimeMillis()
        emojiAdapter.appendData(
            AMUIEmojiMessage(
                emoji,
                fromUser,
                now,
                msg
            )
        )
        // A removal is scheduled for each message; if the entry was already evicted for exceeding
        // MAX_SHOW_SIZE, the later removal finds nothing and does nothing.
        mainHandler.sendMessageDelayed(mainHandler.obtainMessage()
            .also {
                it.obj = now
                it.what = MSG_REMOVE_MSG
            }, EMOJI_DISMISS_DELAY)
    }

    fun release() {
        recyclerView = null
    }

    fun show() {
        recyclerView?.let { rv ->
            if (rv.visibility != View.VISIBLE) {
                ObjectAnimator.ofFloat(rv, "alpha", 0f, 1f).apply {
                    duration = 500
                    // Visibility is set before start, so the fade from 0 to 1 over 500 ms is
                    // drawn.
                    rv.visibility = View.VISIBLE
                }.start()
            }
        }
    }

    fun hide() {
        recyclerView?.let { rv ->
            if (rv.visibility == View.VISIBLE) {
                ObjectAnimator.ofFloat(rv, "alpha", 1f, 0f).apply {
                    duration = 1000
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        // The view stays VISIBLE through the 1000 ms fade and is set GONE only
                        // once the fade ends.
                        override fun onAnimationEnd(animation: Animator) {
                            rv.visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                        }
                    })
                }.start()
            }
        }
    }


    class AMUIEmojiAdapter(
        private val inflater: LayoutInflater,
        private val maxShowItems: Int,
        private val alphas: Array<Float>?
    ) : RecyclerView.Adapter<AMUIEmojiViewHolder>() {
        private val emojiData = ArrayList<AMUIEmojiMessage>()
        fun appendData(msg: AMUIEmojiMessage) {
            // With three entries held, a fourth evicts index 0, which is the oldest.
            if (emojiData.size >= maxShowItems) emojiData.removeAt(0)
            emojiData.add(msg)
            // A full refresh is needed because each row's alpha depends on its distance from the
            // newest entry, and that distance shifts on every insert.
            notifyDataSetChanged()
        }

        fun removeEmoji(msgId: Long) {
            emojiData.find { it.msgId == msgId }?.let {
                emojiData.remove(it)
                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AMUIEmojiViewHolder {
            return AMUIEmojiViewHolder(
                inflater.inflate(
                    R.layout.layout_cloud_meeting_emoji_item,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount() = emojiData.size

        override fun onBindViewHolder(holder: AMUIEmojiViewHolder, position: Int) {
            // indexFromNewest counts back from the newest item, so the newest gets alphas[0]. With 3
            // items, position 0 gives indexFromNewest = 2, which is alpha 0.3. alphas needs at least
            // maxShowItems entries.
            val indexFromNewest = emojiData.size - 1 - position
            holder.bindData(emojiData[position], alphas?.get(indexFromNewest) ?: 1f)
        }
    }

    class AMUIEmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(msg: AMUIEmojiMessage, alpha: Float) {
            // Rows are recycled, so each branch sets the icon visibility itself. An "ask" message
            // shows the sender, a colon and a description built from the message identifier, with
            // a fixed permission icon. Other messages show only the sender, and the icon is hidden
            // when the emoji code has no drawable.
            if (msg.msg.type == "ask") {
                itemView.findViewById<TextView>(R.id.emojiSender).text =
                    String.format(
                        "%s: %s",
                        msg.userName,
                        msg.msg.identifier.typeToPermissionDescription(itemView.context)
                    )
                itemView.findViewById<ImageView>(R.id.emojiIcon).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.emojiIcon)
                    .setImageResource(R.drawable.ic_cloud_meeting_emoji_permission_apply)
            } else {
                itemView.findViewById<TextView>(R.id.emojiSender).text = msg.userName
                msg.emoji.typeToEmojiRes()?.let {
                    itemView.findViewById<ImageView>(R.id.emojiIcon).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.emojiIcon).setImageResource(it)
                } ?: run {
                    itemView.findViewById<ImageView>(R.id.emojiIcon).visibility = View.GONE
                }
            }
            // Alpha is applied to the whole row, text and icon alike.
            itemView.alpha = alpha
        }
    }

    companion object {
        /**
         * Each entry is removed 15 seconds after it arrives, unless it was evicted earlier.
         */
        private const val EMOJI_DISMISS_DELAY = 15 * 1000L
        private const val MSG_REMOVE_MSG = 1111
        private const val MAX_SHOW_SIZE = 3
    }

    class AMUIEmojiMessage(
        val emoji: Int,
        val userName: String?,
        val msgId: Long,
        val msg: AMSDKChatMessage
    )
}
