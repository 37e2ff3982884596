/*
 * Delivers the result of a meeting permission lookup: the permission, or an error code with an
 * optional message.
 */
package com.obravex.meeting.api.host

interface AMSDKMeetingPermissionCallBack {
    fun onSuccess(permission: AMSDKMeetingPermission)
    fun onFailed(code: String, errMsg: String?)
}
