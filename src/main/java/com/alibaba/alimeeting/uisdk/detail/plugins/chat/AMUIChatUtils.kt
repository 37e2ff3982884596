/*
 * The same mappings as the extension functions in AMUIChatEx, offered as plain-argument methods on
 * an object. formatTime uses the shared dateFormat instance, and the type-to-result tables match
 * the extension versions case by case.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.content.Context
import androidx.annotation.DrawableRes
import com.alibaba.alimeeting.uisdk.R

object AMUIChatUtils {

    /**
     * Formats epoch milliseconds as 24-hour "HH:mm" text.
     */
    fun formatTime(timeInMills: Long): String = dateFormat.format(timeInMills)

    /**
     * 1 is audio, 2 is video and 3 is screen share; any other value gives an empty string.
     */
    fun mapperPermissionDescription(context: Context, type: Int): String {

        return when(type) {
            1 -> context.getString(R.string.cloud_meeting_permission_apply_description_one, context.getString(R.string.cloud_meeting_permission_apply_unmute_audio))
            2 -> context.getString(R.string.cloud_meeting_permission_apply_description_one, context.getString(R.string.cloud_meeting_permission_apply_unmute_video))
            3 -> context.getString(R.string.cloud_meeting_permission_apply_description_one, context.getString(R.string.cloud_meeting_permission_apply_screen_share))
            else -> ""
        }
    }



    /**
     * Maps 0..4 to the reaction icons and returns null for any other value.
     */
    @DrawableRes
    fun mapperEmojiRes(type: Int): Int? {
        return when(type) {
            0 -> R.drawable.ic_cloud_meeting_emoji_applaud
            1 -> R.drawable.ic_cloud_meeting_emoji_raise
            2 -> R.drawable.ic_cloud_meeting_emoji_like
            3 -> R.drawable.ic_cloud_meeting_emoji_ok
            4 -> R.drawable.ic_cloud_meeting_emoji_vote
            else -> null
        }
    }

}
