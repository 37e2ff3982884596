/*
 * Integer ids that tag each operation menu item and pick its branch in handleAction; spacer items
 * use 0, which no constant here takes.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

object AMUIOperateMenuId {

    const val SET_CLIENT_PERMISSION_AUDIO = 1
    const val SET_CLIENT_PERMISSION_VIDEO = 2
    const val SET_CLIENT_PERMISSION_SCREEN_SHARE = 3

    const val CHANGE_MASTER_PERMISSION = 11

    const val MUTE_CLIENT = 12

    const val HANGUP_CLIENT = 13
    const val CALL_CLIENT = 14
    const val CANCEL_CALL = 15
    const val SHOW_PROFILE = 16
}
