/*
 * Builds the operation menu for one meeting member and carries out the chosen item.
 * getOperationMenus appends entries to a caller-owned list in a fixed order: permission switches,
 * profile, mute, co-host, then call or hang-up. Each check reads the current session manager, the
 * publisher's creator or host flags and AMUIConfigCenter settings. When the target is the
 * publisher, the mute and hang-up entries use the "self" strings. handleAction maps an item's
 * menuId back to an IAMUIMemberMenuClickListener call or setClientPermission, then logs a page
 * event under "Page_MeetingClientOperation".
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.handleLocalAudioAction
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.detail.utils.isTogetherItem
import com.alibaba.alimeeting.uisdk.detail.utils.setClientPermission
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient

private const val TAG = "AMUIOperateMenu"

/**
 * Builds a TYPE_CONFIG_SWITCH item with its title and colour resolved from resources at build
 * time; configValue is the switch's starting state, and every caller in this file passes false.
 */
private fun createSwitchMenu(
    context: Context,
    menuId: Int,
    titleRes: Int,            //资源文件id
    @ColorRes titleColor: Int = R.color.cloud_meeting_operate_menu_high_light,
    //默认当前开关状态
    configValue: Boolean
): AMUIOperateMenu {
    return AMUIOperateMenu(
        menuId,
        context.getString(titleRes),
        ContextCompat.getColor(context, titleColor),
        AMUIOperateMenuType.TYPE_CONFIG_SWITCH,
        configValue
    )
}

/**
 * Builds a plain TYPE_TEXT item; the title colour defaults to the highlight colour, and the
 * hang-up entries pass the warning colour.
 */
private fun createMenu(
    context: Context,
    menuId: Int,
    titleRes: Int,            //资源文件id
    @ColorRes titleColor: Int = R.color.cloud_meeting_operate_menu_high_light
): AMUIOperateMenu {
    return AMUIOperateMenu(
        menuId,
        context.getString(titleRes),
        ContextCompat.getColor(context, titleColor),
        AMUIOperateMenuType.TYPE_TEXT
    )
}

/**
 * 离线成员的默认菜单
 */
fun getOffLineClientDefaultOperationMenus(
    context: Context,
    client: AMSDKMeetingClient?
): List<AMUIOperateMenu>? {
    // A null client gives null rather than an empty list, so callers must handle both.
    if (client == null) return null
    val menuList = mutableListOf<AMUIOperateMenu>()
    // TextUtils.isEmpty treats a missing attribute as empty, so a member with no "cellPhone"
    // attribute gets an empty list.
    if (!TextUtils.isEmpty(client.getAttribute("cellPhone"))) {
        menuList.add(createMenu(context, AMUIOperateMenuId.CALL_CLIENT, R.string.cloud_meeting_member_menu_call_him))
    }
    return menuList
}

/**
 * @params client 成员
 *
 */
fun MutableList<AMUIOperateMenu>.getOperationMenus(
    context: Context,
    client: AMSDKMeetingClient?
): Boolean {
    // Appends to the receiver without clearing it, so a second call on the same list duplicates
    // every entry; returns true only when the member qualifies for the permission switches.
    return getOperationMenusInternal(this, context, client)
}

private fun getOperationMenusInternal(
    menus: MutableList<AMUIOperateMenu>,
    context: Context,
    client: AMSDKMeetingClient?
): Boolean {
    // With no client or no current session manager, nothing is added and the result is false.
    if (client == null) return false
    val manager = AMUISessionManager.getCurManager() ?: return false
    val publisher = manager.publisherClient
    // With no publisher, the viewer is treated as not the creator in every later check.
    val isCreator = publisher?.isCreator ?: false
    // Runs first so the switches and their spacer head the list; the calls below add items in the
    // order they appear. The flag can be true even when no switches were added, because
    // hostManager was null.
    val isClientPermissionEntrance = checkClientPermissionMenu(menus, client, context)

    checkShowProfileDetail(menus, client, context)

    checkMuteMenu(manager, menus, client, context, isCreator)

    checkCoHostMenu(menus, client, context)

    checkCallOrHangUpMenu(manager, menus, client, context, isCreator)

    return isClientPermissionEntrance
}


/**
 * Adds the profile entry followed by a TYPE_SPACE separator with menuId 0; no branch in
 * handleAction matches 0, so tapping the separator does nothing.
 */
fun checkShowProfileDetail(
    menus: MutableList<AMUIOperateMenu>,
    client: AMSDKMeetingClient,
    context: Context
) {
    if (AMUIConfigCenter.canShowProfileMenu(client)) {
        menus.add(createMenu(context, AMUIOperateMenuId.SHOW_PROFILE, R.string.cloud_meeting_member_menu_show_profile))
        menus.add(AMUIOperateMenu(menuId = 0, title = "", titleColor = Color.GRAY, menuType = AMUIOperateMenuType.TYPE_SPACE))
    }
}

/**
 * Adds at most one call-related item. An offline member always gets CALL_CLIENT here, with no
 * check of "cellPhone", unlike getOffLineClientDefaultOperationMenus.
 */
private fun checkCallOrHangUpMenu(
    manager: AMSDKMeetingManager,
    menus: MutableList<AMUIOperateMenu>,
    client: AMSDKMeetingClient,
    context: Context,
    isCreator: Boolean
) {
    if (!client.isOnline) {
        menus.add(createMenu(context, AMUIOperateMenuId.CALL_CLIENT, R.string.cloud_meeting_member_menu_call_him))
    } else {
        // In host mode, host permission decides most cases. Example: a ringing non-publisher
        // viewed without host permission skips the first branch, is not the publisher, and fails
        // hasPermission, so no item is added.
        if (manager.isHostEnabled) {
            val hasPermission = AMUIConfigCenter.hasHostPermission()
            if (hasPermission && client.isRinging) {
                // Even with host permission, a viewer who is not the creator cannot cancel the
                // call when onlyHostCanHangUpClient is set.
                if (isCreator || !AMUIConfigCenter.onlyHostCanHangUpClient()) {
                    menus.add(
                        createMenu(
                            context,
                            AMUIOperateMenuId.CANCEL_CALL,
                            R.string.cloud_meeting_member_menu_stop_call
                        )
                    )
                }
            } else if (client.isPublisher) {
                menus.add(
                    createMenu(
                        context,
                        AMUIOperateMenuId.HANGUP_CLIENT,
                        R.string.cloud_meeting_member_menu_hangup_self,
                        R.color.cloud_meeting_operate_menu_warning
                    )
                )
            } else if (hasPermission) {
                menus.add(
                    createMenu(
                        context,
                        AMUIOperateMenuId.HANGUP_CLIENT,
                        R.string.cloud_meeting_member_menu_hangup_him,
                        R.color.cloud_meeting_operate_menu_warning
                    )
                )
            }
        } else {
            // Without host mode, the creator flag and the onlyHostCanHangUpClient setting stand in
            // for host permission in every branch.
            if (client.isRinging) {
                if (isCreator || !AMUIConfigCenter.onlyHostCanHangUpClient()) {
                    menus.add(
                        createMenu(
                            context,
                            AMUIOperateMenuId.CANCEL_CALL,
                            R.string.cloud_meeting_member_menu_stop_call
                        )
                    )
                }
            } else if (client.isPublisher) {
                menus.add(
                    createMenu(
                        context,
                        AMUIOperateMenuId.HANGUP_CLIENT,
                        R.string.cloud_meeting_member_menu_hangup_self,
                        R.color.cloud_meeting_operate_menu_warning
                    )
                )
            } else if (isCreator || !AMUIConfigCenter.onlyHostCanHangUpClient()) {
                menus.add(
                    createMenu(
                        context,
                        AMUIOperateMenuId.HANGUP_CLIENT,
                        R.string.cloud_meeting_member_menu_hangup_him,
                        R.color.cloud_meeting_operate_menu_warning
                    )
                )
            }
        }
    }
}

/**
 * Adds at most one CHANGE_MASTER_PERMISSION item, and only for an RTC-online user that is not a
 * together item. The item does not carry the target state; the listener infers it from
 * client.isHost.
 */
private fun checkCoHostMenu(
    menus: MutableList<AMUIOperateMenu>,
    client: AMSDKMeetingClient,
    context: Context
) {
    if (client.clientType == AMSDKClientType.TYPE_USER
        && client.isRTCOnline
        && !isTogetherItem(client)
    ) {
        // Reads host mode from the session manager, while checkClientPermissionMenu and
        // checkMuteMenu read it from AMUIConfigCenter.
        val isHostEnabled = AMUISessionManager.getCurManager()?.isHostEnabled ?: false
        if (isHostEnabled) {
            //主持人
            if (AMUISessionManager.getCurManager()?.publisherClient?.isCreator == true) {
                // The creator's own row gets no toggle; other members get "unset" if already host,
                // otherwise "set".
                if (!client.isPublisher) {
                    if (client.isHost) {
                        menus.add(
                            createMenu(
                                context,
                                AMUIOperateMenuId.CHANGE_MASTER_PERMISSION,
                                R.string.cloud_meeting_action_set_as_not_master
                            )
                        )
                    } else {
                        menus.add(
                            createMenu(
                                context,
                                AMUIOperateMenuId.CHANGE_MASTER_PERMISSION,
                                R.string.cloud_meeting_action_set_as_master
                            )
                        )
                    }
                }
            } else if (AMUISessionManager.getCurManager()?.publisherClient?.isHost == true &&
                !client.isHost
            ) {
                // A host who is not the creator can only promote. An existing host gets no item,
                // so only the creator can demote.
                menus.add(
                    createMenu(
                        context,
                        AMUIOperateMenuId.CHANGE_MASTER_PERMISSION,
                        R.string.cloud_meeting_action_set_as_master
                    )
                )
            }
        }
    }
}

/**
 * Marks the permission entrance for a non-publisher, RTC-online, non-together user who is not a
 * host, when the viewer has host permission in host mode. The three switches plus a spacer are
 * added only if a hostManager exists.
 */
private fun checkClientPermissionMenu(
    menus: MutableList<AMUIOperateMenu>,
    client: AMSDKMeetingClient,
    context: Context
): Boolean {
    var isClientPermissionEntrance = false
    if (client.clientType == AMSDKClientType.TYPE_USER
        && !client.isPublisher
        && client.isRTCOnline
        && !isTogetherItem(client)
    ) {
        val isHostEnabled = AMUIConfigCenter.isHostEnabled()
        if (isHostEnabled) {
            if (AMUIConfigCenter.hasHostPermission() && !client.isHost) {
                isClientPermissionEntrance = true
                // The returned flag was already set above, so a null hostManager yields true with
                // no items added.
                if (AMUISessionManager.getCurManager()?.hostManager != null) {
                    menus.add(
                        createSwitchMenu(
                            context,
                            AMUIOperateMenuId.SET_CLIENT_PERMISSION_AUDIO,
                            R.string.cloud_meeting_permission_setting_title_enable_unmute_audio,
                            configValue = false
                        )
                    )
                    menus.add(
                        createSwitchMenu(
                            context,
                            AMUIOperateMenuId.SET_CLIENT_PERMISSION_VIDEO,
                            R.string.cloud_meeting_permission_setting_title_enable_unmute_video,
                            configValue = false
                        )
                    )
                    menus.add(
                        createSwitchMenu(
                            context,
                            AMUIOperateMenuId.SET_CLIENT_PERMISSION_SCREEN_SHARE,
                            R.string.cloud_meeting_permission_setting_title_enable_screen_share,
                            configValue = false
                        )
                    )
                    menus.add(
                        AMUIOperateMenu(
                            menuId = 0,
                            title = "",
                            titleColor = Color.GRAY,
                            menuType = AMUIOperateMenuType.TYPE_SPACE
                        )
                    )
                }
            }
        }
    }
    return isClientPermissionEntrance
}

/**
 * Always adds exactly one mute item for the publisher. For anyone else it adds at most one, gated
 * by the viewer's rights.
 */
private fun checkMuteMenu(
    manager: AMSDKMeetingManager,
    menus: MutableList<AMUIOperateMenu>,
    client: AMSDKMeetingClient,
    context: Context,
    isCreator: Boolean
) {
    if (client.isPublisher) {
        menus.add(
            createMenu(
                context,
                AMUIOperateMenuId.MUTE_CLIENT,
                if (client.isAudioOn) {
                    R.string.cloud_meeting_member_menu_mute_self
                } else {
                    R.string.cloud_meeting_member_menu_unmute_self
                }
            )
        )
    } else {
        // The title follows the current audio state, so the same MUTE_CLIENT id serves both mute
        // and unmute.
        val muteTitleRes = if (client.isAudioOn) {
            R.string.cloud_meeting_member_menu_mute_him
        } else {
            R.string.cloud_meeting_quit_mute
        }
        // Outside host mode, the creator always gets the item; others get it only when
        // onlyHostCanMuteAudio is off. In host mode, only host permission counts.
        if (!AMUIConfigCenter.isHostEnabled()) {
            //管理成员静音选项是否主持人可控
            if (isCreator || !AMUIConfigCenter.onlyHostCanMuteAudio()) {
                menus.add(
                    createMenu(
                        context,
                        AMUIOperateMenuId.MUTE_CLIENT,
                        muteTitleRes
                    )
                )
            }
        } else {
            if (AMUIConfigCenter.hasHostPermission()) {
                menus.add(
                    createMenu(
                        context,
                        AMUIOperateMenuId.MUTE_CLIENT,
                        muteTitleRes
                    )
                )
            }
        }

    }
}

/**
 * Dispatches on menuId; an id with no branch, such as the spacer's 0, is ignored. newConfigValue
 * is used only by the three permission-switch ids.
 */
fun handleAction(
    parent: FragmentActivity?,
    menuItem: AMUIOperateMenu,
    listener: IAMUIMemberMenuClickListener,
    client: AMSDKMeetingClient,
    newConfigValue: Boolean
) {
    when (menuItem.menuId) {
        AMUIOperateMenuId.SHOW_PROFILE -> {
            AliMeetingUIManager.getUiController()?.showClientProfile(client)
            onModulePageEvent(
                "Page_MeetingClientOperation",
                "ViewProfile",
                "clientUuid", client.uuid
            )
        }
        AMUIOperateMenuId.CHANGE_MASTER_PERMISSION -> {
            // Read before the listener runs, since the listener may flip isHost; the logged event
            // names the change being made.
            val wasHost = client.isHost //之前已经是主持人了 接下来是设置自己不是主持人
            listener.changeClientMasterPermission(client)
            onModulePageEvent(
                "Page_MeetingClientOperation",
                if (wasHost) "RemoveCoHost" else "MakeCoHost",
                "clientUuid", client.uuid
            )
        }
        AMUIOperateMenuId.CALL_CLIENT -> {
            listener.callClient(client, AMSDKCallType.CELL_PHONE)
            onModulePageEvent(
                "Page_MeetingClientOperation",
                "CallByPhone",
                "clientUuid", client.uuid
            )
        }
        AMUIOperateMenuId.CANCEL_CALL -> {
            listener.stopCalling(client)
            onModulePageEvent(
                "Page_MeetingClientOperation",
                "CancelCall",
                "clientUuid", client.uuid
            )
        }
        AMUIOperateMenuId.MUTE_CLIENT -> {
            //操作自己的音频
            if (client.isPublisher) {
                // Self-mute bypasses the listener and goes through handleLocalAudioAction; if no
                // top FragmentActivity is found, nothing happens and nothing is logged.
                AMUISessionManager.getTopFragmentActivity(parent)?.apply {
                    handleLocalAudioAction(
                        "Page_MeetingClientOperation",
                        client.isAudioOn,
                        this
                    )
                }
            } else {
                // Both the event and the listener use the state before the click: audio on logs
                // "MuteClient" and calls muteClient(client, true).
                if (client.isAudioOn) {
                    onModulePageEvent(
                        "Page_MeetingClientOperation",
                        "MuteClient",
                        "clientUuid", client.uuid
                    )
                } else {
                    onModulePageEvent(
                        "Page_MeetingClientOperation",
                        "UnMuteClient",
                        "clientUuid", client.uuid
                    )
                }
                listener.muteClient(client, client.isAudioOn)
            }
        }
        AMUIOperateMenuId.HANGUP_CLIENT -> {
            // The listener runs before logging; hanging up the publisher is logged as a leave with
            // no clientUuid.
            listener.hangUpClient(client)
            //主持人挂断自己是退出
            if (client.isPublisher) {
                onModulePageEvent(
                    "Page_MeetingClientOperation",
                    "EnterLeaveOperation"
                )
            } else {
                onModulePageEvent(
                    "Page_MeetingClientOperation",
                    "HangUpClient",
                    "clientUuid", client.uuid
                )
            }
        }

        //业务方操作请求
        AMUIOperateMenuId.SET_CLIENT_PERMISSION_AUDIO -> {
            // The switch's new value is passed straight through as the target permission state and
            // logged as a string.
            setClientPermission(client, AMSDKPermission.UnMuteAudio, newConfigValue)
            onModulePageEvent(
                "Page_MeetingClientOperation",
                "SwitchClientPermissionAudio",
                mapOf(
                    "clientUuid" to client.uuid,
                    "targetStatus" to newConfigValue.toString()
                )
            )
        }
        AMUIOperateMenuId.SET_CLIENT_PERMISSION_VIDEO -> {
            setClientPermission(client, AMSDKPermission.UnMuteVideo, newConfigValue)
            onModulePageEvent(
                "Page_MeetingClientOperation",
                "SwitchClientPermissionVideo",
                mapOf(
                    "clientUuid" to client.uuid,
                    "targetStatus" to newConfigValue.toString()
                )
            )
        }
        AMUIOperateMenuId.SET_CLIENT_PERMISSION_SCREEN_SHARE -> {
            setClientPermission(client, AMSDKPermission.ShareScreen, newConfigValue)
            onModulePageEvent(
                "Page_MeetingClientOperation",
                "SwitchClientPermissionScreenShare",
                mapOf(
                    "clientUuid" to client.uuid,
                    "targetStatus" to newConfigValue.toString()
                )
            )
        }
    }
}
