/*
 * Delivers the result of a member permission lookup: the permission, or an error code with an
 * optional message.
 */
package com.obravex.meeting.api.host

interface AMSDKClientPermissionCallBack {
    fun onSuccess(permission: AMSDKClientPermission)
    fun onFailed(code: String, errMsg: String?)
}
