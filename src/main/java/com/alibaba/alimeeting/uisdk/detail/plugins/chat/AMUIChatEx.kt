/*
 * Extension helpers that turn chat message fields into display values: a millisecond timestamp
 * into hour:minute text, a numeric permission type into a localized request sentence, and a
 * numeric reaction type into a drawable id. The formatter is a single shared instance, also used
 * by AMUIChatUtils.formatTime.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.content.Context
import androidx.annotation.DrawableRes
import com.alibaba.alimeeting.uisdk.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The pattern gives 24-hour time, so 13:05 stays "13:05" with no AM/PM, and Locale.ENGLISH fixes
 * the digits regardless of device language.
 */
internal val dateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

internal fun Long.formatTime(): String =dateFormat.format(this)

/**
 * Types 1, 2 and 3 put the audio, video or screen-share phrase into the same template string; any
 * other value returns an empty string.
 */
internal fun Int.typeToPermissionDescription(context: Context): String {
    return when(this) {
        1 -> context.getString(R.string.cloud_meeting_permission_apply_description_one, context.getString(R.string.cloud_meeting_permission_apply_unmute_audio))
        2 -> context.getString(R.string.cloud_meeting_permission_apply_description_one, context.getString(R.string.cloud_meeting_permission_apply_unmute_video))
        3 -> context.getString(R.string.cloud_meeting_permission_apply_description_one, context.getString(R.string.cloud_meeting_permission_apply_screen_share))
        else -> ""
    }
}

/**
 * Maps 0..4 to the five reaction icons in order; every other value returns null.
 */
@DrawableRes
internal fun Int.typeToEmojiRes(): Int? {
    return when(this) {
        0 -> R.drawable.ic_cloud_meeting_emoji_applaud
        1 -> R.drawable.ic_cloud_meeting_emoji_raise
        2 -> R.drawable.ic_cloud_meeting_emoji_like
        3 -> R.drawable.ic_cloud_meeting_emoji_ok
        4 -> R.drawable.ic_cloud_meeting_emoji_vote
        else -> null
    }
}
