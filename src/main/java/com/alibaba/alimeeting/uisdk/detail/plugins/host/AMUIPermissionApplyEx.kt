/*
 * Builds the member-list text that names the permissions a member asked for: each requested
 * permission is mapped to a localized name, and the names are joined into one formatted template.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host

import android.content.Context
import com.alibaba.alimeeting.uisdk.R
import com.obravex.meeting.api.host.AMSDKPermission

/**
 * 成员列表中的申请说明，例如“申请开启麦克风、摄像头”
 */
fun getPermissionApplyDescription(context: Context, set: AMUIPermissionApplySet): CharSequence {
    // Only unmute audio, unmute video and screen sharing get a name; any other permission is
    // dropped, so a set holding none of these three yields an empty joined list.
    val names = set.permissionList.mapNotNull {
        when (it) {
            AMSDKPermission.UnMuteAudio -> context.getString(R.string.cloud_meeting_permission_apply_unmute_audio)
            AMSDKPermission.UnMuteVideo -> context.getString(R.string.cloud_meeting_permission_apply_unmute_video)
            AMSDKPermission.ShareScreen -> context.getString(R.string.cloud_meeting_permission_apply_screen_share)
            else -> null
        }
    }
    // Names are joined with the ideographic comma, e.g. two names X and Y become X、Y inside the
    // template.
    return context.getString(R.string.cloud_meeting_permission_apply_description_one, names.joinToString("、"))
}
