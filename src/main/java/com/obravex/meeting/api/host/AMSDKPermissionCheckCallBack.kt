/*
 * Reports a permission check. Both outcomes carry the checked permission, so one callback can tell
 * apart the results of several checks.
 */
package com.obravex.meeting.api.host

interface AMSDKPermissionCheckCallBack {
    fun onSuccess(permission: AMSDKPermission, granted: Boolean)
    fun onFailed(permission: AMSDKPermission, code: String, errMsg: String?)
}
