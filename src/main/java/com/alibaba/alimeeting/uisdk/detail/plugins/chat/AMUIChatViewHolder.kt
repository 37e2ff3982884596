/*
 * Base holder for chat rows. Subclasses implement bindData, supported by two helpers: one compares
 * the senders of consecutive messages, and one turns message HTML into styled text with its links
 * shown as blue, non-clickable text.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.graphics.Color
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class AMUIChatViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    abstract fun bindData(curMsg: AMUIChatMessageWrapper, preMsg: AMUIChatMessageWrapper?)

    /**
     * Compares originMemberUUID ignoring case; a null preMsg yields null on the right, which
     * matches only a null originMemberUUID.
     */
    protected fun isSameUser(msg1: AMUIChatMessageWrapper, msg2: AMUIChatMessageWrapper?): Boolean {
        return msg1.msg.originMemberUUID.equals(msg2?.msg?.originMemberUUID, true)
    }

    protected fun handleInputText(
        text: String?
    ): Spanned? {
        // Null or empty input returns null instead of an empty Spanned.
        if (TextUtils.isEmpty(text)) return null

        val htmlText = Html.fromHtml(text)
        val urlSpans = htmlText.getSpans(0, htmlText.length, URLSpan::class.java)

        val builder = SpannableStringBuilder(htmlText)
        // Each link keeps its range but loses its URLSpan. The offsets are read from htmlText
        // because the span was just removed from builder, where they would no longer be found.
        for (span in urlSpans) {
            builder.removeSpan(span)
            builder.setSpan(
                ForegroundColorSpan(Color.BLUE),
                htmlText.getSpanStart(span),
                htmlText.getSpanEnd(span),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }

        return builder
    }
}
